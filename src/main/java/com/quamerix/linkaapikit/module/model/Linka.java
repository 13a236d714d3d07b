package com.quamerix.linkaapikit.module.model;

/**
 * A lock as the SDK knows it: its Bluetooth address and what it reported.
 */
public class Linka {
    public String lock_mac_address;
}
