package de.velbetia.wiso.utils;

public class NewsSourceItem {

    public String source, name, link, faculty, id, region;

    public NewsSourceItem(String name, String link, String faculty, String source, String id, String region) {
        this.region = region;
        this.id = id;
        this.source = source;
        this.link = link;
        this.name = name;
        this.faculty = faculty;
    }

}
