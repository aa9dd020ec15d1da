/*
 * Lets Gson read a polymorphic base type by inspecting a discriminator in the JSON object and then
 * delegating to the adapter registered for that value. Each subtype is registered with add, and
 * its Gson adapter is looked up lazily when a read happens. Only reading is supported.
 */
package net.dalsalix.mc.rest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.zallevo.mobile.utils.Func1;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Type adapter factory that uses a discriminator in the JSON representation, based on which a derived type is
 * identified.
 */
public class GsonDiscriminatorTypeAdapterFactory implements TypeAdapterFactory {

    /**
     * Matched by exact type equality, so the factory does not apply to subclasses or to generic
     * wrappers such as lists of the base type.
     */
    private final Class<?> baseType;

    /**
     * Registrations use the discriminator value as the key, so adding the same value again
     * replaces the earlier subtype.
     */
    private final Map<String, Func1<Gson, TypeAdapter<?>, RuntimeException>> subtypeAdaptersByDiscriminatorValue = new HashMap<>();

    private final Func1<JsonObject, String, RuntimeException> discriminatorGetter;

    public GsonDiscriminatorTypeAdapterFactory(Class<?> baseType, Func1<JsonObject, String, RuntimeException> discriminatorGetter) {
        this.baseType = baseType;
        this.discriminatorGetter = discriminatorGetter;
    }

    public GsonDiscriminatorTypeAdapterFactory(Class<?> baseType, String discriminatorPropertyName) {
        // Reads the named property as a string. For example, with "type" the object {"type":"x"}
        // yields "x".
        this(baseType, json -> json.get(discriminatorPropertyName).getAsString());
    }

    /**
     * Returns this so that registrations can be chained.
     */
    public GsonDiscriminatorTypeAdapterFactory add(String discriminatorValue, TypeToken<?> type) {
        subtypeAdaptersByDiscriminatorValue.put(discriminatorValue, (gson) -> gson.getAdapter(type));
        return this;
    }

    public GsonDiscriminatorTypeAdapterFactory add(String discriminatorValue, Class<?> type) {
        subtypeAdaptersByDiscriminatorValue.put(discriminatorValue, (gson) -> gson.getAdapter(type));
        return this;
    }

    @Override
    public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
        if (!type.getType().equals(baseType)) {
            return null;
        }

        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) {
                // Serialization through this adapter always throws.
                throw new UnsupportedOperationException();
            }

            @Override
            public T read(JsonReader in) throws IOException {
                // The whole object is read into a tree first, so the discriminator can be
                // inspected before a subtype adapter is chosen. A JSON value that is not an object
                // throws here.
                JsonObject jsonObject = gson.getAdapter(JsonElement.class).read(in).getAsJsonObject();

                String discriminatorValue = discriminatorGetter.invoke(jsonObject);
                // A missing discriminator value, an unregistered value and a missing adapter all
                // yield null instead of an error.
                if (discriminatorValue == null) {
                    return null;
                }

                Func1<Gson, TypeAdapter<?>, RuntimeException> subtypeAdapterFactory
                        = subtypeAdaptersByDiscriminatorValue.get(discriminatorValue);
                if (subtypeAdapterFactory == null) {
                    return null;
                }

                TypeAdapter<?> subtypeAdapter = subtypeAdapterFactory.invoke(gson);
                if (subtypeAdapter == null) {
                    return null;
                }

                // The already-parsed tree is handed to the subtype adapter, so the input is read
                // only once. The cast to T is unchecked.
                return (T) subtypeAdapter.fromJsonTree(jsonObject);
            }
        };
    }
}
