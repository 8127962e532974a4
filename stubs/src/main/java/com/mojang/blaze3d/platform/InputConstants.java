// Stand-in for Mojang's InputConstants (com.mojang.blaze3d.platform): keyboard key codes and the "no key" value.
// Written from the project's calls (and the key codes the stand-in's text box and screens react to).
package com.mojang.blaze3d.platform;

/**
 * Only a code here; the real Key also has a name and a type.
 */
public final class InputConstants {

    /** Key codes the stand-in's screens and text box understand (the usual desktop key numbers). */
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;

    /** The key of a binding that has no key. */
    public static final Key UNKNOWN = new Key(-1);

    private InputConstants() {
    }

    /** One key, by its code. */
    public static final class Key {
        private final int value;

        private Key(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
