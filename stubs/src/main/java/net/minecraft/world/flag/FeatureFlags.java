// Stand-in for Minecraft's FeatureFlags (net.minecraft.world.flag): the vanilla feature set. Written from the
// project's calls.
package net.minecraft.world.flag;

public final class FeatureFlags {

    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.of("minecraft:vanilla");

    private FeatureFlags() {
    }
}
