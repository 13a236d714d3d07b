package com.quamerix.linkaapikit.module.widget;

/**
 * Controls one lock over Bluetooth LE.
 */
public class LockController {
}
