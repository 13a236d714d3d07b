/*
 * Keeps app-wide static lists of maintenance issues, bicycles and geoblocks, with methods to add
 * to, replace and clear them, and linear lookups between a bike's serial and its lock number.
 * fixMissingLockNumbers ties the two main lists together, so it gives useful numbers only after
 * bicycleList is loaded.
 */
package com.quamerix.maintenance.objects;

import java.util.ArrayList;
import java.util.List;

public class DataObjectsStorage {

    public enum BikeStatus {
        AVAILABLE,
        IN_PROGRESS,
        MAINTENANCE
    }

    public static List<MaintenanceIssue> maintenanceIssues = new ArrayList<>();
    public static List<Bicycle> bicycleList = new ArrayList<>();
    public static List<Geoblock> geoblocks = new ArrayList<>();

    public static void addGeoblock(String description, String type, String geoId, double[][] coordinates) {
        Geoblock geoblock = Geoblock.makeGeoblock(description, type, geoId, coordinates);
        geoblocks.add(geoblock);
    }

    public static void addBicycle(Bicycle bicycle) {
        bicycleList.add(bicycle);
    }

    /**
     * Stores the caller's list itself, not a copy, so later add and clear calls change that same
     * list.
     */
    public static void setBicycleListBicycle(final List<Bicycle> list) {
        bicycleList = list;
    }

    public static void addMaintenanceIssue(MaintenanceIssue issue) {
        maintenanceIssues.add(issue);
    }

    public static void setMaintenanceIssues(final List<MaintenanceIssue> issues) {
        maintenanceIssues = issues;
    }

    /**
     * Returns the first bike, in list order, whose serial equals the argument exactly; null when
     * none does.
     */
    public static Bicycle getBicycle(String mac_address) {
        for(Bicycle b : bicycleList)
            if(b.lock_serial_no.equals(mac_address))
                return b;
        return null;
    }

    /**
     * Yields -1 when no bike has that serial.
     */
    public static int getBikeIdFromMac(String mac_address) {
        for(Bicycle b : bicycleList)
            if(b.lock_serial_no.equals(mac_address))
                return b.lock_number;
        return -1;
    }

    public static String getMacFromBikeId(int bike_id) {
        for (Bicycle b : bicycleList)
            if (b.lock_number == bike_id)
                return b.lock_serial_no;
        return null;
    }

    /**
     * Only issues with a null lock_number are filled. An unknown serial gives the text "-1", which
     * is not null, so later calls leave that issue as it is.
     */
    public static void fixMissingLockNumbers() {
        for (int i = 0; i < maintenanceIssues.size(); i++) {
            MaintenanceIssue issue = maintenanceIssues.get(i);
            if (issue.lock_number == null)
                maintenanceIssues.get(i).lock_number = Integer.toString(getBikeIdFromMac(issue.lock_serial_no));
        }
    }


    /**
     * Clears in place, so any other holder of the same list sees it emptied too.
     */
    public static void clearMaintenanceIssues() {
        maintenanceIssues.clear();
    }

    public static void clearBicycleList() {
        bicycleList.clear();
    }

    public static void clearGeoblocks() {
        geoblocks.clear();
    }
}
