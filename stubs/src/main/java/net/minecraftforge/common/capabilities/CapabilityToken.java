// Stand-in for Forge's CapabilityToken (net.minecraftforge.common.capabilities): names a capability's type through
// an anonymous subclass, new CapabilityToken<Type>(){}. Written from the project's calls.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class CapabilityToken<T> {

    /** The name of T, as written in the subclass. */
    String typeName() {
        Type superType = getClass().getGenericSuperclass();
        if (!(superType instanceof ParameterizedType parameterized)) {
            throw new IllegalStateException("A CapabilityToken must be created as new CapabilityToken<Type>(){}");
        }
        Type type = parameterized.getActualTypeArguments()[0];
        if (type instanceof ParameterizedType generic) {
            type = generic.getRawType();
        }
        if (!(type instanceof Class<?> named)) {
            throw new IllegalStateException("A CapabilityToken needs a concrete type, not " + type);
        }
        return named.getName();
    }
}
