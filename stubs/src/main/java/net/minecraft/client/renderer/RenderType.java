// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType (not the game's code): a named layer with a vertex format; draw() records the batches and vertices it was given.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final VertexFormat BLOCK = new VertexFormat("block");
    private static final VertexFormat ENTITY = new VertexFormat("new_entity");
    private static final RenderType SOLID = new RenderType("solid", null, BLOCK);

    private final String name;
    private final ResourceLocation texture;
    private final VertexFormat format;
    private int drawCalls;
    private int verticesDrawn;

    private RenderType(String name, ResourceLocation texture, VertexFormat format) {
        this.name = name;
        this.texture = texture;
        this.format = format;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull", texture, ENTITY);
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return new RenderType("entity_solid", texture, ENTITY);
    }

    public VertexFormat format() {
        return format;
    }

    /** Nothing reaches a screen; the batch is counted. */
    public void draw(MeshData mesh) {
        drawCalls++;
        verticesDrawn += mesh.vertexCount();
    }

    public int drawCalls() { return drawCalls; }

    public int verticesDrawn() { return verticesDrawn; }

    public ResourceLocation texture() { return texture; }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
