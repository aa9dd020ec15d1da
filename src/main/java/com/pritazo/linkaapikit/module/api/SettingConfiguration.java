/*
 * Gson target for the setting_configuration object of a lock record, with one int per lock
 * setting.
 */
package com.pritazo.linkaapikit.module.api;

/**
 * A merchant's settings for a lock, written to it on connection; -1 leaves a setting as it is.
 */
public class SettingConfiguration {
    /**
     * Gson builds this class through its no-argument constructor, so the initializers run and any
     * setting the server omits keeps -1. Any value the server does send, even 0, replaces it.
     */
    public int audio = -1;
    public int lockedSleep = -1;
    public int unlockedSleep = -1;
    public int theftDuration = -1;
    public int theftInterval = -1;
    public int unlockedInterval = -1;
    public int lockedInterval = -1;
    public int statePing = -1;
    public int gnssFilter = -1;
    public int gnssMode = -1;
    public int loopControl = -1;
    public int motorSpeed = -1;
    public int lockWithMovement = -1;
    public int disconnectedLock = -1;
    public int unlockBattery = -1;
    public int fullGps = -1;
    public int lockBattery = -1;
    public int volume = -1;
    public int modemType = -1;
    public int sleepBattery = -1;
    public int periodAInterval = -1;
    public int periodBInterval = -1;
    public int periodAStart = -1;
    public int periodBStart = -1;
    public int assistNow = -1;
    public int networkCode = -1;
    public int unlockedMovement = -1;
    public int gpsOffBatteryPercent = -1;
    public int unlockedDuration = -1;
}
