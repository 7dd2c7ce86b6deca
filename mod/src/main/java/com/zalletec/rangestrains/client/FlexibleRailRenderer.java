/*
 * Draws a flexible rail's stored segment as a row of ordinary north-south rail block models.
 * render reads the segment's local start and end from the block entity and turns its direction
 * into a yaw and a pitch. It then spaces enough tiles along the segment and rotates each one so
 * that its rails follow the segment's heading and slope. The one-block models are drawn through
 * the block render dispatcher taken from the provider context when the renderer is built.
 */
package com.zalletec.rangestrains.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zalletec.rangestrains.block.FlexibleRailBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.Vec3;

public class FlexibleRailRenderer implements BlockEntityRenderer<FlexibleRailBlockEntity> {
    private final BlockRenderDispatcher blockRenderer;
    /**
     * The model runs along the z axis, so a yaw of 0 leaves it lying along the segment's z
     * direction.
     */
    private static final BlockState VANILLA_RAIL = Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE, RailShape.NORTH_SOUTH);

    public FlexibleRailRenderer(BlockEntityRendererProvider.Context context) {
        this.blockRenderer = context.getBlockRenderDispatcher();
    }

    @Override
    public void render(FlexibleRailBlockEntity rail, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Vec3 start = rail.localStart();
        Vec3 end = rail.localEnd();
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        // Segments of almost no length draw nothing, which also keeps the direction maths below
        // away from a zero vector.
        if (length < 0.0001) {
            return;
        }

        delta.normalize();
        double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // Heading along +z gives a yaw of 0, and heading along +x gives 90.
        float yaw = (float) Math.toDegrees(Math.atan2(delta.x, delta.z));
        // The floor on the second argument keeps it positive, so the pitch stays between -90 and
        // 90 even for a vertical segment.
        float pitch = (float) (-Math.toDegrees(Math.atan2(delta.y, Math.max(0.000001, horizontal))));
        // One tile per 0.72 blocks, rounded up. For example, a length of 1.0 gives ceil(1.39),
        // which is 2 tiles.
        int tileCount = Math.max(1, (int) Math.ceil(length / 0.72));

        // Lay vanilla rail tiles along the segment, rotated to its heading and slope
        for (int i = 0; i < tileCount; i++) {
            // A single tile sits at the middle. Otherwise tiles are spread evenly and squeezed
            // into 8%–92% of the segment, so 3 tiles land at t = 0.08, 0.5 and 0.92 and the end
            // tiles do not hang past the endpoints.
            double t = tileCount == 1 ? 0.5 : i / (double) (tileCount - 1);
            if (tileCount > 1) {
                t = 0.08 + t * 0.84;
            }
            Vec3 center = start.add(delta.scale(t));
            poseStack.pushPose();
            // Lowers the tile by 1/16 block, the same offset that anchorPoint adds above the cell
            // floor when it picks path points.
            poseStack.translate(center.x, center.y - 0.0625, center.z);
            poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
            poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
            // This runs after the rotations, so the unit block model is centred on the pivot point
            // and not swung about its corner.
            poseStack.translate(-0.5, 0.0, -0.5);
            this.blockRenderer.renderSingleBlock(VANILLA_RAIL, poseStack, buffers, packedLight, packedOverlay);
            poseStack.popPose();
        }
    }

    @Override
    public boolean shouldRenderOffScreen(FlexibleRailBlockEntity rail) {
        // The tiles are full block models placed along the segment and can reach past the block's
        // own cell.
        return true;
    }

    @Override
    public int getViewDistance() {
        // Distance in blocks out to which these renderers are drawn.
        return 128;
    }
}
