// Stand-in for the NeroLand core library's MapLabel (za.co.weldedor.nerolandcore.map): a marker text, either literal
// or a translation key with arguments. Written from the project's calls.
package za.co.weldedor.nerolandcore.map;

import java.util.List;

public record MapLabel(String text, boolean translatable, List<String> args) {

    public MapLabel {
        args = List.copyOf(args);
    }

    public static MapLabel literal(String text) {
        return new MapLabel(text == null ? "" : text, false, List.of());
    }

    public static MapLabel translatable(String key, String... args) {
        return new MapLabel(key, true, args == null ? List.of() : List.of(args));
    }
}
