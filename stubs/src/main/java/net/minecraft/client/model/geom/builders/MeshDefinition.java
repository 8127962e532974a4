// Stand-in for Minecraft's MeshDefinition (net.minecraft.client.model.geom.builders): a model layout's root part.
// Written from the project's calls.
package net.minecraft.client.model.geom.builders;

import java.util.List;

import net.minecraft.client.model.geom.PartPose;

public final class MeshDefinition {

    private final PartDefinition root = new PartDefinition(List.of(), PartPose.ZERO);

    public PartDefinition getRoot() {
        return root;
    }
}
