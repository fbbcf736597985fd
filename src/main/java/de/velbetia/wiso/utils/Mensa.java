/*
 * Holds a canteen's id, name and url, set only in the constructor and read through getters.
 */
package de.velbetia.wiso.utils;

public class Mensa {

    private String id;
    private String name;
    private String url;

    public Mensa(String id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
