// Stand-in for DataFixerUpper's Dynamic (com.mojang.serialization): a value together with the ops that read it.
// Written from the project's calls.
package com.mojang.serialization;

public record Dynamic<T>(DynamicOps<T> ops, T value) {

    /**
     * Returns the bare value; DataFixerUpper's returns a new Dynamic.
     */
    public <U> U convert(DynamicOps<U> out) {
        return ops.convertTo(out, value);
    }
}
