// Stand-in for Minecraft's KeyMapping (net.minecraft.client): a named key binding in a category. Each press of its
// key while no screen is open counts one click, which consumeClick takes back one at a time. A run presses it with
// press() (or presses a key code through Minecraft.keyboardHandler, which reaches every registered binding on that
// key). Written from the project's calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class KeyMapping {

    /** A group of bindings on the controls screen. */
    public static final class Category {
        private static final List<Category> CATEGORIES = new ArrayList<>();

        private final Identifier id;

        private Category(Identifier id) {
            this.id = id;
        }

        public static synchronized Category register(Identifier id) {
            for (Category category : CATEGORIES) {
                if (category.id.equals(id)) {
                    return category;
                }
            }
            Category category = new Category(id);
            CATEGORIES.add(category);
            return category;
        }
    }

    private final int defaultKey;
    private final Category category;
    private int key;
    private int clickCount;

    /**
     * The name is ignored and nothing is registered here; Minecraft's constructor records each
     * mapping by name.
     */
    public KeyMapping(String name, int keyCode, Category category) {
        this.defaultKey = keyCode;
        this.key = keyCode;
        this.category = category;
    }

    /** The bound key code (-1 when unbound). */
    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    /** Takes back one click; false when there was none left. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** One press of this binding's key with no screen open: one click. */
    public void press() {
        clickCount++;
    }
}
