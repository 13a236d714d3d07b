/*
 * Holds one bike and its lock as public fields: ids, lock number and serial, position, dates,
 * service and alert flags, battery level, station and lock type. Other code reads these fields
 * directly, and the lookups and the search match on lock_serial_no and lock_number.
 */
package com.quamerix.maintenance.objects;

import java.util.Date;

public class Bicycle {
    public String _id;
    public String lock_state;
    public int lock_number;
    public String lock_serial_no;
    public String deploy_state;
    public double longitude;
    public double latitude;
    public Date lastActivity;
    public Date createdAt;
    public Date reservation_start_date;
    public boolean out_of_service;
    public boolean active;

    public int rental_bitmask;
    public boolean is_lost;
    public boolean alert_theft;
    public boolean alert_recover_lost;
    public boolean alert_long_rental;
    public boolean alert_cell_inactivity;
    public boolean alert_cell_disconnect;
    public boolean alert_stall;
    public boolean alert_gps;
    public boolean alert_crash;
    public boolean alert_knocked_over;
    public boolean alert_unlocked;
    public boolean maintenance_required;
    public boolean alert_low_battery;
    public boolean alert_critical_battery;
    public boolean alert_resolve_charge;
    public int lock_battery_percent;
    public String station_id;
    public String lock_type;
    public boolean alert_geoblock;

    /**
     * True only for a lock_type of exactly "leo", "leo2" or "trail", compared case-sensitively;
     * null or any other value gives false.
     */
    public boolean isLeoLock() {
        if(lock_type == null)
            return false;
        return lock_type.equals("leo") || lock_type.equals("leo2") ||  lock_type.equals("trail");
    }
}
