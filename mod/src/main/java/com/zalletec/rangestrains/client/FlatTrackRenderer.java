/*
 * Draws the client's flat track segments as textured quads in world space once entities have been
 * rendered. The subscribed handler shifts the pose by the camera position. It then fills and draws
 * two quad batches: one with the metal texture for the pair of rails and one with the wood texture
 * for the sleepers. Each batch walks every client segment in range. Both batches share one light
 * cache that is rebuilt each frame. Where a segment end lies near the centre of a BaseRailBlock,
 * the geometry is trimmed back so it stops at that block's edge.
 */
package com.zalletec.rangestrains.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.zalletec.rangestrains.track.FlatTrackSegment;
import com.zalletec.rangestrains.track.TrackSegmentManager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public class FlatTrackRenderer {
    /**
     * RAIL_HALF_SEP is each rail's sideways offset from the centre line, RAIL_WIDTH is the full
     * width of a rail's top, and TIE_SPACING is the distance between sleeper centres along the
     * segment.
     */
    private static final float RAIL_HALF_SEP = 0.28f, RAIL_WIDTH = 0.065f,
            TIE_SPACING = 0.5f;
    private static final ResourceLocation METAL_TEXTURE = ResourceLocation
            .fromNamespaceAndPath("rangestrains", "textures/block/unified_rail_metal.png");
    private static final ResourceLocation WOOD_TEXTURE = ResourceLocation
            .fromNamespaceAndPath("rangestrains", "textures/block/unified_rail_wood.png");
    private static final RenderType METAL_LAYER = RenderType.entityCutoutNoCull(METAL_TEXTURE);
    private static final RenderType WOOD_LAYER = RenderType.entityCutoutNoCull(WOOD_TEXTURE);
    private static final float[] UNPAINTED = { 1f, 1f, 1f, 1f };
    /**
     * This must be declared after UNPAINTED, because static fields initialise in order and
     * buildPalette reads UNPAINTED.
     */
    private static final float[][] DYE_TINTS = buildPalette();

    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES)
            return;
        Level level = Minecraft.getInstance().level;
        // Returning early here avoids starting buffers that would have nothing to draw.
        if (level == null || TrackSegmentManager.clientSegments().isEmpty())
            return;
        PoseStack pose = e.getPoseStack();
        Vec3 cam = e.getCamera().getPosition();

        pose.pushPose();
        try {
            // Vertices are given in absolute world coordinates, so shifting by the negative camera
            // position makes them camera-relative.
            pose.translate(-cam.x, -cam.y, -cam.z);
            Matrix4f m = pose.last().pose();
            // The cache is shared by both passes, so the light of a block that both rails and
            // sleepers touch is looked up only once per frame.
            Map<Long, Integer> lights = new HashMap<>();

            renderLayer(METAL_LAYER, true, m, level, cam, lights);
            renderLayer(WOOD_LAYER, false, m, level, cam, lights);
        } finally {
            pose.popPose();
        }
    }

    private static void renderLayer(RenderType layer, boolean steel, Matrix4f matrix, Level level, Vec3 cam, Map<Long, Integer> lights) {
        // Each RenderType binds its own texture, so each layer needs its own buffer and draw call.
        BufferBuilder buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, layer.format());

        for (FlatTrackSegment s : TrackSegmentManager.clientSegments()) {
            // Segments shorter than 0.25 blocks are skipped, and so are segments whose start point
            // is 320 or more blocks from the camera; the comparison uses squared distance to avoid
            // a square root.
            if (s.length < 0.25 || s.start.distanceToSqr(cam) >= 320 * 320)
                continue;

            if (steel)
                renderSteel(buf, matrix, level, s, lights);
            else
                renderSleepers(buf, matrix, level, s, lights);

        }

        MeshData mesh = buf.build();

        // A null mesh means nothing was added to the buffer, so there is nothing to draw.
        if (mesh != null)
            layer.draw(mesh);
    }

    private static float[][] buildPalette() {
        float[][] t = new float[16][];

        for (int i = 0; i < 16; i++) {
            int rgb = DyeColor.byId(i).getTextureDiffuseColor();

            float wr = (rgb >>> 16 & 255) / 255f, wg = (rgb >>> 8 & 255) / 255f, wb = (rgb & 255) / 255f;

            // Dye id 0 stays untinted white. Every other channel is lifted as 0.23 + 0.77 × c, so
            // a channel of 0 becomes 0.23, a channel of 255 stays 1.0, and no tint goes fully
            // dark.
            t[i] = i == 0 ? UNPAINTED
                    : new float[] { 0.23f + 0.77f * wr, 0.23f + 0.77f * wg, 0.23f + 0.77f * wb, 1f };
        }

        return t;
    }

    private static float[] pigment(int color) {
        // Paint values outside 0–15, such as -1, fall back to untinted.
        return color >= 0 && color < DYE_TINTS.length ? DYE_TINTS[color] : UNPAINTED;
    }

    private static Vec3 side(Vec3 tangent) {
        double l = Math.hypot(tangent.x, tangent.z);

        // Rotates the tangent 90° in the XZ plane and normalises it; for example, (1, y, 0) gives
        // (0, 0, 1). A vertical tangent has no horizontal part, so +X is used instead.
        return l > 1.0e-8 ? new Vec3(-tangent.z / l, 0.0, tangent.x / l) : new Vec3(1, 0, 0);
    }

    /**
     * Returns how far in from the chosen end the geometry at the given sideways offset should
     * start so that it stays outside the rail block there. It returns 0 when that block is not a
     * rail, when the end is more than 0.40 from the block's centre, or when the segment has no
     * length.
     */
    private static double endpointInset(Level world, FlatTrackSegment s, boolean atStart, double lateralOffset) {
        Vec3 p = atStart ? s.start : s.end;
        BlockPos nativePos = BlockPos.containing(p);

        if (!(world.getBlockState(nativePos).getBlock() instanceof BaseRailBlock))
            return 0.0;

        double offCentre = Math.hypot(p.x - (nativePos.getX() + 0.5), p.z - (nativePos.getZ() + 0.5));

        if (offCentre > 0.40)
            return 0.0;

        // Capping the search at 48% of the length keeps the start and end trims from overlapping.
        double max = s.length * 0.48;

        if (max <= 0.0)
            return 0.0;

        double lastInside = 0.0;
        // Grows the step by 1.6 while still inside the block: 0.82, 1.312, 2.099 and so on, never
        // past max. This brackets the exit point between lastInside and firstOutside.
        double firstOutside = Math.min(max, 0.82);

        while (firstOutside < max && insideRail(s, nativePos, firstOutside, atStart, lateralOffset)) {
            lastInside = firstOutside;
            firstOutside = Math.min(max, firstOutside * 1.6);
        }

        // If even max is inside the block, the whole of max is trimmed.
        if (insideRail(s, nativePos, firstOutside, atStart, lateralOffset))
            return firstOutside;

        // Fourteen halvings shrink the bracket by 2^14; a starting width of 0.82 narrows to about
        // 0.00005.
        for (int i = 0; i < 14; i++) {
            double mid = (lastInside + firstOutside) * 0.5;

            if (insideRail(s, nativePos, mid, atStart, lateralOffset))
                lastInside = mid;
            else
                firstOutside = mid;
        }

        // Backs off 0.045 from the block edge so the geometry starts just outside it, never going
        // negative.
        return Math.max(0.0, firstOutside - 0.045);
    }

    private static boolean insideRail(FlatTrackSegment s, BlockPos nativePos, double distFromEndpoint, boolean atStart,
                                      double lateralOffset) {
        // Converts a distance from the chosen end into a distance measured from the start.
        double along = atStart ? distFromEndpoint : s.length - distFromEndpoint;
        Vec3 p = s.pointAt(along).add(side(s.directionAt(along)).scale(lateralOffset));

        // Only the horizontal footprint is tested; height is ignored.
        return Math.abs(p.x - (nativePos.getX() + 0.5)) < 0.5 && Math.abs(p.z - (nativePos.getZ() + 0.5)) < 0.5;
    }

    private static int lightAt(Level level, Vec3 point, Map<Long, Integer> cache) {
        // Sampling 0.02 lower makes a point lying exactly on an integer height read the block
        // below it.
        BlockPos blockPos = BlockPos.containing(point.x, point.y - 0.02, point.z);

        return cache.computeIfAbsent(blockPos.asLong(), ignored -> LevelRenderer.getLightColor(level, blockPos));
    }

    private static void renderSteel(BufferBuilder out, Matrix4f matrix, Level level, FlatTrackSegment s,
                                    Map<Long, Integer> cache) {
        // The rail tops sit at -0.03 relative to the segment path, just above the sleeper tops at
        // -0.06.
        double y = 0.08 - 0.110;

        for (double lateral : new double[]{-RAIL_HALF_SEP, RAIL_HALF_SEP}) {
            double from = endpointInset(level, s, true, lateral);
            double to = s.length - endpointInset(level, s, false, lateral);

            if (to - from < 0.02)
                continue;

            // Splits the rail into pieces of about 0.22 blocks, with at least 2; a run of 1.0
            // gives ceil(4.55) = 5 pieces of 0.2 each.
            int sections = Math.max(2, (int) Math.ceil((to - from) / 0.22));

            for (int i = 0; i < sections; i++) {
                double a = from + (to - from) * i / sections;
                double b = from + (to - from) * (i + 1) / sections;
                Vec3 pa = s.pointAt(a).add(0.0, y, 0.0), pb = s.pointAt(b).add(0.0, y, 0.0);
                Vec3 na = side(s.directionAt(a)), nb = side(s.directionAt(b));
                // Each end of a piece uses its own sideways vector, so the rail bends with the
                // curve instead of staying straight.
                Vec3 topA0 = pa.add(na.scale(lateral - RAIL_WIDTH / 2)), topA1 = pa.add(na.scale(lateral + RAIL_WIDTH / 2));
                Vec3 topB0 = pb.add(nb.scale(lateral - RAIL_WIDTH / 2)), topB1 = pb.add(nb.scale(lateral + RAIL_WIDTH / 2));
                int lightA = lightAt(level, pa, cache), lightB = lightAt(level, pb, cache);

                quad(out, matrix, topA0, topA1, topB1, topB0, pigment(s.paintAt((a + b) * 0.5)), 0.85f, lightA, lightB);
                // Adds a face 0.04 deep along only the edge at lateral + half width, shaded darker
                // than the top.
                quad(out, matrix, topA1, topA1.add(0.0, -0.04, 0.0),
                        topB1.add(0.0, -0.04, 0.0), topB1, pigment(s.paintAt((a + b) * 0.5)), 0.68f, lightA,
                        lightB);
            }
        }
    }

    private static void renderSleepers(BufferBuilder out, Matrix4f matrix, Level level, FlatTrackSegment s,
                                       Map<Long, Integer> cache) {
        double y = -0.06;
        double from = endpointInset(level, s, true, 0.0);
        double to = s.length - endpointInset(level, s, false, 0.0);

        // The first sleeper sits half a spacing in from the trimmed start and none within 0.09 of
        // the end. From 0 to 2, sleepers fall at 0.25, 0.75, 1.25 and 1.75.
        for (double d = from + TIE_SPACING * 0.5; d < to - 0.09; d += TIE_SPACING) {
            Vec3 center = s.pointAt(d).add(0.0, y, 0.0), forward = s.directionAt(d);
            Vec3 horizontalForward = new Vec3(forward.x, 0, forward.z);

            if (horizontalForward.lengthSqr() < 1.0e-8)
                continue;

            // Each sleeper is 0.19 long along the track and 0.80 wide across it.
            Vec3 tieHalf = horizontalForward.normalize().scale(0.095), right = side(forward).scale(0.40);
            Vec3 c0 = center.subtract(tieHalf).subtract(right), c1 = center.subtract(tieHalf).add(right);
            Vec3 c2 = center.add(tieHalf).add(right), c3 = center.add(tieHalf).subtract(right);
            int light = lightAt(level, center, cache);

            quad(out, matrix, c0, c1, c2, c3, pigment(s.paintAt(d)), 0.85f, light, light);
            // Adds a face 0.035 deep on the c0–c3 edge only, which is the edge facing the segment
            // start.
            quad(out, matrix, c0.add(0.0, -0.035, 0.0), c0, c3, c3.add(0.0, -0.035, 0.0), pigment(s.paintAt(d)), 0.68f, light,
                    light);
        }
    }

    /**
     * Colour channels are scaled by shade, but alpha is not. Vertices a and b take lightA and
     * vertices c and d take lightB, matching the two ends of each piece. UVs are inset to
     * 0.02–0.98 so the texture edges are never sampled.
     */
    private static void quad(BufferBuilder out, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float[] colour, float shade,
                             int lightA, int lightB) {
        int r = Math.round(colour[0] * shade * 255.0f), g = Math.round(colour[1] * shade * 255.0f);
        int bl = Math.round(colour[2] * shade * 255.0f), al = Math.round(colour[3] * 255.0f);
        Vec3 n = b.subtract(a).cross(c.subtract(a));

        n = n.lengthSqr() < 1.0e-10 ? new Vec3(0, 1, 0) : n.normalize();

        // A normal that points mostly downward is flipped up, so flat faces get upward lighting
        // whichever way they are wound.
        if (Math.abs(n.y) > 0.7 && n.y < 0.0)
            n = n.scale(-1);

        float nx = (float) n.x, ny = (float) n.y, nz = (float) n.z;

        vertex(out, m, a, r, g, bl, al, 0.02f, 0.02f, lightA, nx, ny, nz);
        vertex(out, m, b, r, g, bl, al, 0.98f, 0.02f, lightA, nx, ny, nz);
        vertex(out, m, c, r, g, bl, al, 0.98f, 0.98f, lightB, nx, ny, nz);
        vertex(out, m, d, r, g, bl, al, 0.02f, 0.98f, lightB, nx, ny, nz);
    }

    private static void vertex(BufferBuilder out, Matrix4f m, Vec3 pos, int r, int g, int b, int a, float u, float v,
                               int light, float nx, float ny, float nz) {
        out.addVertex(m, (float) pos.x, (float) pos.y, (float) pos.z).setColor(r, g, b, a).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
    }
}
