package za.co.weldedor.nerocompanion.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/** The two client key bindings, registered by the loader wiring. */
public final class ClientKeys {

    /**
     * This is declared first so it already exists when the static mappings below are built with
     * it.
     */
    public static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("nerocompanion", "nerocompanion"));

    /** Open the companion under the crosshair, or the highlighted one. */
    public static final KeyMapping OPEN_COMPANION = new KeyMapping(
            "key.nerocompanion.open_companion", GLFW.GLFW_KEY_K, CATEGORY);

    /** Show/hide the HUD block (default unbound). */
    public static final KeyMapping HUD_TOGGLE = new KeyMapping(
            "key.nerocompanion.hud_toggle", InputConstants.UNKNOWN.getValue(), CATEGORY);

    private ClientKeys() {
    }

    /** Every binding, for the loader-specific registration hook to publish. */
    public static List<KeyMapping> all() {
        // The result is fixed and unmodifiable, listing the open key then the HUD toggle.
        return List.of(OPEN_COMPANION, HUD_TOGGLE);
    }
}
