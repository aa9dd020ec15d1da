/*
 * Gathers lock interaction and lock state data from a lock's PublicState for analytics and
 * tracing, and maps it into LockState values. The bundle and trace methods record the same keys.
 * The bundle keeps typed values, while the trace receives text, and both take the battery warning
 * level from getBatteryWarnLevel. The two public getLockState overloads pick the public state and
 * a reference clock from a query result or from a session. They then delegate to one private
 * builder that reads measurements and computes clock deviation.
 */
package net.dalsalix.mc.utils;

import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.model.LockState;
import com.zallevo.mobile.model.PublicStateInfo;
import com.zallevo.mobile.tlcp.TlcpConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.diagnostics.Trace;
import net.dalsalix.mc.model.LockType;
import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.Measurement;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.nfc.Utils;

public class LockUtils {

    /**
     * Returns a mutable map keyed by analytics names. connection must be non-null because its
     * transport channel is always read. A null res is recorded as "exception", and lock type and
     * protocol data are added only when publicState is present.
     */
    public static Map<String, Object> createLockInteractionAnalyticsBundle(TlcpConnection connection, CommandResult res, String command, PublicState publicState, LockType lockType, boolean inLockScreen){
        HashMap<String, Object> bundle = new HashMap<>();

        bundle.put("command_name", command);
        bundle.put("command_result", res == null ? "exception" : res.getCommandResultCode().toString());

        if(publicState != null) {
            Integer batteryWarnLevel = getBatteryWarnLevel(publicState);
            if(batteryWarnLevel != null) {
                bundle.put("battery_warn_level", batteryWarnLevel);
            }

            if (lockType != null){
                if(lockType.getManufacturerId() != null) {
                    bundle.put("manufacturer_id", lockType.getManufacturerId());
                }
                // model_name and lock_type_id are put even when null, which HashMap allows, while
                // manufacturer_id is skipped when null.
                bundle.put("model_name", lockType.getModelName());
                bundle.put("lock_type_id", lockType.getId());
            }

            bundle.put("protocol_version", publicState.getProtocolVersion());
        }

        TransportChannel transportChannel = connection.getTransportChannel();
        if(transportChannel == null) {
            bundle.put("transport_channel", "unknown");
        } else {
            // A channel not handled by these cases adds no transport_channel entry.
            switch (transportChannel){
                case BLE:
                    bundle.put("transport_channel", "ble");
                    break;
                case NFC_HCE:
                    bundle.put("transport_channel", "nfc_hce");
                    break;
                case NFC_RW:
                    bundle.put("transport_channel", "nfc_rw");
                    break;
            }
        }

        bundle.put("in_lock_screen", inLockScreen);

        return bundle;
    }

    /**
     * Returns the first BatteryWarningLevel measurement rounded to an int, e.g. 2.5 becomes 3.
     * Returns null when the state, the list or such a measurement is missing; types are compared
     * by int value, and untyped measurements are skipped.
     */
    public static Integer getBatteryWarnLevel(PublicState ps){
        if(ps == null){
            return null;
        }

        List<Measurement> measurements = ps.getMeasurements();
        if(measurements == null){
            return null;
        }

        for(Measurement measurement : measurements){
            if(measurement.getMeasurementType() != null &&
                    measurement.getMeasurementType().getIntValue() == Measurement.MeasurementType.BatteryWarningLevel.getIntValue()){

                return Long.valueOf(Math.round(measurement.getValue())).intValue();
            }
        }

        return null;
    }

    public static LockState getLockState(PublicStateInfo afterState) {
        return getLockState(afterState.getPublicState(), afterState.getQueriedAt());
    }

    /**
     * A null session yields null; the session's start time serves as the reference clock.
     */
    public static LockState getLockState(Session session) {
        if (session == null)
            return null;

        return getLockState(session.getPublicState(), session.getInitiatedTime());
    }

    /**
     * publicState and clock must be non-null. Nullable inputs are defaulted: revocation serial to
     * 0, firmware type to "" and firmware version to 0.
     */
    private static LockState getLockState(PublicState publicState, ServerClockTime clock) {
        int mode = publicState.getLockMode();
        String uid = Utils.getReadableUid(publicState.getId());
        int protocolVersionInt = publicState.getProtocolVersion();
        // Splits the byte into high and low nibbles as major and minor, e.g. 0x21 (33) gives
        // "2.1".
        String protocolVersion = protocolVersionInt / 16 + "." + protocolVersionInt % 16;
        Long revocationListSerialNo = publicState.getRevocationListSerialNumber();
        TkDateTime lockTime = publicState.getNow();
        // Lock time minus best known time in milliseconds, positive when the lock runs ahead. A
        // lock 90 s ahead gives 90000, above the 60000 limit below, so bigClockDeviation is true;
        // a lock 90 s behind gives the same result.
        Long clockDeviation = publicState.getNow().getMillisSince2000()
                - TkDateTime.fromDate(clock.getBestTime()).getMillisSince2000();
        boolean clockDeviationMeasuredAtServer = clock.getBestTime() == clock.getServerTime();
        // Any pending push record count above zero marks records as unpulled.
        boolean hasUnpulledRecords = publicState.getNofPushRecords() > 0;
        String fwBuildString = publicState.getFwBuildString();
        String modelName = publicState.getModelName();
        String deviceSerialNo = publicState.getDeviceSerialNo();
        Integer manufacturerId = publicState.getManufacturerId();
        String fwType = publicState.getFwType();
        boolean bigClockDeviation = Math.abs(clockDeviation) > 60000L;

        Double temperature = null;
        Double batteryVoltage = null;
        Double batteryWarnLevel = null;
        List<Measurement> measurements = publicState.getMeasurements();
        if (measurements != null) {
            // Unlike getBatteryWarnLevel, a later measurement of the same type overwrites an
            // earlier one, and values stay unrounded doubles.
            for (Measurement m : measurements) {
                if (m.getMeasurementType() == null)
                    continue;
                if (m.getMeasurementType().getIntValue() == Measurement.MeasurementType.Temperature.getIntValue())
                    temperature = m.getValue();
                else if (m.getMeasurementType().getIntValue() == Measurement.MeasurementType.BatteryVoltage
                        .getIntValue())
                    batteryVoltage = m.getValue();
                else if (m.getMeasurementType().getIntValue() == Measurement.MeasurementType.BatteryWarningLevel
                        .getIntValue())
                    batteryWarnLevel = m.getValue();
            }
        }

        return new LockState(publicState.getId(), uid, mode, protocolVersion, protocolVersionInt,
                revocationListSerialNo != null ? revocationListSerialNo.longValue() : 0L, lockTime.toDate(),
                clockDeviation, clockDeviationMeasuredAtServer, temperature, batteryVoltage, batteryWarnLevel,
                fwBuildString, modelName, deviceSerialNo, hasUnpulledRecords, bigClockDeviation, manufacturerId,
                fwType != null ? fwType : "",
                publicState.getFwVersionInt() == null ? 0 : (int) publicState.getFwVersionInt().longValue());
    }

    /**
     * Uses the same keys and null rules as createLockInteractionAnalyticsBundle, with numbers
     * passed as text. The protocol version is written in hex, e.g. 33 gives "21", and the
     * lock-screen flag as "yes" or "no".
     */
    public static void putAttributesToLockInteractionTrace(Trace trace, TlcpConnection connection, CommandResult res, String command, PublicState publicState, LockType lockType, boolean inLockScreen){
        trace.putAttribute("command_name", command);
        trace.putAttribute("command_result", res == null ? "exception" : res.getCommandResultCode().toString());

        if(publicState != null) {
            Integer batteryWarnLevel = getBatteryWarnLevel(publicState);
            if(batteryWarnLevel != null) {
                trace.putAttribute("battery_warn_level", batteryWarnLevel.toString());
            }

            if (lockType != null) {
                if(lockType.getManufacturerId() != null) {
                    trace.putAttribute("manufacturer_id", lockType.getManufacturerId().toString());
                }
                trace.putAttribute("model_name", lockType.getModelName());
                trace.putAttribute("lock_type_id", lockType.getId());
            }

            trace.putAttribute("protocol_version", Integer.toHexString(publicState.getProtocolVersion()));
        }

        TransportChannel transportChannel = connection.getTransportChannel();
        if(transportChannel == null) {
            trace.putAttribute("transport_channel", "unknown");
        } else {
            switch (transportChannel){
                case BLE:
                    trace.putAttribute("transport_channel","ble");
                    break;
                case NFC_HCE:
                    trace.putAttribute("transport_channel", "nfc_hce");
                    break;
                case NFC_RW:
                    trace.putAttribute("transport_channel", "nfc_rw");
                    break;
            }
        }

        trace.putAttribute("in_lock_screen", inLockScreen ? "yes" : "no");
    }

}
