// Stand-in for Forge's LazyOptional (net.minecraftforge.common.util): a capability answer whose value is made on
// first use and that its owner can invalidate (after which it is empty). Written from the project's calls.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Supplier;

public final class LazyOptional<T> {

    private static final LazyOptional<?> EMPTY = new LazyOptional<>(null);

    private Supplier<? extends T> supplier;
    private T value;
    private boolean valid;

    private LazyOptional(Supplier<? extends T> supplier) {
        this.supplier = supplier;
        this.valid = supplier != null;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        // Null throws here; Forge's of gives the empty optional.
        if (supplier == null) {
            throw new NullPointerException("supplier");
        }
        return new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    /** The same optional, seen as another type (capability answers are cast to the asked type). */
    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    public synchronized boolean isPresent() {
        return valid;
    }

    /** The value (made now if not yet), or empty once invalidated. */
    public synchronized Optional<T> resolve() {
        if (!valid) {
            return Optional.empty();
        }
        if (value == null) {
            value = supplier.get();
            if (value == null) {
                throw new IllegalStateException("A LazyOptional's supplier returned null");
            }
        }
        return Optional.of(value);
    }

    /** Makes this optional empty for good; the owner calls it when what it exposes goes away. */
    public synchronized void invalidate() {
        if (this == EMPTY) {
            return;
        }
        // Forge also notifies listeners here; this stub has none.
        valid = false;
        supplier = null;
        value = null;
    }
}
