/*
 * Turns NFC intents and tags into IsoDepConnection and NdefConnection objects. It handles two
 * sources: a native Android Tag in EXTRA_TAG, wrapped directly around IsoDep or Ndef, and a TkTag,
 * whose technologies come from resolvers registered through addTechnologyResolver and asked in
 * order. Intent-based lookups check the native Tag first, so it wins when both extras are present,
 * and getTransportMode follows the same order.
 */
package net.dalsalix.mc.utils;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;

import com.zallevo.mobile.utils.Func2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.nfc.TkTag;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.nfc.IsoDepConnection;
import net.dalsalix.nfc.NdefConnection;
import net.dalsalix.nfc.TapkeyExtendedIso7816Client;
import net.dalsalix.nfc.Type4NdefTagClient;
import net.dalsalix.nfc.Utils;

public class NfcUtils {

    private static final String LOG_TAG = "NfcUtils";

    private static String CHARSET = "UTF-8";

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Shared by all TkTag lookups; a later resolver is asked only when earlier ones return null,
     * and with no resolvers every TkTag lookup yields null.
     */
    private static List<Func2<TkTag, Integer, Object, RuntimeException>> technologyResolvers = new ArrayList<>();

    public static void addTechnologyResolver(Func2<TkTag, Integer, Object, RuntimeException> resolver) {
        technologyResolvers.add(resolver);
    }

    /**
     * Returns null when the intent carries neither extra, or when the chosen source lacks IsoDep.
     */
    public static IsoDepConnection getIsoDepConnection(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            return getIsoDepConnection(tag);
        }

        TkTag tkTag = intent.getParcelableExtra(TkTag.EXTRA_TK_TAG);
        if (tkTag != null) {
            return getIsoDepConnection(tkTag);
        }

        return null;

    }

    public static IsoDepConnection getIsoDepConnection(Tag tag) {
        final IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null)
            return null;

        return getIsoDepConnection(isoDep, tag.getId());
    }

    /**
     * The wrapper tracks whether connect succeeded. A second connect without close throws
     * IllegalStateException, and close clears the flag so the connection can be opened again;
     * other calls go straight to isoDep.
     */
    public static IsoDepConnection getIsoDepConnection(IsoDep isoDep, byte[] uid) {
        return new IsoDepConnection() {
            private boolean connected = false;

            @Override
            public void close() throws IOException {
                connected = false;
                isoDep.close();
            }

            @Override
            public void connect() throws IOException {
                if (connected)
                    throw new IllegalStateException();

                // The flag is set only after connect returns, so a failed connect can be retried.
                isoDep.connect();
                connected = true;
            }

            @Override
            public String describe() {
                // Hex of the uid plus IsoDep's own string, for logs.
                return "isoDep(" + CodecUtils.toHex(uid) + ";" + isoDep + ")";
            }

            @Override
            public int getTimeout() {
                return isoDep.getTimeout();
            }

            @Override
            public void setTimeout(int value) {
                isoDep.setTimeout(value);
            }

            @Override
            public byte[] transceive(byte[] data) throws IOException {
                return isoDep.transceive(data);
            }
        };
    }

    public static IsoDepConnection getIsoDepConnection(TkTag tkTag) {
        // 3: IsoDep technology
        return (IsoDepConnection) NfcUtils.getTechnology(tkTag, 3);
    }

    public static NdefConnection getNdefConnection(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            return getNdefConnection(tag);
        }

        TkTag tkTag = intent.getParcelableExtra(TkTag.EXTRA_TK_TAG);
        if (tkTag != null) {
            return getNdefConnection(tkTag);
        }

        return null;
    }

    /**
     * Returns null when the tag has no Ndef. If the tag also supports IsoDep and Android cached an
     * NDEF message at discovery, returns a Type4NdefTagClient that talks over IsoDep and starts
     * from those cached bytes; otherwise it wraps the Ndef object.
     */
    public static NdefConnection getNdefConnection(Tag tag) {
        final Ndef ndef = Ndef.get(tag);
        if (ndef == null)
            return null;

        NdefMessage precachedNdefMessage = ndef.getCachedNdefMessage();

        IsoDepConnection isoDep = getIsoDepConnection(tag);
        if (isoDep != null && precachedNdefMessage != null) {
            TapkeyExtendedIso7816Client isoDepClient = new TapkeyExtendedIso7816Client(isoDep, true);
            byte[] precachedNdefBytes = precachedNdefMessage.toByteArray();
            return new Type4NdefTagClient(isoDepClient, precachedNdefBytes);
        } else {
            return getNdefConnection(ndef, tag.getId());
        }
    }

    public static NdefConnection getNdefConnection(Ndef ndef, byte[] uid) {
        return new NdefConnection() {
            @Override
            public void close() throws IOException {
                ndef.close();
            }

            @Override
            public void connect() throws IOException {
                ndef.connect();
            }

            @Override
            public String describe() {
                return "Ndef(" + CodecUtils.toHex(uid) + ";" + ndef + ")";
            }

            // Wraps any exception in RuntimeException because this method declares none; a tag
            // with no cached message gives null.
            @Override
            public byte[] getCachedNdefMessage() {
                NdefMessage message;
                try {
                    message = ndef.getCachedNdefMessage();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                if (message == null) {
                    return null;
                }
                return message.toByteArray();
            }

            @Override
            public int getMaxSize() {
                return ndef.getMaxSize();
            }

            @Override
            public byte[] getNdefMessage() throws IOException {
                NdefMessage message;
                try {
                    // FormatException from malformed content becomes IOException, so callers
                    // handle a single exception type; an empty tag gives null.
                    message = ndef.getNdefMessage();
                } catch (FormatException e) {
                    throw new IOException(e);
                }
                if (message == null) {
                    return null;
                }
                return message.toByteArray();
            }

            @Override
            public void writeNdefMessage(byte[] data) throws IOException {
                try {
                    // Building an NdefMessage from raw bytes throws FormatException when they
                    // don't parse, and that is reported as IOException.
                    ndef.writeNdefMessage(new NdefMessage(data));
                } catch (FormatException e) {
                    throw new IOException(e);
                }
            }
        };
    }

    /**
     * Never returns null. When no resolver supplies Ndef, it returns a substitute that reads as
     * empty and throws TagLostException on connect, read and write, so callers treat it as a lost
     * tag.
     */
    public static NdefConnection getNdefConnection(TkTag tkTag) {
        // 6: Ndef technology
        NdefConnection ndefConnection = (NdefConnection) NfcUtils.getTechnology(tkTag, 6);
        if (ndefConnection != null)
            return ndefConnection;

        return new NdefConnection() {
            @Override
            public void close() {
            }

            @Override
            public void connect() throws TagLostException {
                throw new TagLostException();
            }

            @Override
            public String describe() {
                return "[TkTag not found substitute]";
            }

            @Override
            public byte[] getCachedNdefMessage() {
                return null;
            }

            @Override
            public int getMaxSize() {
                return 0;
            }

            @Override
            public byte[] getNdefMessage() throws TagLostException {
                throw new TagLostException();
            }

            @Override
            public void writeNdefMessage(byte[] data) throws TagLostException {
                throw new TagLostException();
            }
        };
    }

    /**
     * Skips the IsoDep path of getNdefConnection(Tag) and always wraps Android's Ndef.
     */
    public static NdefConnection getNdefConnectionFromNativeNdef(Tag tag) {
        final Ndef ndef = Ndef.get(tag);
        if (ndef == null)
            return null;

        return getNdefConnection(ndef, tag.getId());
    }

    /**
     * Only TkTag sources can carry a pending command; a native Tag intent yields null.
     */
    public static PendingTlcpCommand getPendingTlcpCommand(Intent intent) {
        TkTag tkTag = intent.getParcelableExtra(TkTag.EXTRA_TK_TAG);
        if (tkTag == null)
            return null;

        // 1001: pending TLCP command technology
        return (PendingTlcpCommand) NfcUtils.getTechnology(tkTag, 1001);
    }

    @Deprecated
    public static String getReadableUid(byte[] buffer) {
        return Utils.getReadableUid(buffer);
    }

    /**
     * Only native Tag intents give an ID here; TkTag intents give null.
     */
    public static byte[] getTagId(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return null;
        }

        return tag.getId();
    }

    /**
     * Returns the first non-null result; the caller casts it to the type that matches the code.
     */
    private static Object getTechnology(TkTag tkTag, int technology) {
        for (Func2<TkTag, Integer, Object, RuntimeException> resolver : technologyResolvers) {
            Object ret = resolver.invoke(tkTag, technology);
            if (ret != null)
                return ret;
        }

        return null;
    }

    /**
     * A native Tag means reader/writer mode and a TkTag means host card emulation; returns null
     * when neither is present.
     */
    public static TransportChannel getTransportMode(Intent intent) {
        if (intent == null) {
            return null;
        }

        if (intent.getParcelableExtra(NfcAdapter.EXTRA_TAG) instanceof Tag ) {
            return TransportChannel.NFC_RW;
        }

        if (intent.getParcelableExtra(TkTag.EXTRA_TK_TAG) instanceof TkTag ) {
            return TransportChannel.NFC_HCE;
        }

        return null;
    }

    /**
     * True for a native Tag with Ndef and for any TkTag intent, because the TkTag path always
     * returns at least the substitute.
     */
    public static boolean isNfcIntent(Intent intent) {
        return NfcUtils.getNdefConnection(intent) != null;
    }
}
