/*
 * Holds one bikeshare's id, names, a flag and two access tokens as public fields.
 */
package com.quamerix.maintenance.objects;

public class Bikeshares {
    public String _id;
    public String name;
    public boolean linka_go;
    public String friendly_name;
    public String access_token;
    public String user_access_token;
}
