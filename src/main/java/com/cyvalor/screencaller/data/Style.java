/*
 * ORMLite entity mapped to the styles table, holding a style's descriptive fields, paid flag and
 * last-update date. Its featured status is not stored; isIsFeatured works it out from the eagerly
 * loaded StyleFeatures rows by checking whether the current time falls inside any row's start/stop
 * window.
 */
package com.cyvalor.screencaller.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;
import java.util.Date;

@DatabaseTable(tableName = "styles")
public class Style {
    /**
     * The database generates the id, but allowGeneratedIdInsert lets an object whose id is already
     * set be inserted with that id.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private int Id;

    @DatabaseField
    private String Name;
    @DatabaseField
    private String URL;
    @DatabaseField
    private String ImageURL;
    @DatabaseField
    private String Author;
    @DatabaseField
    private String PackageName;
    /**
     * Has no DatabaseField annotation, so it is not persisted, and isIsFeatured never reads it.
     */
    private boolean IsFeatured;
    /**
     * Eager loading fills this collection when the Style is queried, which is what isIsFeatured
     * iterates.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<StyleFeatures> FeaturedList;
    @DatabaseField
    private boolean IsPaid;
    @DatabaseField
    private Date LastUpdate;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public String getImageURL() {
        return ImageURL;
    }

    public void setImageURL(String imageURL) {
        ImageURL = imageURL;
    }

    public String getAuthor() {
        return Author;
    }

    public void setAuthor(String author) {
        Author = author;
    }

    public String getPackageName() {
        return PackageName;
    }

    public void setPackageName(String packageName) {
        PackageName = packageName;
    }

    public boolean isIsFeatured() {

        // cal is fixed here, so every window is compared against the same instant.
        Calendar cal = Calendar.getInstance();
        boolean isFeatured = false;
        for (StyleFeatures item : getFeaturedList()) {
            // Both bounds are exclusive: a window starting or stopping exactly now does not count.
            // An empty list leaves the result false.
            if (cal.getTime().compareTo(item.getStopDate()) < 0
                    && cal.getTime().compareTo(item.getStartDate()) > 0) {
                isFeatured = true;
                break;
            }
        }
        return isFeatured;
    }

    public ForeignCollection<StyleFeatures> getFeaturedList() {
        return FeaturedList;
    }

    public void setFeaturedList(ForeignCollection<StyleFeatures> featuredList) {
        FeaturedList = featuredList;
    }

    public boolean isIsPaid() {
        return IsPaid;
    }

    public void setIsPaid(boolean isPaid) {
        IsPaid = isPaid;
    }

    public Date getLastUpdate() {
        return LastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        LastUpdate = lastUpdate;
    }
}
