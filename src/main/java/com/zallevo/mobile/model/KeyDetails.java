/*
 * Immutable record of one key as the key manager reports it, built in one constructor call and
 * read through getters.
 */
package com.zallevo.mobile.model;

import java.util.Date;

import net.dalsalix.mc.model.Grant;

/**
 * A key held on this mobile: its grant (null when it could not be had) and its validity.
 */
public class KeyDetails {

    private final String grantId;
    /**
     * Null when the grant could not be had, so callers must test it before use.
     */
    private final Grant grant;
    /**
     * The Date fields are kept as passed, not copied, and the getters return the same mutable
     * objects, so changing one alters this record.
     */
    private final Date validBefore;
    private final Date renewableFrom;
    private final Date autorenewedSince;
    private final Date autorenewedUntil;

    public KeyDetails(String grantId, Grant grant, Date validBefore, Date renewableFrom, Date autorenewedSince, Date autorenewedUntil) {
        this.grantId = grantId;
        this.grant = grant;
        this.validBefore = validBefore;
        this.renewableFrom = renewableFrom;
        this.autorenewedSince = autorenewedSince;
        this.autorenewedUntil = autorenewedUntil;
    }

    public String getGrantId() {
        return grantId;
    }

    public Grant getGrant() {
        return grant;
    }

    public Date getValidBefore() {
        return validBefore;
    }

    public Date getRenewableFrom() {
        return renewableFrom;
    }

    public Date getAutorenewedSince() {
        return autorenewedSince;
    }

    public Date getAutorenewedUntil() {
        return autorenewedUntil;
    }
}
