/*
 * Provides two shared Gson configurations that differ only in how byte arrays are encoded: Base64
 * by default, or hex on request. Both also encode dates as RFC strings and resolve relay request
 * frames by their "type" field. The static fromJson and toJson helpers always use the Base64
 * instance.
 */
package net.dalsalix.mc.rest;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

import net.dalsalix.mc.model.relay.WebSocketDataRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketResultFrame;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.utils.TkDateTimeUtils;

public class GsonUtils {

    /**
     * Byte arrays become hex or Base64 strings, including subtypes via the hierarchy adapter.
     * Dates use the RFC format of TkDateTimeUtils. A relay request frame is read as the subclass
     * that its "type" names.
     */
    private static Gson createGson(boolean useHexEncoding) {
        // Exactly one of the two encodings is chosen per instance, so hex and Base64 never mix
        // within one Gson.
        Object byteArrayAdapter = useHexEncoding ? new ByteArrayToHexTypeAdapter() : new ByteArrayToBase64TypeAdapter();

        return
                new GsonBuilder()
                        .registerTypeHierarchyAdapter(byte[].class, byteArrayAdapter)
                        .registerTypeAdapter(Date.class, new DateTypeAdapter())
                        .registerTypeAdapterFactory(new GsonDiscriminatorTypeAdapterFactory(WebSocketRequestFrame.class, "type")
                                .add(WebSocketRequestFrame.TYPE_DATA_REQUEST, WebSocketDataRequestFrame.class)
                                .add(WebSocketRequestFrame.TYPE_RESULT, WebSocketResultFrame.class))
                        .create();
    }

    /**
     * Uses the Base64 instance, so byte arrays in the input must be Base64, not hex.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        Gson gson = getInstance();
        return gson.fromJson(json, type);
    }

    public static <T> T fromJson(String json, Type type) {
        Gson gson = getInstance();
        return gson.fromJson(json, type);
    }

    /**
     * Both instances are built once when the class loads and are then shared. Gson instances can
     * be used from several threads.
     */
    private static final Gson INSTANCE_B64 = createGson(false);
    private static final Gson INSTANCE_HEX = createGson(true);

    /**
     * Defaults to the Base64 instance.
     */
    public static Gson getInstance() {
        return getInstance(false);
    }

    public static Gson getInstance(boolean useHexEncoding) {
        return useHexEncoding ? INSTANCE_HEX : INSTANCE_B64;
    }

    /**
     * Uses the Base64 instance. Null fields are omitted, because the builder does not enable null
     * serialization.
     */
    public static String toJson(Object object) {
        Gson gson = getInstance();
        return gson.toJson(object);
    }

    private static class DateTypeAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // A null element or null string yields a null date rather than an exception.
            if (json == null) {
                return null;
            }

            String jsonAsString = json.getAsString();
            if (jsonAsString == null) {
                return null;
            }

            return TkDateTimeUtils.parseRfcDate(jsonAsString);
        }

        @Override
        public JsonElement serialize(Date value, Type type, JsonSerializationContext context) {
            if (value == null) {
                // A null date is returned as null rather than as a date string.
                return null;
            }

            return new JsonPrimitive(TkDateTimeUtils.toRfcDate(value));
        }
    }

    private static class ByteArrayToHexTypeAdapter implements JsonDeserializer<byte[]>, JsonSerializer<byte[]> {
        @Override
        public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            String valueStr = json.getAsString();
            // Whitespace is removed before parsing, so "0A 1B\n2C" is read as "0A1B2C", giving
            // three bytes.
            valueStr = valueStr.replaceAll("\\s", "");
            return CodecUtils.parseFromHex(valueStr);
        }

        @Override
        public JsonElement serialize(byte[] value, Type type, JsonSerializationContext context) {
            return new JsonPrimitive(CodecUtils.toHex(value));
        }
    }

    private static class ByteArrayToBase64TypeAdapter implements JsonDeserializer<byte[]>, JsonSerializer<byte[]> {
        public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // NO_WRAP keeps the encoded string on a single line, with no line breaks inserted.
            return Base64.decode(json.getAsString(), Base64.NO_WRAP);
        }

        public JsonElement serialize(byte[] value, Type type, JsonSerializationContext context) {
            return new JsonPrimitive(Base64.encodeToString(value, Base64.NO_WRAP));
        }
    }
}
