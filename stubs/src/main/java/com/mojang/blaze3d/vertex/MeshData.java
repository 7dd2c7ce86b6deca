// Stand-in for Mojang's com.mojang.blaze3d.vertex.MeshData (not the game's code): a finished batch: its mode, format and vertex count.
package com.mojang.blaze3d.vertex;

public record MeshData(VertexFormat.Mode mode, VertexFormat format, int vertexCount) implements AutoCloseable {
    @Override
    public void close() {}
}
