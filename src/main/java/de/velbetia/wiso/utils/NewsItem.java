/*
 * Plain data holder for one news entry, with no logic of its own. Source id, link, date and source
 * title are public fields read and written directly; the other values are private and reached
 * through setters, with getters for title, detail title, image, faculty and source.
 */
package de.velbetia.wiso.utils;

import java.util.Date;

public class NewsItem {

    public String source_ID;
    public String link;
    public Date date;
    public String sourceTitle;

    private String title;
    private String detailTitle;
    private String description;
    private String image;
    private String thumbnail;
    private int faculty;
    private int source;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetailTitle() {
        return detailTitle;
    }

    public void setDetailTitle(String detailTitle) {
        this.detailTitle = detailTitle;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getFaculty() {
        return faculty;
    }

    public void setFaculty(int faculty) {
        this.faculty = faculty;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }
}
