/*
 * ORMLite entity for the "buttonsTemp" table, where each row describes one on-screen button. A row
 * holds its rectangle (top, bottom, right, left), the style and package it belongs to, its type,
 * visibility, behavior code, image, chosen flag and text look. CallerViewTempHelper.insertButton
 * fills every field and saves the row through a RuntimeExceptionDao. CallerViewDataHelper drops
 * and recreates this table on every schema upgrade, so rows do not survive an upgrade. Queries
 * reach these columns by the name constants in CallerViewHelper, which must match the columnName
 * values here.
 */
package com.cyvalor.screencaller.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "buttonsTemp")
public class ButtonTemp {
	/**
	 * The database assigns this key on insert, and ORMLite writes it back into the object, so it
	 * stays 0 until the row is created.
	 */
	@DatabaseField(columnName = "_id", generatedId = true)
	private int Id;
	
	@DatabaseField(columnName = "top")
	private int Top;
	
	@DatabaseField(columnName = "bottom")
	private int Bottom;
	
	@DatabaseField(columnName = "right")
	private int Right;
	
	@DatabaseField(columnName = "left")
	private int Left;
	
	@DatabaseField(columnName = "style_name")
	private String StyleName;
	
	@DatabaseField(columnName = "package")
	private String Package;
	
	@DatabaseField(columnName = "button_type") 
	private String ButtonType;
	
	/**
	 * Visibility is kept as an int column rather than a boolean, so callers pass and compare
	 * numbers.
	 */
	@DatabaseField(columnName = "visible") 
	private int Visible;
	
	/**
	 * Holds one of CallerViewHelper's codes: 0 click, 1 long, 2 slider. setNoSlider looks for 2
	 * and rewrites it to 0.
	 */
	@DatabaseField(columnName = "behavior") 
	private int Behavior;
	
	@DatabaseField(columnName = "image_name") 
	private String ImageName;
	
	/**
	 * A text flag, not a boolean column. Queries must compare it with string values.
	 */
	@DatabaseField(columnName = "is_chosen") 
	private String IsChosen;
	
	@DatabaseField(columnName = "font") 
	private String Font;
	
	@DatabaseField(columnName = "text_color") 
	private int TextColor;
	
	@DatabaseField(columnName = "font_size") 
	private int FontSize;
	
	/**
	 * ORMLite needs a no-argument constructor to build objects when it reads rows.
	 */
	public ButtonTemp() {

	}

	public int getId() {
		return this.Id;
	}

	public void setId(int id) {
		this.Id = id;
	}

	public int getTop() {
		return this.Top;
	}

	public void setTop(int top) {
		this.Top = top;
	}

	public int getBottom() {
		return this.Bottom;
	}

	public void setBottom(int bottom) {
		this.Bottom = bottom;
	}

	public int getRight() {
		return this.Right;
	}

	public void setRight(int right) {
		this.Right = right;
	}

	public int getLeft() {
		return this.Left;
	}

	public void setLeft(int left) {
		this.Left = left;
	}

	public String getStyleName() {
		return this.StyleName;
	}

	public void setStyleName(String styleName) {
		this.StyleName = styleName;
	}

	public String getPackage() {
		return this.Package;
	}

	public void setPackage(String pakage) {
		this.Package = pakage;
	}

	public String getButtonType() {
		return this.ButtonType;
	}

	public void setButtonType(String buttonName) {
		this.ButtonType = buttonName;
	}
	
	public int getVisible() {
		return this.Visible;
	}

	public void setVisible(int visible) {
		this.Visible = visible;
	}
	
	public int getBehavior() {
		return this.Behavior;
	}
	
	public void setBehavior(int behavior) {
		this.Behavior = behavior;
	}
	
	public String getImageName() {
		return this.ImageName;
	}

	public void setImageName(String imageName) {
		this.ImageName = imageName;
	}
	
	public String getIsChosen() {
		return this.IsChosen;
	}

	public void setIsChosen(String isChosen) {
		this.IsChosen = isChosen;
	}
	
	public String getFont() {
		return this.Font;
	}

	public void setFont(String font) {
		this.Font = font;
	}
	
	public int getTextColor() {
		return this.TextColor;
	}

	public void setTextColor(int TextColor) {
		this.TextColor = TextColor;
	}
	
	public int getFontSize() {
		return this.FontSize;
	}

	public void setFontSize(int fontSize) {
		this.FontSize = fontSize;
	}
}
