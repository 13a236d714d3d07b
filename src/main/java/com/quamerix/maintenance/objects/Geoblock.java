/*
 * Holds one geoblock area as an ordered list of latitude and longitude points, with a description,
 * type and id.
 */
package com.quamerix.maintenance.objects;

import java.util.ArrayList;
import java.util.List;

public class Geoblock {

    public static class Coordinates {
        public double latitude;
        public double longitude;
    }

    public List<Coordinates> coordinates = new ArrayList<>();
    public String description;
    public String type;
    public String _id;

    public static Geoblock makeGeoblock(String description, String type, String id, double[][] coordinates) {
        Geoblock geoblock = new Geoblock();
        // Each pair is read as [longitude, latitude], so {-123.1, 49.2} becomes latitude 49.2 and
        // longitude -123.1; order is kept, an empty array gives no points, and a row shorter than
        // two throws.
        for(int i = 0; i < coordinates.length; i++) {
            double lat = coordinates[i][1];
            double lng = coordinates[i][0];
            Coordinates newCoords =  new Coordinates();
            newCoords.latitude = lat;
            newCoords.longitude = lng;
            geoblock.coordinates.add(newCoords);
        }
        geoblock.description = description;
        geoblock.type = type;
        geoblock._id = id;

        return geoblock;
    }
}
