/*
 * Sends pass-through records read from a lock to the server for a key holder. Every record becomes
 * a package stamped with the device id, one shared timestamp, its record type as text and its
 * payload. All packages go out in a single PUT. The call returns at once, and the request's
 * success or failure is only logged.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationTokens;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.dalsalix.mc.model.TtcpPackage;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.tlcp.model.PassThroughRecord;
import net.dalsalix.mc.utils.Log;

public class PassThroughManagerImpl implements PassThroughManager
{
    private static final String LOG_TAG = "PassThroughManagerImpl";
    private final UriFactory uriFactory;
    private final UserRestHandler restHandler;

    public PassThroughManagerImpl(UriFactory uriFactory, UserRestHandler restHandler)
    {
        this.uriFactory = uriFactory;
        this.restHandler = restHandler;
    }

    @Override
    public void processPassThroughRecords(final String keyHolderId, final String mobileId, List<PassThroughRecord> passThroughRecords)
    {
        // A null or empty list sends no request.
        if (passThroughRecords == null || passThroughRecords.size() == 0) {
            return;
        }

        String uri = uriFactory.getPassThroughUri();

        // One timestamp is taken for the whole batch, so all packages from this call carry the
        // same time.
        Date timestamp = new Date();
        final ArrayList<TtcpPackage> ttcpPackages = new ArrayList<>();
        for (PassThroughRecord passThroughRecord : passThroughRecords) {
            ttcpPackages.add(new TtcpPackage(mobileId, timestamp, passThroughRecord.getRecordType().toString(), passThroughRecord.getPayload()));
        }

        Log.d(LOG_TAG, "Sending pass through records.");

        // Runs without awaiting: the 10000 ms timeout token cancels a request that hangs, and
        // conclude ends the chain after errors have been logged.
        restHandler.executeRequest(keyHolderId,
                uri, HttpRequest.HttpMethod.PUT,
                ttcpPackages,
                null,
                CancellationTokens.fromTimeout(10000))
                .continueOnUi(v -> {
                    Log.d(LOG_TAG, "Pass through records successfully sent.");
                    return null;
                })
                .catchOnUi(e -> {
                    Log.w(LOG_TAG, "Couldn't send pass through records.", e);
                    return null;
                })
                .conclude();
    }
}
