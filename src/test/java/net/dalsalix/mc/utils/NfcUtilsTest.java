package net.dalsalix.mc.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;

import com.zallevo.mobile.concurrent.CancellationTokens;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.dalsalix.mc.model.NdefEvent;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.nfc.NfcLogger;
import net.dalsalix.nfc.IsoDepConnection;
import net.dalsalix.nfc.NdefConnection;
import net.dalsalix.nfc.Type4NdefTagClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.nfc.ShadowIsoDepTag;
import standin.nfc.Type4Tag;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class NfcUtilsTest {

    @Test
    public void type4TagsNdefMessageIsReadAndWritten() throws Exception {
        NdefMessage stored = new NdefMessage(NdefRecord.createUri("https://lock.example/1"));
        Type4Tag tag = new Type4Tag(stored.toByteArray(), 128, 16, 8);
        Tag platformTag = ShadowIsoDepTag.present(new byte[] { 4, 9 }, tag, stored);

        NdefConnection type4 = NfcUtils.getNdefConnection(platformTag);
        // A tag presented with IsoDep must be served by the Type 4 NDEF client, and the logging
        // wrapper goes on top of it.
        assertTrue(type4 instanceof Type4NdefTagClient);
        NdefConnection ndef = NfcLogger.applyLogging(type4);
        ndef.connect();
        // Right after connect, both the cached message and a fresh read must equal what the tag
        // stored.
        assertArrayEquals(stored.toByteArray(), ndef.getCachedNdefMessage());
        assertArrayEquals(stored.toByteArray(), ndef.getNdefMessage());

        byte[] written = new NdefMessage(NdefRecord.createTextRecord("en", "opened at 12:00 by the lock")).toByteArray();
        ndef.writeNdefMessage(written);
        assertArrayEquals(written, tag.getNdefMessage());
        assertArrayEquals(written, ndef.getNdefMessage());

        try {
            // One byte over the maximum must be refused with IOException and leave the tag's
            // message unchanged.
            ndef.writeNdefMessage(new byte[ndef.getMaxSize() + 1]);
            fail();
        } catch (IOException expected) {
        }
        assertArrayEquals(written, tag.getNdefMessage());

        List<NdefEvent> events = NfcLogger.getLogEvents();
        // The newest event must be the refused write, marked unsuccessful, and the one before it
        // the successful read that returned the written message.
        NdefEvent failed = events.get(events.size() - 1);
        assertEquals("write", failed.getOperation());
        assertFalse(failed.isSuccess());
        assertEquals("get", events.get(events.size() - 2).getOperation());
        assertArrayEquals(written, events.get(events.size() - 2).getNdefMessage());
    }

    @Test
    public void aFailedTransceiveLeavesTheSplitConnectionUsable() {
        Type4Tag tag = new Type4Tag(new byte[0], 16, 16, 16);
        // The connection is wrapped as async, split into client-server form, and wrapped back, so
        // transmit and receive become separate calls.
        AsyncDataConnection split = ConnectionUtils.asAsyncDataConnection(ConnectionUtils.asAsyncClientServerDataConnection(
                ConnectionUtils.asAsyncDataConnection(NfcUtils.getIsoDepConnection(ShadowIsoDepTag.present(new byte[] { 4, 7 }, tag, null)))));
        byte[] select = { 0, (byte) 0xA4, 4, 0, 7, (byte) 0xD2, 0x76, 0, 0, (byte) 0x85, 1, 1, 0 };
        Await.result(split.connectAsync(CancellationTokens.None));

        // With 0 the tag leaves on the very next exchange, so this transmit fails; resetting to -1
        // lets the repeat succeed.
        tag.leaveFieldAfter(0);
        Await.failure(split.transmitAsync(select, CancellationTokens.None));
        tag.leaveFieldAfter(-1);
        Await.result(split.transmitAsync(select, CancellationTokens.None));

        // The receive must return the reply to the successful transmit.
        assertArrayEquals(new byte[] { (byte) 0x90, 0 }, Await.result(split.receiveAsync(CancellationTokens.None)));
    }

    @Test
    public void logIsCopiedWhileAnotherConnectionLogs() throws Exception {
        IsoDepConnection logged = NfcLogger.applyLogging(new Type4Tag(new byte[0], 16, 16, 16));
        AtomicBoolean done = new AtomicBoolean();
        // The background thread transceives without pause, so the log keeps growing while the main
        // thread copies it.
        Thread connection = new Thread(() -> {
            while (!done.get()) {
                try {
                    logged.transceive(new byte[] { 0, (byte) 0xB0, 0, 0, 2 });
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        });
        connection.start();
        try {
            // For one second, every copy of the log must be free of null entries, even though
            // appends keep running.
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
                assertFalse(NfcLogger.getLogEvents().contains(null));
            }
        } finally {
            done.set(true);
            // The join makes sure the thread has stopped before the test returns.
            connection.join();
        }
    }
}
