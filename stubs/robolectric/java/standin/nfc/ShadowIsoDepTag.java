package standin.nfc;

import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dalsalix.nfc.IsoDepConnection;
import net.dalsalix.nfc.Utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * Stand-in for the NFC controller under Robolectric: present(...) makes a platform Tag for a
 * stand-in tag, and IsoDep.transceive on that Tag is answered by the stand-in.
 */
@Implements(IsoDep.class)
public class ShadowIsoDepTag extends ShadowIsoDep {
    private static final Map<String, IsoDepConnection> TAGS = new ConcurrentHashMap<>();

    private Tag tag;

    /**
     * A Tag with IsoDep and, when cachedNdef isn't null, Ndef with that message read on discovery.
     */
    public static Tag present(byte[] id, IsoDepConnection standIn, NdefMessage cachedNdef) {
        TAGS.put(Utils.bytesToHexString(id), standIn);
        Bundle ndefExtras = new Bundle();
        ndefExtras.putParcelable(Ndef.EXTRA_NDEF_MSG, cachedNdef);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_4);
        return cachedNdef == null
                ? Tag.createMockTag(id, new int[] { TagTechnology.ISO_DEP }, new Bundle[] { new Bundle() }, 1)
                : Tag.createMockTag(id, new int[] { TagTechnology.ISO_DEP, TagTechnology.NDEF },
                        new Bundle[] { new Bundle(), ndefExtras }, 1);
    }

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        this.tag = tag;
    }

    /**
     * Nothing checks for connect() here, and the connection's own connect() is never called,
     * whereas Android's IsoDep.transceive throws IllegalStateException unless connect() came
     * first.
     */
    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        return TAGS.get(Utils.bytesToHexString(tag.getId())).transceive(data);
    }
}
