package net.dalsalix.mc.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;

import java.io.IOException;
import java.util.List;

import net.dalsalix.mc.model.NdefEvent;
import net.dalsalix.mc.nfc.NfcLogger;
import net.dalsalix.nfc.NdefConnection;
import net.dalsalix.nfc.Type4NdefTagClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.nfc.ShadowIsoDepTag;
import standin.nfc.Type4Tag;

@RunWith(RobolectricTestRunner.class)
public class NfcUtilsTest {

    @Test
    public void type4TagsNdefMessageIsReadAndWritten() throws Exception {
        NdefMessage stored = new NdefMessage(NdefRecord.createUri("https://lock.example/1"));
        Type4Tag tag = new Type4Tag(stored.toByteArray(), 128, 16, 8);
        Tag platformTag = ShadowIsoDepTag.present(new byte[] { 4, 9 }, tag, stored);

        NdefConnection type4 = NfcUtils.getNdefConnection(platformTag);
        assertTrue(type4 instanceof Type4NdefTagClient);
        NdefConnection ndef = NfcLogger.applyLogging(type4);
        ndef.connect();
        assertArrayEquals(stored.toByteArray(), ndef.getCachedNdefMessage());
        assertArrayEquals(stored.toByteArray(), ndef.getNdefMessage());

        byte[] written = new NdefMessage(NdefRecord.createTextRecord("en", "opened at 12:00 by the lock")).toByteArray();
        ndef.writeNdefMessage(written);
        assertArrayEquals(written, tag.getNdefMessage());
        assertArrayEquals(written, ndef.getNdefMessage());

        try {
            ndef.writeNdefMessage(new byte[ndef.getMaxSize() + 1]);
            fail();
        } catch (IOException expected) {
        }
        assertArrayEquals(written, tag.getNdefMessage());

        List<NdefEvent> events = NfcLogger.getLogEvents();
        NdefEvent failed = events.get(events.size() - 1);
        assertEquals("write", failed.getOperation());
        assertFalse(failed.isSuccess());
        assertEquals("get", events.get(events.size() - 2).getOperation());
        assertArrayEquals(written, events.get(events.size() - 2).getNdefMessage());
    }
}
