/*
 * Plain record for one news source; the constructor takes parser and link first, not in the order
 * the fields are declared.
 */
package de.velbetia.wiso.utils;

public class NewsSourceItem {

    public String title, parser, link, faculty, id, region;

    public NewsSourceItem(String parser, String link, String faculty, String title, String id, String region) {
        this.region = region;
        this.id = id;
        this.title = title;
        this.link = link;
        this.parser = parser;
        this.faculty = faculty;
    }

}
