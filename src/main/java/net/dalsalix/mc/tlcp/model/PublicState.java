/*
 * Immutable snapshot of a lock's announced state. Required values are primitives. Optional ones
 * are boxed or object references that stay null when the lock did not report them. isBound is
 * worked out from the raw lock mode rather than stored, and the measurement list is held as given
 * without a copy.
 */
package net.dalsalix.mc.tlcp.model;

import java.util.List;

import net.dalsalix.mc.model.TkLockMode;

/**
 * A lock's state as it announces it in its hello and in GetPublicState responses.
 */
public class PublicState extends Entity {

    private final byte[] id;
    private final int protocolVersion;
    private final int lockMode;
    private final int nofPushRecords;
    private final TkDateTime now;
    /**
     * Null means the open state was not reported, which differs from false.
     */
    private final Boolean isOpen;
    /**
     * Null when the lock reported no revocation list serial number.
     */
    private final Long revocationListSerialNumber;
    private final List<Measurement> measurements;
    /**
     * Boxed, so a missing charge is null rather than 0.
     */
    private final Integer batteryCharge;
    private final String obsoleteStateMessage;
    private final Long successorFpc;
    private final String statusFailureCause;
    private final String serviceInstructionUri;
    private final String shortLockName;
    private final String serviceInstructionText;

    public PublicState(byte[] id, int protocolVersion, int lockMode, int nofPushRecords, TkDateTime now,
                       Boolean isOpen, Long revocationListSerialNumber, List<Measurement> measurements,
                       Integer batteryCharge, String obsoleteStateMessage, Long successorFpc,
                       String statusFailureCause, String serviceInstructionUri, String shortLockName,
                       String serviceInstructionText) {
        // No argument is checked; nulls are stored as given and come back unchanged through the
        // getters.
        this.id = id;
        this.protocolVersion = protocolVersion;
        this.lockMode = lockMode;
        this.nofPushRecords = nofPushRecords;
        this.now = now;
        this.isOpen = isOpen;
        this.revocationListSerialNumber = revocationListSerialNumber;
        this.measurements = measurements;
        this.batteryCharge = batteryCharge;
        this.obsoleteStateMessage = obsoleteStateMessage;
        this.successorFpc = successorFpc;
        this.statusFailureCause = statusFailureCause;
        this.serviceInstructionUri = serviceInstructionUri;
        this.shortLockName = shortLockName;
        this.serviceInstructionText = serviceInstructionText;
    }

    public byte[] getId() {
        return id;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * A lock in admin mode is not bound to an owner.
     */
    public Boolean isBound() {
        // Compares the raw mode with the ordinal of TkLockMode.AdminMode, so reordering that enum
        // changes the result; every other mode, known or not, counts as bound.
        return lockMode != TkLockMode.AdminMode.ordinal();
    }

    /**
     * The device status; 1 is admin (owner) mode, in which commands go out unencrypted.
     */
    public int getLockMode() {
        return lockMode;
    }

    public int getNofPushRecords() {
        return nofPushRecords;
    }

    public TkDateTime getNow() {
        return now;
    }

    public Long getRevocationListSerialNumber() {
        return revocationListSerialNumber;
    }

    public List<Measurement> getMeasurements() {
        return measurements;
    }

    // The public state record carries no firmware or model details, so these are unknown.

    public String getFwBuildString() {
        return null;
    }

    public String getModelName() {
        return null;
    }

    public String getDeviceSerialNo() {
        return null;
    }

    public Integer getManufacturerId() {
        return null;
    }

    public String getFwType() {
        return null;
    }

    public Long getFwVersionInt() {
        return null;
    }
}
