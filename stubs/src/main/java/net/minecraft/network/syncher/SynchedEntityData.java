// Stand-in for Minecraft's SynchedEntityData (net.minecraft.network.syncher): an entity's values that the client
// sees. Slots are numbered per entity class, continuing the superclass's numbers. Written from the project's calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {

    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final Object[] values;

    private SynchedEntityData(Object[] values) {
        this.values = values;
    }

    /** A new slot for {@code owner}, numbered after every slot its superclasses defined. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id = NEXT_ID.computeIfAbsent(owner, SynchedEntityData::firstIdOf);
        NEXT_ID.put(owner, id + 1);
        return serializer.createAccessor(id);
    }

    private static int firstIdOf(Class<?> owner) {
        for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
            Integer next = NEXT_ID.get(c);
            if (next != null) {
                return next;
            }
        }
        return 0;
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        @SuppressWarnings("unchecked")
        T value = (T) values[accessor.id()];
        return value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        values[accessor.id()] = value;
    }

    /** Collects each slot's default before the entity's data exists. */
    public static class Builder {
        private final Map<Integer, Object> defaults = new HashMap<>();

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            // A second define of one id silently replaces the default here; Minecraft throws on a
            // duplicate id.
            defaults.put(accessor.id(), value);
            return this;
        }

        public SynchedEntityData build() {
            int size = defaults.keySet().stream().mapToInt(i -> i + 1).max().orElse(0);
            Object[] values = new Object[size];
            defaults.forEach((id, value) -> values[id] = value);
            return new SynchedEntityData(values);
        }
    }
}
