/*
 * Holds one reported maintenance issue: ids, lock serial and number, message, dates and resolved
 * state.
 */
package com.quamerix.maintenance.objects;

import java.util.Date;

public class MaintenanceIssue {
    public String _id;
    public String uuid;
    public String maintenance_uuid;
    public String lock_serial_no;
    /**
     * Kept as text; when null, DataObjectsStorage fills it from the bike with the same serial, or
     * with "-1".
     */
    public String lock_number;
    public Date reportedAt;
    public String msg_desc;
    public Date createdAt;
    public Date resolvedAt;
    public boolean isResolved;
    public int linka_activity_status;
}
