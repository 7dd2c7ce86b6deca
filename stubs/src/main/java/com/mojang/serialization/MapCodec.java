// Stand-in for Mojang's com.mojang.serialization.MapCodec (not Mojang's code): turns a value into the fields of a JSON-like object (a Map) and back.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public abstract class MapCodec<A> {
    /** The value read from the object's fields. */
    public abstract A decode(Map<String, ?> fields);

    /** The value's fields (a new mutable map). */
    public abstract Map<String, Object> encode(A value);

    /** A codec for a value with no fields: encodes to nothing and always decodes to the value. */
    public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override public A decode(Map<String, ?> fields) { return value.get(); }

            @Override public Map<String, Object> encode(A v) { return new LinkedHashMap<>(); }

            @Override public String toString() { return "UnitCodec[" + value.get() + "]"; }
        };
    }
}
