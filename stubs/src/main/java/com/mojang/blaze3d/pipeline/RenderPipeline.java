// Stand-in for Mojang's RenderPipeline (com.mojang.blaze3d.pipeline): a named way of drawing; only its name is kept.
// Written from the project's calls.
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {

    private final String name;

    public RenderPipeline(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + name + "]";
    }
}
