/*
 * Immutable snapshot of a lock's reported status: its identity as raw bytes and as a hex string,
 * admin mode type, protocol and firmware versions, clock comparison with the server, sensor
 * readings, device description and log status. Every value is handed to the constructor and
 * returned unchanged by a getter; nothing is derived or checked here, so agreement between paired
 * fields, such as lockId and lockIdHex or protocolVersionStr and protocolVersionInt, rests with
 * whoever builds the object.
 */
package com.zallevo.mobile.model;

import java.io.Serializable;
import java.util.Date;

public class LockState implements Serializable
{
    private final byte[] lockId;
    private final String lockIdHex;
    private final int adminModeType;
    private final String protocolVersionStr;
    private final int protocolVersionInt;
    private final Long rclVersion;
    private final Date lockTime;
    /**
     * Being a Long rather than a long, it may be null, and the getter passes null through, so
     * callers must check before unboxing it.
     */
    private final Long timeSpan;
    private final boolean timeComparedToServer;
    /**
     * The sensor and battery values are boxed Doubles and may be null; unboxing a null one in a
     * caller throws a NullPointerException.
     */
    private final Double temperature;
    private final Double voltage;
    private final Double batteryWarningLevel;
    private final String buildString;
    private final String modelName;
    private final String deviceSerialNo;
    private final boolean logsWaiting;
    /**
     * Taken as given by the constructor, not computed from timeSpan, so the two stay as consistent
     * as the caller made them.
     */
    private final boolean timeSpanOutOfBound;
    /**
     * Boxed and so possibly null, unlike firmwareVersionInt and protocolVersionInt, which are
     * primitive ints and always hold a number.
     */
    private final Integer manufactureId;
    private final String fwType;
    private final int firmwareVersionInt;

    /**
     * Takes all twenty values by position; several share a type, such as the three Doubles and the
     * many Strings and booleans, so swapped arguments still compile and the order must match the
     * parameter list exactly.
     */
    public LockState(
        byte[] lockId,
        String lockIdHex,
        int adminModeType,
        String protocolVersionStr,
        int protocolVersionInt,
        Long rclVersion,
        Date lockTime,
        Long timeSpan,
        boolean timeComparedToServer,
        Double temperature,
        Double voltage,
        Double batteryWarningLevel,
        String buildString,
        String modelName,
        String deviceSerialNo,
        boolean logsWaiting,
        boolean timeSpanOutOfBound,
        Integer manufactureId,
        String fwType,
        int firmwareVersionInt
    )
    {
        this.lockId = lockId;
        this.lockIdHex = lockIdHex;
        this.adminModeType = adminModeType;
        this.protocolVersionStr = protocolVersionStr;
        this.protocolVersionInt = protocolVersionInt;
        this.rclVersion = rclVersion;
        this.lockTime = lockTime;
        this.timeSpan = timeSpan;
        this.timeComparedToServer = timeComparedToServer;
        this.temperature = temperature;
        this.voltage = voltage;
        this.batteryWarningLevel = batteryWarningLevel;
        this.buildString = buildString;
        this.modelName = modelName;
        this.deviceSerialNo = deviceSerialNo;
        this.logsWaiting = logsWaiting;
        this.timeSpanOutOfBound = timeSpanOutOfBound;
        this.manufactureId = manufactureId;
        this.fwType = fwType;
        this.firmwareVersionInt = firmwareVersionInt;
    }

    /**
     * Returns the admin mode type of the lock.
     */
    public int getAdminModeType()
    {
        return adminModeType;
    }

    /**
     * Returns the level at which a battery warning should occur.
     */
    public Double getBatteryWarningLevel()
    {
        return batteryWarningLevel;
    }

    public String getBuildString()
    {
        return buildString;
    }

    public String getDeviceSerialNo()
    {
        return deviceSerialNo;
    }

    public int getFirmwareVersionInt()
    {
        return firmwareVersionInt;
    }

    public String getFwType()
    {
        return fwType;
    }

    /**
     * Returns the stored array itself, not a copy, so writes by a caller show up in this snapshot.
     */
    public byte[] getLockId()
    {
        return lockId;
    }

    public String getLockIdHex()
    {
        return lockIdHex;
    }

    public Date getLockTime()
    {
        return lockTime;
    }

    public Integer getManufactureId()
    {
        return manufactureId;
    }

    public String getModelName()
    {
        return modelName;
    }

    public int getProtocolVersionInt()
    {
        return protocolVersionInt;
    }

    public String getProtocolVersionStr()
    {
        return protocolVersionStr;
    }

    public Long getRclVersion()
    {
        return rclVersion;
    }

    /**
     * Returns the temperature of the lock.
     */
    public Double getTemperature()
    {
        return temperature;
    }

    /**
     * Returns the time span between the lock time and the server time.
     */
    public Long getTimeSpan()
    {
        return timeSpan;
    }

    /**
     * Returns the current voltage of the lock.
     */
    public Double getVoltage()
    {
        return voltage;
    }

    public boolean isLogsWaiting()
    {
        return logsWaiting;
    }

    /**
     * Returns whether the lock time has been compared to the server.
     */
    public boolean isTimeComparedToServer()
    {
        return timeComparedToServer;
    }

    /**
     * @return <code>true</code> if the time span is too large or <code>false</code> otherwise.
     */
    public boolean isTimeSpanOutOfBound()
    {
        // Returns only the flag passed at construction; no bound on timeSpan is applied here.
        return timeSpanOutOfBound;
    }
}
