// Stand-in for Mojang's com.mojang.blaze3d.vertex.Tesselator (not the game's code): hands out recording BufferBuilders and counts them.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private int begun;

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        begun++;
        return new BufferBuilder(mode, format);
    }

    /** How many buffers were begun. */
    public int begunCount() { return begun; }
}
