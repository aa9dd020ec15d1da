/*
 * Wraps a tag id so it can travel between Android components inside an intent. The id bytes are
 * the only state. writeToParcel and CREATOR must read and write the same single byte array in the
 * same order, so an instance put under EXTRA_TK_TAG comes back with the same id.
 */
package net.dalsalix.mc.nfc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tag that reaches the app in an intent's EXTRA_TK_TAG extra instead of a platform Tag, e.g. when
 * the phone itself emulates a card. Its technologies (3 IsoDep, 6 Ndef, 1001 pending TLCP command)
 * come from the resolvers registered with NfcUtils.addTechnologyResolver.
 */
public class TkTag implements Parcelable {
    public static final String EXTRA_TK_TAG = "net.dalsalix.mc.nfc.extra.TK_TAG";

    private final byte[] id;

    public TkTag(byte[] id) {
        this.id = id;
    }

    public byte[] getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(id);
    }

    public static final Creator<TkTag> CREATOR = new Creator<TkTag>() {
        @Override
        public TkTag createFromParcel(Parcel source) {
            // Reads back exactly what writeToParcel wrote, so a null id comes back as null.
            return new TkTag(source.createByteArray());
        }

        @Override
        public TkTag[] newArray(int size) {
            return new TkTag[size];
        }
    };
}
