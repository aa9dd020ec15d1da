/*
 * Robolectric unit tests for several utilities: an observer subject whose observers may unregister
 * during a notification, an expiring map with entries that can be pinned, the server clock,
 * conversions between two date formats, and little-endian byte conversions. The expiring-map test
 * waits through Await, which advances the main Looper in step with real time, so timed expiry on
 * the Looper can happen during the waits.
 */
package net.dalsalix.mc.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.util.BitConverter;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void observersMayUnregisterWhileNotified() {
        ObserverSubject<String> subject = new ObserverSubject<>();
        List<String> seen = new ArrayList<>();
        Holder<ObserverRegistration> first = new Holder<>();
        // Holder lets the lambda reach the registration that addObserver returns only after the
        // lambda exists. The first observer closes its own registration inside its callback, so it
        // sees only "a", while the second observer must still get "a" in that same round, giving
        // 1a, 2a, 2b.
        first.value = subject.getObservable().addObserver(v -> {
            seen.add("1" + v);
            first.value.close();
        });
        subject.getObservable().addObserver(v -> seen.add("2" + v));

        subject.invoke("a");
        subject.invoke("b");
        assertEquals(List.of("1a", "2a", "2b"), seen);
    }

    @Test
    public void expiringMapDropsOldEntriesUnlessFixed() {
        // Each wait of 100 below is more than twice the 40 given here, so by the asserts an entry
        // that is not fixed must have expired.
        ExpiringMap<String, Integer> map = new ExpiringMap<>(40);
        List<Map<String, Integer>> changes = new ArrayList<>();
        map.getObservable().addObserver(changes::add);

        map.put("old", 1);
        map.put("fixed", 2);
        map.fixItem("fixed");
        Await.result(Async.delayAsync(100));

        assertNull(map.get("old"));
        assertEquals(Map.of("fixed", 2), map.asMap());
        // The last change the observer received must already lack "old", so expiry itself notifies
        // observers.
        assertEquals(Map.of("fixed", 2), changes.get(changes.size() - 1));

        // Once unfixed, the entry ages like any other and is gone after the next wait.
        map.unfixItem("fixed");
        Await.result(Async.delayAsync(100));
        assertTrue(map.asMap().isEmpty());
    }

    @Test
    public void serverClockTakesTheServersTime() {
        ServerClock clock = new ServerClock();
        ServerClockTime unknown = clock.getTime();
        assertNull(unknown.getServerTime());

        // The server time is set one hour (3,600,000 ms) ahead, so getBestTime must return that
        // very object rather than the local time, and the 1000 ms delta covers time passing
        // between the set and the check.
        clock.setServerTime(new Date(System.currentTimeMillis() + 3_600_000));
        ServerClockTime time = clock.getTime();
        assertSame(time.getServerTime(), time.getBestTime());
        assertEquals(3_600_000, time.getBestTime().getTime() - System.currentTimeMillis(), 1000);

        // Setting null clears the server time again.
        clock.setServerTime(null);
        assertNull(clock.getTime().getServerTime());
    }

    @Test
    public void dateFormatsReadEachOther() {
        // 1,700,000,123,456 ms after the epoch is 2023-11-14 22:15:23.456 UTC. The asserts below
        // expect toRfcDate to write the offset as +00:00 and parseRfcDate to accept the Z form as
        // well.
        Date date = new Date(1_700_000_123_456L);
        assertEquals(date, TkDateTimeUtils.parseRfcDate(ISODateTimeFormatParser.fromDate(date)));
        assertEquals(date, ISODateTimeFormatParser.toDate(TkDateTimeUtils.toRfcDate(date)));
        assertEquals("2023-11-14T22:15:23.456+00:00", TkDateTimeUtils.toRfcDate(date));
        assertEquals(date, TkDateTimeUtils.parseRfcDate("2023-11-14T22:15:23.456Z"));
        assertThrows(NumberFormatException.class, () -> TkDateTimeUtils.parseRfcDate("14.11.2023"));
    }

    @Test
    public void bitConverterIsLittleEndianAndChecksRange() {
        // 0x1234 comes out low byte first, as 0x34 then 0x12.
        assertArrayEquals(new byte[]{0x34, 0x12}, BitConverter.GetUInt16Bytes(0x1234));
        assertEquals(0xFEDCBA987654L, BitConverter.ToUInt48(BitConverter.GetUInt48Bytes(0xFEDCBA987654L)));
        // Four 0xFF bytes read back as 4,294,967,295, unsigned and held in a long, not as -1.
        assertEquals(0xFFFFFFFFL, BitConverter.ToUInt32(new byte[]{-1, -1, -1, -1}));
        // 0x10000 needs 17 bits, so it is out of range for 16 bits, and a 3-byte array is the
        // wrong length for ToUInt16.
        assertThrows(RuntimeException.class, () -> BitConverter.GetUInt16Bytes(0x10000));
        assertThrows(IllegalArgumentException.class, () -> BitConverter.ToUInt16(new byte[3]));
    }
}
