/*
 * Maps rows of the ORMLite table style_features, each with a database-generated id, start and stop
 * dates and a reference to the Style they belong to.
 */
package com.cyvalor.screencaller.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * One window during which a shop style is featured; a Style's FeaturedList holds its windows.
 */
@DatabaseTable(tableName = "style_features")
public class StyleFeatures {
    @DatabaseField(generatedId = true)
    private int Id;
    @DatabaseField
    private Date StartDate;
    @DatabaseField
    private Date StopDate;
    /**
     * As a foreign field, ORMLite stores only the referenced Style's id in this row.
     */
    @DatabaseField(foreign = true)
    private Style Style;

    public Date getStartDate() {
        return StartDate;
    }

    public void setStartDate(Date startDate) {
        StartDate = startDate;
    }

    public Date getStopDate() {
        return StopDate;
    }

    public void setStopDate(Date stopDate) {
        StopDate = stopDate;
    }

    public void setStyle(Style style) {
        Style = style;
    }
}
