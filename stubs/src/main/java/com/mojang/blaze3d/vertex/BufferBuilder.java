// Stand-in for Mojang's com.mojang.blaze3d.vertex.BufferBuilder (not the game's code): records the vertices it is given (count, last position and attributes); uploads nothing.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertexCount;
    private final Vector3f lastPosition = new Vector3f();
    private int lastColor;
    private int lastLight;
    private boolean built;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (built) throw new IllegalStateException("BufferBuilder already built");
        vertexCount++;
        lastPosition.set(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        lastColor = (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | b & 255;
        return this;
    }

    /**
     * Drops the texture coordinates, unlike the game's builder, which writes them into the current
     * vertex; setOverlay and setNormal below also drop their values.
     */
    @Override
    public VertexConsumer setUv(float u, float v) { return this; }

    @Override
    public VertexConsumer setOverlay(int overlay) { return this; }

    @Override
    public VertexConsumer setLight(int light) {
        lastLight = light;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) { return this; }

    /** Ends the buffer: null when no vertex was added, as callers expect. */
    public MeshData build() {
        built = true;
        return vertexCount == 0 ? null : new MeshData(mode, format, vertexCount);
    }

    public int vertexCount() { return vertexCount; }

    public Vector3f lastPosition() { return new Vector3f(lastPosition); }

    public int lastColor() { return lastColor; }

    public int lastLight() { return lastLight; }
}
