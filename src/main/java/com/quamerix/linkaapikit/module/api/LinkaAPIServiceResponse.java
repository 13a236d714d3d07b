/*
 * Defines the shapes of JSON responses from the service's endpoints. The base class carries
 * status, message and statusCode, and its three static checks sort a response into network error,
 * error or success by looking at status alone. Each subclass adds a data field, holding one nested
 * Data object or a list of them. The classes hold public fields only and have no other logic.
 */
package com.quamerix.linkaapikit.module.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class describes all structured API serialized JSON responses to endpoint requests.
 */
public class LinkaAPIServiceResponse {
    /**
     * The only field the three static checks read; they compare it with the exact, case-sensitive
     * string "success".
     */
    public String status;
    public String message;
    /**
     * Not read by any of the checks below, so an HTTP-style code here does not change the outcome
     * of isError or isSuccess.
     */
    public int statusCode;

    /**
     * True only for a non-null response whose status is non-null and not "success". Example:
     * status "fail" gives true, "Success" also gives true because the comparison is
     * case-sensitive, and a null status gives false. A response with a null status is therefore
     * neither an error nor a success.
     */
    public static boolean isError(LinkaAPIServiceResponse result) {
        return result != null && ((result.status != null) && !result.status.equals("success"));
    }

    /**
     * Treats only a null response as a network failure. Any non-null response returns false here,
     * whatever its status.
     */
    public static boolean isNetworkError(LinkaAPIServiceResponse result) {
        return result == null;
    }

    /**
     * Needs a non-null response and a status equal to "success". A null response gives false here
     * and true from isNetworkError, so the two never both hold.
     */
    public static boolean isSuccess(LinkaAPIServiceResponse result) {
        return result != null && ((result.status != null) && result.status.equals("success"));
    }

    /**
     * This class and GetKeyfobResponse are inner (non-static) classes, so creating one in Java
     * needs an enclosing LinkaAPIServiceResponse instance. The later responses are static nested
     * classes and can be built on their own.
     */
    public class GetFirmwareResponse extends LinkaAPIServiceResponse {
        public class Data {
            public class FirmwareVersion {
                public String version;
                public String url;
            }
            public String latestFirmware;
            public java.util.List<FirmwareVersion> firmwares;
        }
        public Data data;
    }


    public class GetKeyfobResponse extends LinkaAPIServiceResponse {
        public class Data {
            public String major;
            public String minor;
            public String mac_address;
            public String uuid;
        }
        public Data data;
    }

    /**
     * Static nested, but its Data class is still an inner class, so each Data instance is tied to
     * a LoginResponse instance.
     */
    public static class LoginResponse extends LinkaAPIServiceResponse {
        public class Data {
            public String userEmail;
            public String first_name;
            public String last_name;
            public String userId;
            public String authToken;
        }

        public Data data;
    }

    public static class MaintenanceIssueResponse extends LinkaAPIServiceResponse {
        public class Data {
            public String _id;
            public String maintenance_uuid;
            public String lock_serial_no;
            public String lock_number;
            public String uuid;
            public Date createdAt;
            public String msg_desc;
            public int linka_activity_status;
        }

        /**
         * Starts as an empty list, so a fresh instance reads as an empty list rather than null.
         * StationsResponse, MerchantListResponse and the others without an initializer start with
         * null.
         */
        public java.util.List<Data> data = new ArrayList<>();
    }

    public static class MerchantListResponse extends LinkaAPIServiceResponse {
        public class Data {
            public String _id;
            public String name;
            public String friendly_name;
            public String access_token;
            public String user_access_token;
            public boolean linka_go;
        }

        public java.util.List<Data> data;
    }

    public static class StationsResponse extends LinkaAPIServiceResponse {
        public class Data {
            public String _id;
            public String name;
            public int number_bikes;
            public int currentBikes;
            public int prevBikes;
            public int prev2Bikes;
            public double latitude;
            public double longitude;
            public double beacon_battery;
            public Date beacon_last_detected;
            public boolean is_vehicle;
        }

        public java.util.List<Data> data;
    }

    public static class PreviousStationsResponse extends LinkaAPIServiceResponse {
        public class Data {
            public String _id;
            public String merchant_id;
            public java.util.List<PrevStations> stations;
            public Date createdAt;
            public Date modifiedAt;
        }

        /**
         * Declared beside Data rather than inside it, and used as the element type of
         * Data.stations.
         */
        public class PrevStations {
            public String station_id;
            public String station_name;
            public int bike_count;
        }

        public Data data;
    }

    public static class BicycleResponse extends LinkaAPIServiceResponse {
        public class Data {
            public String _id;
            public String station_id;
            public String lock_serial_no;
            public int lock_number;
            public String deploy_state;
            public boolean is_key_registered;

            // lock status
            public int lock_battery_percent;
            public boolean maintenance_required;
            public String lock_state;
            public String lock_type;
            /**
             * Resolves to the nested Location class declared just below, not to an Android
             * location type.
             */
            public Location location;
            public boolean is_lost;
            public boolean out_of_service;
            public Date lastActivity;

            // GeoJSON Point
            public class Location {
                public String type;
                /**
                 * A GeoJSON Point lists its position as [longitude, latitude]. The elements are
                 * boxed Double, so each one may be null.
                 */
                public Double coordinates[];
            }


            // alerts
            public boolean alert_unlocked;
            public boolean alert_theft;
            public boolean alert_geoblock;
            public boolean alert_crash;
            public boolean alert_knocked_over;
            public boolean alert_low_battery;
            public boolean alert_critical_battery;
            public boolean alert_recover_lost;
            public boolean alert_gps;
            public boolean alert_cell_disconnect;
            public boolean alert_cell_inactivity;
            public boolean alert_stall;
            public boolean alert_long_rental;
            public boolean alert_resolve_charge;

            public int rental_bitmask;
            public boolean active;
            public Date reservation_start_date;
            public Date createdAt;
        }

        public java.util.List<Data> data;
    }

    public static class geoblocksResponse extends LinkaAPIServiceResponse {
        public class Data {
            public class Geoblock {
                public String type;
                /**
                 * The three array levels match GeoJSON Polygon nesting: a list of rings, each ring
                 * a list of positions, each position a [longitude, latitude] pair.
                 */
                public double[][][] coordinates;
            }

            public String _id;
            public String merchant_id;
            public String description;
            public Geoblock geoblock;
            public boolean removed;
            public java.util.Date createdAt;
            public java.util.Date modifiedAt;
        }

        /**
         * Starts as an empty list, like MaintenanceIssueResponse.data, so a fresh instance gives
         * an empty list rather than null.
         */
        public java.util.List<Data> data = new ArrayList<Data>();
    }

    public static class ApiKeysResponse extends LinkaAPIServiceResponse {
        public class Data {
            public String _id;
            public String api_key;
            public String secret_key;
        }

        public java.util.List<Data> data;
    }

    public static class TrackingResponse extends LinkaAPIServiceResponse {
        /**
         * Holds a single Tracking record, while LeoTrackingResponse holds a list of the same type.
         */
        public Tracking data;
    }

    public static class LeoTrackingResponse extends LinkaAPIServiceResponse {
        public java.util.List<Tracking> data;
    }

    /**
     * Static and declared at the outer level so both tracking responses can share it. Each record
     * nests its LeoActivity entries in activities.
     */
    public static class Tracking {
        public String _id;
        public String lock_serial_no;
        public java.util.Date tracking_start_date;
        public java.util.Date tracking_end_date;
        public String carrier;
        public int gps_fixes;
        public java.util.List<LeoActivity> activities;
    }

    public static class LeoActivity {
        public String _id;
        public String lock_serial_no;
        public double latitude;
        public double longitude;
        public int speed;
        public int direction;
        public int uncertainty;
        public int battery_percent;
        public String msg_desc;
        public java.util.Date createdAt;
    }

    public static class CommandStatusResponse extends LinkaAPIServiceResponse {
        public class Data {
            public String command_id;
            public String mac_addr;
            public java.util.Date date;
            /**
             * An int field of Data, separate from the inherited String status that the static
             * checks read.
             */
            public int status;
            public String status_desc;
        }

        public Data data;
    }

    public static class SerialNumberResponse extends LinkaAPIServiceResponse {
        public class Data {
            public String serial_number;
            public String modem_type;
            public boolean is_modem_type_valid;
        }

        public Data data;
    }

    public static class GenMasterKeyResponse extends LinkaAPIServiceResponse {
        /**
         * The only Data class here that is static, so it can be created without a
         * GenMasterKeyResponse instance.
         */
        public static class Data {
            public String access_key_master;
            public String access_key_origin;
            public String access_key_origin_v2;
            public String access_key_master_2;
        }

        public Data data;
    }
}
