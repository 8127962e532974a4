// Stand-in for Minecraft's CubeListBuilder (net.minecraft.client.model.geom.builders): the boxes of one model part,
// each at the texture offset and mirroring set before it. Written from the project's calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

public final class CubeListBuilder {

    private final List<ModelPart.Cube> cubes = new ArrayList<>();
    private int texU;
    private int texV;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.texU = u;
        this.texV = v;
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) {
        cubes.add(new ModelPart.Cube(texU, texV, x, y, z, width, height, depth, mirror));
        return this;
    }

    List<ModelPart.Cube> cubes() {
        return List.copyOf(cubes);
    }
}
