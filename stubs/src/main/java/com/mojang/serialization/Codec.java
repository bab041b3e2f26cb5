// Stand-in for DataFixerUpper's com.mojang.serialization.Codec: decodes a value from (and encodes it
// to) a DynamicOps format, with the primitive codecs and combinators the callers use.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Only parse, encodeStart, the field and list helpers and six primitive codecs; DataFixerUpper's
 * Codec also offers xmap, dispatch, comapFlatMap and more, and codecs such as BYTE and SHORT.
 */
public interface Codec<A> {
    Codec<String> STRING = primitive("string", DynamicOps::getStringValue, DynamicOps::createString);
    Codec<Boolean> BOOL = primitive("bool", DynamicOps::getBooleanValue, DynamicOps::createBoolean);
    Codec<Integer> INT = numeric(Number::intValue);
    Codec<Long> LONG = numeric(Number::longValue);
    Codec<Float> FLOAT = numeric(Number::floatValue);
    Codec<Double> DOUBLE = numeric(Number::doubleValue);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(name, this);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(name, this).xmap(
                value -> value.orElse(defaultValue),
                value -> value.equals(defaultValue) ? Optional.empty() : Optional.of(value));
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> values = new ArrayList<>();
                    for (T item : (Iterable<T>) stream::iterator) {
                        DataResult<A> decoded = element.parse(ops, item);
                        if (decoded.isError()) {
                            return DataResult.error(() -> decoded.error().orElseThrow().message());
                        }
                        values.add(decoded.getOrThrow());
                    }
                    return DataResult.success(List.copyOf(values));
                });
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> value) {
                List<T> encoded = new ArrayList<>();
                for (A item : value) {
                    DataResult<T> result = element.encodeStart(ops, item);
                    if (result.isError()) {
                        return result;
                    }
                    encoded.add(result.getOrThrow());
                }
                return DataResult.success(ops.createList(encoded.stream()));
            }
        };
    }

    private static <V> Codec<V> primitive(String name, Reader<V> reader, Writer<V> writer) {
        return new Codec<>() {
            @Override
            public <T> DataResult<V> parse(DynamicOps<T> ops, T input) {
                return reader.read(ops, input);
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, V value) {
                return DataResult.success(writer.write(ops, value));
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    private static <V extends Number> Codec<V> numeric(Function<Number, V> convert) {
        return new Codec<>() {
            @Override
            public <T> DataResult<V> parse(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(convert);
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, V value) {
                return DataResult.success(ops.createNumeric(value));
            }
        };
    }

    /** Reads a primitive through the ops (a generic method, so not a plain lambda type). */
    interface Reader<V> {
        <T> DataResult<V> read(DynamicOps<T> ops, T input);
    }

    /** Writes a primitive through the ops. */
    interface Writer<V> {
        <T> T write(DynamicOps<T> ops, V value);
    }
}
