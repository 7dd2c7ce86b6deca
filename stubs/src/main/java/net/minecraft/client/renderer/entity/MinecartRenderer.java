// Stand-in for Minecraft's net.minecraft.client.renderer.entity.MinecartRenderer (not the game's code): places the pose at the cart, sends the body as a box and the display block through renderMinecartContents.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.level.block.state.BlockState;

public class MinecartRenderer<T extends AbstractMinecart> extends EntityRenderer<T> {
    private static final ResourceLocation MINECART_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/minecart.png");
    private final RenderType bodyType = RenderType.entitySolid(MINECART_LOCATION);
    private final BlockRenderDispatcher blockRenderer;
    private final ModelLayerLocation layer;

    public MinecartRenderer(EntityRendererProvider.Context context, ModelLayerLocation layer) {
        super(context);
        this.blockRenderer = context.getBlockRenderDispatcher();
        this.layer = layer;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        poseStack.pushPose();
        BlockState display = entity.getDisplayBlockState();
        if (!display.isAir()) {
            poseStack.pushPose();
            // The contents block sits centred, its base at the display offset in sixteenths.
            float s = 0.75F;
            poseStack.scale(s, s, s);
            poseStack.translate(-0.5F, (entity.getDisplayOffset() - 8) / 16.0F, 0.5F);
            renderMinecartContents(entity, partialTicks, display, poseStack, buffer, packedLight);
            poseStack.popPose();
        }
        // The body: a 16x8x20 pixel open box, sent as one box.
        BlockRenderDispatcher.box(poseStack, buffer.getBuffer(bodyType), -0.5F, 0F, -0.625F, 0.5F, 0.5F, 0.625F,
                packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    protected void renderMinecartContents(T entity, float partialTicks, BlockState state, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        blockRenderer.renderSingleBlock(state, poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return MINECART_LOCATION;
    }

    public ModelLayerLocation layer() { return layer; }
}
