// Stand-in for Minecraft's FeatureFlagSet (net.minecraft.world.flag): a set of named game features.
// Written from the project's calls.
package net.minecraft.world.flag;

import java.util.Set;

public record FeatureFlagSet(Set<String> flags) {

    public static FeatureFlagSet of(String... flags) {
        return new FeatureFlagSet(Set.of(flags));
    }
}
