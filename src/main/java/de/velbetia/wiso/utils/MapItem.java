/*
 * Map point with marker options, address and coordinates, ordered by description ignoring case and
 * then by ID.
 */
package de.velbetia.wiso.utils;

import com.google.android.gms.maps.model.MarkerOptions;

public class MapItem  implements Comparable<MapItem> {

    public String description;
    public MarkerOptions marker;
    public String address;
    public String shortName;
    public String name;
    public String orgname;
    public double x;
    public double y;
    public String ID;


    public String getID() {
        return ID;
    }

    public String getDescription() {
        return description;
    }



    @Override
    public int compareTo(MapItem item) {
        int r = description.toLowerCase().compareTo(item.getDescription().toLowerCase());

        if (r != 0)
            return r;

        // ID breaks ties case-sensitively, so items with equal descriptions still get a definite
        // order.
        return ID.compareTo(item.getID());
    }
}
