// Stand-in for NeoForge's Mod (net.neoforged.fml.common): marks a mod's entry class; the loader constructs it,
// handing its constructor the mod's event bus, container and dist as it asks. Written from the project's calls.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {

    /** The mod id, as its META-INF/neoforge.mods.toml names it. */
    String value();

    /** The dists the class is constructed on. */
    Dist[] dist() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
}
