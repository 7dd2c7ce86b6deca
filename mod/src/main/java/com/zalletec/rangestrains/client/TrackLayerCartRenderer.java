/*
 * Renders the track layer cart as a vanilla minecart whose contents are its display block plus a
 * five-tier iron drill cone. The cone spins only while the entity reports that it is running. It
 * is drawn wider when the entity has the 5x5 drill.
 */
package com.zalletec.rangestrains.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zalletec.rangestrains.entity.TrackLayerCartEntity;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MinecartRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class TrackLayerCartRenderer extends MinecartRenderer<TrackLayerCartEntity> {
    private final BlockRenderDispatcher blockRenderer;

    public TrackLayerCartRenderer(EntityRendererProvider.Context context) {
        super(context, ModelLayers.MINECART);
        this.blockRenderer = context.getBlockRenderDispatcher();
    }

    @Override
    protected void renderMinecartContents(TrackLayerCartEntity entity, float partialTicks, BlockState state, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        blockRenderer.renderSingleBlock(state, poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY);

        // Pushing a pose keeps the drill's pivot and spin out of the rest of the minecart's
        // transform, and the pop at the end restores it.
        poseStack.pushPose();
        // Moves the pivot to the centre of the block's x/y face at z = 1, so the drill axis and
        // its spin are centred on that face.
        poseStack.translate(0.5F, 0.5F, 1.0F);
        // 22.5 degrees per tick makes one full turn every 16 ticks. Adding partialTicks smooths
        // the motion between ticks.
        float spin = entity.isRunning() ? (entity.tickCount + partialTicks) * 22.5F : 0.0F;
        poseStack.mulPose(Axis.ZP.rotationDegrees(spin));
        BlockState drillBlock = Blocks.IRON_BLOCK.defaultBlockState();
        // Each tier narrows as its z centre moves outward. For example, the base tier is 0.62 wide
        // (0.7688 with the 5x5 drill) and spans z 0 to 0.20, while the tip reaches z 0.70.
        float scale = entity.has5x5Drill() ? 1.24F : 1.0F;
        renderVoxel(drillBlock, poseStack, buffer, packedLight, 0.0F, 0.0F, 0.10F, 0.62F * scale, 0.62F * scale, 0.20F);
        renderVoxel(drillBlock, poseStack, buffer, packedLight, 0.0F, 0.0F, 0.27F, 0.48F * scale, 0.48F * scale, 0.18F);
        renderVoxel(drillBlock, poseStack, buffer, packedLight, 0.0F, 0.0F, 0.42F, 0.34F * scale, 0.34F * scale, 0.16F);
        renderVoxel(drillBlock, poseStack, buffer, packedLight, 0.0F, 0.0F, 0.55F, 0.22F * scale, 0.22F * scale, 0.14F);
        renderVoxel(drillBlock, poseStack, buffer, packedLight, 0.0F, 0.0F, 0.65F, 0.10F * scale, 0.10F * scale, 0.10F);
        poseStack.popPose();
    }

    /**
     * Draws a full block scaled to the given size and centred on the given point. Translating by
     * centre minus half the size before scaling places the unit cube's corner correctly, and
     * push/pop stops one tier's transform from carrying over to the next.
     */
    private void renderVoxel(BlockState block, PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                             float centerX, float centerY, float centerZ, float sizeX, float sizeY, float sizeZ) {
        poseStack.pushPose();
        poseStack.translate(centerX - sizeX * 0.5F, centerY - sizeY * 0.5F, centerZ - sizeZ * 0.5F);
        poseStack.scale(sizeX, sizeY, sizeZ);
        blockRenderer.renderSingleBlock(block, poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
}
