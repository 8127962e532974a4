// Stand-in for DataFixerUpper's DynamicOps (com.mojang.serialization): how codecs read and write one data format
// (NBT, JSON). Written from the project's calls; numbers, strings, booleans, lists and string-keyed maps.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {

    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createBoolean(boolean value);

    T createList(List<T> values);

    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        // Tests intValue where DataFixerUpper tests byteValue, so 256 reads true here but false
        // there.
        return getNumberValue(input).map(n -> n.intValue() != 0);
    }

    DataResult<List<T>> getList(T input);

    DataResult<Map<String, T>> getMap(T input);

    default DataResult<Stream<T>> getStream(T input) {
        return getList(input).map(List::stream);
    }

    /** Adds the entries of {@code fields} to {@code prefix} (an empty value or a map). */
    default DataResult<T> mergeToMap(T prefix, Map<String, T> fields) {
        if (prefix == null || prefix.equals(empty())) {
            return DataResult.success(createMap(fields));
        }
        return getMap(prefix).map(existing -> {
            Map<String, T> merged = new LinkedHashMap<>(existing);
            merged.putAll(fields);
            return createMap(merged);
        });
    }

    /** Re-expresses {@code input} in another format. */
    default <U> U convertTo(DynamicOps<U> out, T input) {
        DataResult<Map<String, T>> map = getMap(input);
        if (map.isSuccess()) {
            Map<String, U> converted = new LinkedHashMap<>();
            map.getOrThrow().forEach((key, value) -> converted.put(key, convertTo(out, value)));
            return out.createMap(converted);
        }
        DataResult<List<T>> list = getList(input);
        if (list.isSuccess()) {
            return out.createList(list.getOrThrow().stream().map(value -> convertTo(out, value)).toList());
        }
        DataResult<String> string = getStringValue(input);
        if (string.isSuccess()) {
            return out.createString(string.getOrThrow());
        }
        DataResult<Number> number = getNumberValue(input);
        return number.isSuccess() ? out.createNumeric(number.getOrThrow()) : out.empty();
    }
}
