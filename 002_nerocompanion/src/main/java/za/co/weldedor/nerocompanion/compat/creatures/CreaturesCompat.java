package za.co.weldedor.nerocompanion.compat.creatures;

import za.co.weldedor.nerocompanion.platform.Services;

/**
 * nerocreatures integration bootstrap. The integration itself is
 * {@link CompanionPetHooksImpl}, named by {@link #HOOKS_IMPL}.
 */
public final class CreaturesCompat {

    public static final String MOD_ID = "nerocreatures";
    /**
     * Named by string, so loading this class needs no nerocreatures classes. Keep it in step with
     * the implementation's package and name.
     */
    public static final String HOOKS_IMPL =
            "za.co.weldedor.nerocompanion.compat.creatures.CompanionPetHooksImpl";

    private CreaturesCompat() {}

    public static boolean isLoaded() {
        try {
            return Services.PLATFORM.isModLoaded(MOD_ID);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }
}
