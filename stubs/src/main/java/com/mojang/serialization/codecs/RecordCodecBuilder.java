// Stand-in for DataFixerUpper's RecordCodecBuilder (com.mojang.serialization.codecs): builds a map codec for a
// record from its fields, in the arities the project uses (1-5, 12, 15). Written from the project's calls.
package com.mojang.serialization.codecs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

/** One field of a record: its map codec and how to read it off the record. */
public final class RecordCodecBuilder<O, F> {

    private final MapCodec<F> codec;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> codec, Function<O, F> getter) {
        this.codec = codec;
        this.getter = getter;
    }

    public static <O> Codec<O> create(Function<Instance<O>, Built<O>> builder) {
        return builder.apply(new Instance<>()).codec();
    }

    /** A record's fields and its constructor. */
    public static final class Built<O> {
        private final List<RecordCodecBuilder<O, ?>> fields;
        private final Function<Object[], O> constructor;

        Built(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> constructor) {
            this.fields = fields;
            this.constructor = constructor;
        }

        MapCodec<O> mapCodec() {
            return new MapCodec<>() {
                @Override
                public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        DataResult<?> read = fields.get(i).codec.decode(ops, input);
                        // This stub stops at the first field that fails and reports only that
                        // field's error. DataFixerUpper's record codecs decode every field and
                        // join all the failure messages with "; ".
                        if (read.isError()) {
                            return DataResult.error(read.error().get().messageSupplier());
                        }
                        values[i] = read.getOrThrow();
                    }
                    return DataResult.success(constructor.apply(values));
                }

                @Override
                public <T> DataResult<Void> encode(O input, DynamicOps<T> ops, Map<String, T> out) {
                    for (RecordCodecBuilder<O, ?> field : fields) {
                        DataResult<Void> written = field.write(input, ops, out);
                        if (written.isError()) {
                            return written;
                        }
                    }
                    return DataResult.success(null);
                }
            };
        }

        Codec<O> codec() {
            return mapCodec().codec();
        }
    }

    private <T> DataResult<Void> write(O input, DynamicOps<T> ops, Map<String, T> out) {
        return codec.encode(getter.apply(input), ops, out);
    }

    @SuppressWarnings("unchecked")
    private static <V> V cast(Object value) {
        return (V) value;
    }

    /** Collects the fields of one record. */
    public static final class Instance<O> {
        public <F1> Group1<O, F1> group(RecordCodecBuilder<O, F1> f1) {
            return new Group1<>(List.of(f1));
        }

        public <F1, F2> Group2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new Group2<>(List.of(f1, f2));
        }

        public <F1, F2, F3> Group3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3) {
            return new Group3<>(List.of(f1, f2, f3));
        }

        public <F1, F2, F3, F4> Group4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
            return new Group4<>(List.of(f1, f2, f3, f4));
        }

        public <F1, F2, F3, F4, F5> Group5<O, F1, F2, F3, F4, F5> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) {
            return new Group5<>(List.of(f1, f2, f3, f4, f5));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12> Group12<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9, RecordCodecBuilder<O, F10> f10, RecordCodecBuilder<O, F11> f11, RecordCodecBuilder<O, F12> f12) {
            return new Group12<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15> Group15<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9, RecordCodecBuilder<O, F10> f10, RecordCodecBuilder<O, F11> f11, RecordCodecBuilder<O, F12> f12, RecordCodecBuilder<O, F13> f13, RecordCodecBuilder<O, F14> f14, RecordCodecBuilder<O, F15> f15) {
            return new Group15<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15));
        }
    }

    public static final class Group1<O, F1> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        Group1(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = new ArrayList<>(fields);
        }

        public Built<O> apply(Instance<O> instance, Function<F1, O> f) {
            return new Built<>(fields, v -> f.apply(cast(v[0])));
        }
    }

    public static final class Group2<O, F1, F2> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        Group2(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = new ArrayList<>(fields);
        }

        public Built<O> apply(Instance<O> instance, BiFunction<F1, F2, O> f) {
            return new Built<>(fields, v -> f.apply(cast(v[0]), cast(v[1])));
        }
    }

    public static final class Group3<O, F1, F2, F3> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        Group3(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = new ArrayList<>(fields);
        }

        public Built<O> apply(Instance<O> instance, Function3<F1, F2, F3, O> f) {
            return new Built<>(fields, v -> f.apply(cast(v[0]), cast(v[1]), cast(v[2])));
        }
    }

    public static final class Group4<O, F1, F2, F3, F4> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        Group4(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = new ArrayList<>(fields);
        }

        public Built<O> apply(Instance<O> instance, Function4<F1, F2, F3, F4, O> f) {
            return new Built<>(fields, v -> f.apply(cast(v[0]), cast(v[1]), cast(v[2]), cast(v[3])));
        }
    }

    public static final class Group5<O, F1, F2, F3, F4, F5> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        Group5(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = new ArrayList<>(fields);
        }

        public Built<O> apply(Instance<O> instance, Function5<F1, F2, F3, F4, F5, O> f) {
            return new Built<>(fields, v -> f.apply(cast(v[0]), cast(v[1]), cast(v[2]), cast(v[3]), cast(v[4])));
        }
    }

    public static final class Group12<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        Group12(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = new ArrayList<>(fields);
        }

        public Built<O> apply(Instance<O> instance, Function12<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, O> f) {
            return new Built<>(fields, v -> f.apply(cast(v[0]), cast(v[1]), cast(v[2]), cast(v[3]), cast(v[4]), cast(v[5]), cast(v[6]), cast(v[7]), cast(v[8]), cast(v[9]), cast(v[10]), cast(v[11])));
        }
    }

    public static final class Group15<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        Group15(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = new ArrayList<>(fields);
        }

        public Built<O> apply(Instance<O> instance, Function15<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, O> f) {
            return new Built<>(fields, v -> f.apply(cast(v[0]), cast(v[1]), cast(v[2]), cast(v[3]), cast(v[4]), cast(v[5]), cast(v[6]), cast(v[7]), cast(v[8]), cast(v[9]), cast(v[10]), cast(v[11]), cast(v[12]), cast(v[13]), cast(v[14])));
        }
    }

    @FunctionalInterface
    public interface Function3<F1, F2, F3, R> {
        R apply(F1 f1, F2 f2, F3 f3);
    }

    @FunctionalInterface
    public interface Function4<F1, F2, F3, F4, R> {
        R apply(F1 f1, F2 f2, F3 f3, F4 f4);
    }

    @FunctionalInterface
    public interface Function5<F1, F2, F3, F4, F5, R> {
        R apply(F1 f1, F2 f2, F3 f3, F4 f4, F5 f5);
    }

    @FunctionalInterface
    public interface Function12<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, R> {
        R apply(F1 f1, F2 f2, F3 f3, F4 f4, F5 f5, F6 f6, F7 f7, F8 f8, F9 f9, F10 f10, F11 f11, F12 f12);
    }

    @FunctionalInterface
    public interface Function15<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, R> {
        R apply(F1 f1, F2 f2, F3 f3, F4 f4, F5 f5, F6 f6, F7 f7, F8 f8, F9 f9, F10 f10, F11 f11, F12 f12, F13 f13, F14 f14, F15 f15);
    }
}
