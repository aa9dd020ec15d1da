package net.dalsalix.mc.utils;

import android.util.Base64;

import com.zallevo.mobile.model.BleLock;
import com.zallevo.mobile.model.KeyDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dalsalix.mc.tlcp.codec.CodecUtils;

public class BleLockUtils {

    /**
     * @param bleLocks The BLE locks whose incomplete lock ids are matched.
     * @param keyDetails      The list of key details.
     * @return The list of keys for the incomplete lock ids of the provided BLE locks.
     * Maybe empty but never null.
     */
    public static List<KeyDetails> findKeysForBleLocks(
            Collection<BleLock> bleLocks,
            List<KeyDetails> keyDetails) {
        List<KeyDetails> keys = new ArrayList<>();

        // A key that matches several locks is added once per matching lock, so the result can hold
        // duplicates.
        for (BleLock bleLock : bleLocks) {
            keys.addAll(findKeysForIncompleteLockId(
                    bleLock.getIncompleteLockId(),
                    keyDetails));
        }

        return keys;
    }

    /**
     * Finds keys that are related to the provided incomplete lock id.
     *
     * @param incompleteLockId The incomplete lock id as known by a BLE lock
     *                         (see {@link BleLock#getIncompleteLockId()}).
     *                         A key matches if the hex form of the physical lock id of its
     *                         {@link KeyDetails} ends with the hex form of this id.
     * @param allKeys            The list of key details.
     * @return The list of keys for the provided incomplete lock id.
     * Maybe empty but never null.
     */
    public static List<KeyDetails> findKeysForIncompleteLockId(
            byte[] incompleteLockId,
            List<KeyDetails> allKeys) {
        List<KeyDetails> matchingKeys = new ArrayList<>();

        for (KeyDetails keyDetails : allKeys) {
            // The physical lock id is a Base64 string, decoded with default flags before hex
            // conversion.
            String physicalLockId =
                    CodecUtils.toHex(
                            Base64.decode(
                                    keyDetails.getGrant().getBoundLock().getPhysicalLockId(), Base64.DEFAULT));

            String incompleteLockIdHex = CodecUtils.toHex(incompleteLockId);

            // This is a suffix test: lastIndexOf equals the length difference only when the hex id
            // ends the physical id. For example, "0a1b2c3d" and "2c3d" give 4 == 8 - 4. An empty
            // incomplete id matches every key, since lastIndexOf("") returns the full length.
            if (physicalLockId.toLowerCase().lastIndexOf(incompleteLockIdHex) == (physicalLockId.length() - incompleteLockIdHex.length())) {
                matchingKeys.add(keyDetails);
            }
        }

        return matchingKeys;
    }
}
