package com.zallevo.mobile.ble;

import com.zallevo.mobile.model.BleLock;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.Map;

/**
 * Interfaces to the ble locks and their proximities.
 */
public interface BleLockScanner {

	/**
	 * Observable to get called each time a lock's sightings are updated.
	 *
	 * @return An observable of a map of lock Ids mapped to their BleLock object.
	 */
	Observable<Map<String, BleLock>> getLocksChangedObservable();

	/**
	 * Gets a BleLock by its Lock ID.
	 *
	 * @param lockId Lock ID.
	 * @return The BleLock.
	 */
	BleLock getLock(String lockId);

	/**
	 * Gets a BleLock by its Lock ID.
	 *
	 * @param lockId Lock ID.
	 * @return The BleLock.
	 */
	BleLock getLock(byte[] lockId);

	/**
	 * Indicates whether the specified lock is nearby the user's device.
	 *
	 * @param lockId Lock ID.
	 * @return True if the lock is nearby.
	 */
	boolean isLockNearby(String lockId);

	/**
	 * Indicates whether the specified lock is nearby the user's device.
	 *
	 * @param lockId Lock ID.
	 * @return True if the lock is nearby.
	 */
	boolean isLockNearby(byte[] lockId);

	/**
	 * Indicates whether the specified lock is present
	 * @param lockId                    Lock ID.
	 * @param maxSightingTimeInSeconds  Timespan in seconds to check if a tag is present.
	 * @return  True if the lock is present.
	 */
	boolean isLockNearby(String lockId, int maxSightingTimeInSeconds);

	/**
	 * Indicates whether the specified lock is present
	 * @param lockId                    Lock ID.
	 * @param maxSightingTimeInSeconds  Timespan in seconds to check if a tag is present.
	 * @return  True if the lock is present.
	 */
	boolean isLockNearby(byte[] lockId, int maxSightingTimeInSeconds);

	/**
	 * Gets all currently nearby locks.
	 * @return a map of lock IDs mapped to their BleLocks.
	 */
	Map<String, BleLock> getLocks();

	/**
	 * Start scanning for Ble locks in foreground
	 * @return Returns an {@link ObserverRegistration} object. Closing the registration
	 *         stops the scanning and releases all acquired resources.
	 */
	ObserverRegistration startForegroundScan();
}
