// Stand-in for Mojang's com.mojang.blaze3d.vertex.Tesselator (not the game's code): hands out recording BufferBuilders and keeps them.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final java.util.List<BufferBuilder> begun = new java.util.ArrayList<>();

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        BufferBuilder builder = new BufferBuilder(mode, format);
        begun.add(builder);
        return builder;
    }

    /** How many buffers were begun. */
    public int begunCount() { return begun.size(); }

    /** The buffers begun so far (each counts its vertices). */
    public java.util.List<BufferBuilder> begun() { return begun; }
}
