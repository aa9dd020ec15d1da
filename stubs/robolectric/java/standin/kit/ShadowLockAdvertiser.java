package standin.kit;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.util.ArrayList;

/**
 * Stand-in shadow of BluetoothLeAdvertiser: the phone's adverts reach the stand-in locks in range.
 */
@Implements(BluetoothLeAdvertiser.class)
public class ShadowLockAdvertiser extends ShadowBluetoothLeAdvertiser {

    @Override
    @Implementation
    protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
        super.startAdvertising(settings, data, callback);
        // Each in-range lock hears the advert once, during this call, whereas real adverts repeat
        // over the radio.
        for (StandInLock lock : new ArrayList<>(StandInLock.IN_RANGE.values())) {
            lock.hear(data);
        }
    }
}
