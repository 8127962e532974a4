// Stand-in for Forge's Mod (net.minecraftforge.fml.common): marks a mod's entry class; the loader constructs it,
// handing its constructor the mod's loading context. Written from the project's calls.
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {

    /** The mod id, as its META-INF/mods.toml names it. */
    String value();
}
