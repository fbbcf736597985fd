/*
 * Glossary entry ordered first by letter, ignoring case, then by title.
 */
package de.velbetia.wiso.utils;

public class GlossaryItem implements Comparable<GlossaryItem> {

    public String title;
    public String description;
    public String letter;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLetter() {
        return letter;
    }

    @Override
    public int compareTo(GlossaryItem item) {
        int r = letter.toLowerCase().compareTo(item.getLetter().toLowerCase());

        if (r != 0)
            return r;

        // Titles compare case-sensitively, so under the same letter "Zins" sorts before "abc".
        return title.compareTo(item.getTitle());
    }
}
