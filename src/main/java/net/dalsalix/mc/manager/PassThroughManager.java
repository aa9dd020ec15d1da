/*
 * Takes one batch of pass-through records for a key holder and mobile and returns nothing to the
 * caller.
 */
package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.tlcp.model.PassThroughRecord;

/**
 * Sends records that a lock passes through the mobile on to the server.
 */
public interface PassThroughManager {

    void processPassThroughRecords(String keyHolderId, String mobileId, List<PassThroughRecord> passThroughRecords);
}
