// Stand-in for DataFixerUpper's DataResult (com.mojang.serialization): a value or an error message. Written from the project's calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {

    /** The failure side of a result. */
    public record Error<R>(Supplier<String> messageSupplier) {
        public String message() {
            return messageSupplier.get();
        }
    }

    private final R value;
    private final Error<R> error;

    private DataResult(R value, Error<R> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, new Error<>(message));
    }

    public boolean isSuccess() {
        return error == null;
    }

    public boolean isError() {
        return error != null;
    }

    public Optional<R> result() {
        return error == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return Optional.ofNullable(error);
    }

    public <U> DataResult<U> map(Function<? super R, ? extends U> mapper) {
        // An error here holds only a message and no partial value, so mapping it carries nothing
        // forward; DataFixerUpper's errors may hold a partial result, which map converts too.
        return error == null ? success(mapper.apply(value)) : error(error.messageSupplier());
    }

    public <U> DataResult<U> flatMap(Function<? super R, DataResult<U>> mapper) {
        return error == null ? mapper.apply(value) : error(error.messageSupplier());
    }

    public DataResult<R> mapError(Function<String, String> mapper) {
        return error == null ? this : error(() -> mapper.apply(error.message()));
    }

    public R getOrThrow() {
        if (error != null) {
            throw new IllegalStateException(error.message());
        }
        return value;
    }

    @Override
    public String toString() {
        return error == null ? "DataResult[" + value + "]" : "DataResult.Error[" + error.message() + "]";
    }
}
