/*
 * Holds a lock's setting values as read from the server, nested under setting_configuration in a
 * single-lock reply. Every numeric setting starts at -1, and the boolean, string and date fields
 * have their own defaults. Gson keeps these defaults when a key is missing.
 */
package com.quamerix.linkaapikit.module.api;

import java.util.Date;

/** Lock settings; -1 means the value is not set. */
public class SettingConfiguration extends LinkaAPIServiceResponse {
    /**
     * An unset check must compare with -1, because a value of 0 means the server actually sent 0.
     */
    public int theftDuration = -1;

    public int theftInterval = -1;

    public int lockedSleep = -1;

    public int unlockedSleep = -1;

    public int audio = -1;

    public int defaultAudio = -1;

    public int unlockedInterval = -1;

    public int lockedInterval = -1;

    public int statePing = -1;

    public int gnssFilter = -1;

    public int gnssMode = -1;

    public int loopControl = -1;

    public int fullGps = -1;

    public int unlockBattery = -1;
    public int lockBattery = -1;

    public int disconnectedLock = -1;

    public int motorSpeed = -1;

    public int modemType = -1;

    public int volume = -1;

    /**
     * Also written by modify_settings_lock, together with audio.
     */
    public int gpsOffBatteryPercent = -1;

    public int defaultGpsOffBatteryPercent = -1;

    public int sleepBattery = -1;

    public int periodAInterval = -1;
    public int periodBInterval = -1;
    public int periodAStart = -1;
    public int periodBStart = -1;
    public int assistNow = -1;
    public int lockWithMovement = -1;
    public int networkCode = -1;
    public int ipAddress = -1;

    public int remoteCommands = -1;
    public int geoblock = -1;
    public int powerButtonPing = -1;
    public int unlockedMovement = -1;
    public int autolock = -1;
    public int tether = -1;
    public int unlockedDuration = -1;
    public int musicalTones = -1;
    /**
     * Missing non-numeric keys fall back to false, null, or DEPLOY for deployState.
     */
    public boolean recoveryMode = false;

    public String keyfob = null;

    public Date lastCellPing = null;

    public boolean active = false;
    public boolean is_lost = false;
    public String deployState = "DEPLOY";
    public boolean out_of_service = false;

    public int remoteConnectStart = -1;
    public int remoteConnectEnd = -1;
    public int remoteConnectDow = -1;
}
