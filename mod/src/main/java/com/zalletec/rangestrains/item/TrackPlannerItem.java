/*
 * An item whose use on a block only shows the player a yellow action-bar message on the server
 * side, alongside static helpers for planning track along a curve. buildPlan fits a cubic Bezier
 * between the centres of two block positions, bending each end to follow any rail already there,
 * and cuts it into one Node per block it passes through. validate, showPreview and consumeRails
 * then check a CurvePlan's blocks, draw it with particles and take its cost in ordinary rail
 * items. setA and clear keep an endpoint and a preview flag in a CompoundTag under the key
 * constants.
 */
package com.zalletec.rangestrains.item;

import com.zalletec.rangestrains.block.FlexibleRailBlock;
import com.zalletec.rangestrains.entity.EngineCartEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.Vec3;

public class TrackPlannerItem extends Item {
    /**
     * The A keys and DIM hold the first endpoint and its dimension, the B keys a second endpoint,
     * and HAS_PREVIEW a flag; setA writes the A set and clears the flag, clear removes all eight.
     */
    private static final String AX = "RangesTrainsPlannerAX";
    private static final String AY = "RangesTrainsPlannerAY";
    private static final String AZ = "RangesTrainsPlannerAZ";
    private static final String DIM = "RangesTrainsPlannerDim";
    private static final String BX = "RangesTrainsPlannerBX";
    private static final String BY = "RangesTrainsPlannerBY";
    private static final String BZ = "RangesTrainsPlannerBZ";
    private static final String HAS_PREVIEW = "RangesTrainsPlannerPreview";
    private static final int MAX_ENDPOINT_DISTANCE = 512;

    public TrackPlannerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // With no player there is nobody to send the message to, so the use passes on.
        if (player == null) {
            return InteractionResult.PASS;
        }

        // On the client it reports success without doing anything, so only the server sends the
        // message.
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }

        player.displayClientMessage(Component.literal(
                "The freeform planner is retired. Use the fixed 22.5°, 45°, and curve track pieces instead.")
                .withStyle(ChatFormatting.YELLOW), true);
        return InteractionResult.SUCCESS;
    }

    // Samples a cubic Bezier between the two endpoints and splits it into one segment per block it passes through.
    private static CurvePlan buildPlan(ServerLevel level, BlockPos a, BlockPos b) {
        Vec3 startPoint = Vec3.atCenterOf(a);
        Vec3 endPoint = Vec3.atCenterOf(b);
        Vec3 toward = endPoint.subtract(startPoint);
        double straightDistance = toward.length();
        Vec3 startTangent = endpointTangent(level, a, toward);
        // The end tangent is aimed back toward the start, so control2 = end + tangent * handle
        // lies on the inner side and both handles bow the curve the same way.
        Vec3 endTangent = endpointTangent(level, b, startPoint.subtract(endPoint));
        // Handle length is 0.32 of the straight distance, clamped to 1.5..16: a 10-block gap gives
        // 3.2, a 3-block gap gives 1.5, a 60-block gap gives 16.
        double handle = Math.min(16.0D, Math.max(1.5D, straightDistance * 0.32D));
        Vec3 control1 = startPoint.add(startTangent.scale(handle));
        Vec3 control2 = endPoint.add(endTangent.scale(handle));
        // About 28 samples per block of straight distance, clamped to 48..16384, so a 10-block gap
        // takes 280 samples and no block is skipped between samples.
        int samples = Math.max(48, Math.min(16384, (int) Math.ceil(straightDistance * 28.0D)));
        // Keyed by the packed position; insertion order keeps segments in curve order, and a block
        // the curve re-enters keeps its first slot while its end moves on.
        Map<Long, SegmentAccum> segments = new LinkedHashMap<>();
        Vec3 previous = bezier(startPoint, control1, control2, endPoint, 0.0D);
        BlockPos previousPos = BlockPos.containing(previous.x, previous.y, previous.z);
        double length = 0.0D;

        for (int i = 1; i <= samples; i++) {
            double t = (double) i / (double) samples;
            Vec3 point = bezier(startPoint, control1, control2, endPoint, t);
            length += point.distanceTo(previous);
            BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
            // Points on the curve sit at block-centre height (y + 0.5), so lowering by 0.4375 puts
            // segment ends on the rail surface at y + 0.0625.
            Vec3 visualPrevious = railSurface(previous);
            Vec3 visualPoint = railSurface(point);
            if (pos.equals(previousPos)) {
                SegmentAccum acc = segments.get(pos.asLong());
                if (acc == null) {
                    acc = new SegmentAccum(pos, visualPrevious);
                    segments.put(pos.asLong(), acc);
                }
                // Still inside the same block, so only the segment's end moves forward.
                acc.end = visualPoint;
            } else {
                // Block boundary crossed: close the old segment and open the new one at the midpoint.
                Vec3 crossing = visualPrevious.add(visualPoint).scale(0.5D);
                SegmentAccum old = segments.get(previousPos.asLong());
                // Only the block of the first sample can lack an entry here; every later block
                // gets one when it is entered.
                if (old == null) {
                    old = new SegmentAccum(previousPos, visualPrevious);
                    segments.put(previousPos.asLong(), old);
                }
                old.end = crossing;
                SegmentAccum next = segments.get(pos.asLong());
                if (next == null) {
                    next = new SegmentAccum(pos, crossing);
                    segments.put(pos.asLong(), next);
                }
                next.end = visualPoint;
            }
            previous = point;
            previousPos = pos;
        }

        List<Node> nodes = new ArrayList<>();
        for (SegmentAccum acc : segments.values()) {
            Vec3 delta = acc.end.subtract(acc.start);
            // Segments of almost zero length have no usable direction and are dropped.
            if (delta.lengthSqr() < 0.00000001D) {
                continue;
            }
            double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
            // Angle comes from the horizontal x/z direction and grade from rise over horizontal
            // run, both quantized by FlexibleRailBlock.
            int angle = FlexibleRailBlock.quantizeAngle(delta.x, delta.z);
            int grade = FlexibleRailBlock.quantizeGrade(delta.y, horizontal);
            nodes.add(new Node(acc.pos, angle, grade, delta.normalize(), acc.start, acc.end));
        }

        // One rail per whole block of curve length, less one, with at least one: a length of 10.3
        // costs 10, a length of 0.5 costs 1.
        int cost = Math.max(1, (int) Math.ceil(length) - 1);
        return new CurvePlan(nodes, cost, length);
    }

    private static Vec3 railSurface(Vec3 curvePoint) {
        return new Vec3(curvePoint.x, curvePoint.y - 0.4375D, curvePoint.z);
    }

    /**
     * Picks the direction the track should leave pos in, preferring any rail already there and
     * otherwise pointing flat toward the other end.
     */
    private static Vec3 endpointTangent(ServerLevel level, BlockPos pos, Vec3 toward) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof FlexibleRailBlock) {
            Vec3 t = FlexibleRailBlock.tangent(state);
            Vec3 opposite = t.scale(-1.0D);
            // A flexible rail's tangent runs both ways along its axis; the sign with the larger
            // dot product against toward is kept.
            return t.dot(toward) >= opposite.dot(toward) ? t : opposite;
        }
        if (state.getBlock() instanceof BaseRailBlock rail) {
            RailShape shape = rail.getRailDirection(state, level, pos, null);
            List<Direction> dirs = EngineCartEntity.railConnections(shape);
            // With no connections the flat direction toward the other end is used, otherwise the
            // first connection is the starting choice.
            Vec3 best = dirs.isEmpty() ? new Vec3(toward.x, 0.0D, toward.z).normalize() : directionVector(dirs.get(0));
            double bestDot = best.dot(toward);
            for (Direction d : dirs) {
                Vec3 candidate = directionVector(d);
                double dot = candidate.dot(toward);
                if (dot > bestDot) {
                    best = candidate;
                    bestDot = dot;
                }
            }
            Direction high = EngineCartEntity.highSide(shape);
            // On a sloped shape, leaving toward the high side tilts the tangent up: (1, 0.5, 0)
            // normalizes to about (0.894, 0.447, 0); leaving the other way tilts it down.
            if (high != null && best.x == high.getStepX() && best.z == high.getStepZ()) {
                best = new Vec3(best.x, 0.5D, best.z).normalize();
            }
            if (high != null && best.x == -high.getStepX() && best.z == -high.getStepZ()) {
                best = new Vec3(best.x, -0.5D, best.z).normalize();
            }
            return best;
        }
        Vec3 flat = new Vec3(toward.x, 0.0D, toward.z);
        // When the endpoints are stacked vertically the flat vector is zero, so +X is used to
        // avoid normalizing nothing.
        return flat.lengthSqr() < 0.00000001D ? new Vec3(1.0D, 0.0D, 0.0D) : flat.normalize();
    }

    /**
     * Returns null when every node can be built, otherwise a message naming the first failing
     * block; the two endpoints are never checked.
     */
    private static String validate(ServerLevel level, BlockPos a, BlockPos b, CurvePlan plan) {
        for (Node node : plan.nodes) {
            if (node.pos.equals(a) || node.pos.equals(b)) {
                continue;
            }
            BlockState existing = level.getBlockState(node.pos);
            // A block fails when it is neither air, replaceable, nor already a rail.
            if (!existing.isAir() && !existing.canBeReplaced() && !BaseRailBlock.isRail(existing)) {
                return "Planned track is blocked at " + shortPos(node.pos) + ".";
            }
            // Existing rails skip the support check; new track needs a sturdy top face on the
            // block below.
            if (!BaseRailBlock.isRail(existing)) {
                BlockPos support = node.pos.below();
                if (!level.getBlockState(support).isFaceSturdy(level, support, Direction.UP)) {
                    return "Planned track needs solid support under " + shortPos(node.pos) + ".";
                }
            }
        }
        return null;
    }

    private static void showPreview(ServerLevel level, CurvePlan plan) {
        // Draws at most about 180 to 360 particles: 500 nodes give a stride of 2 and 250
        // particles, while 179 nodes give a stride of 1.
        int stride = Math.max(1, plan.nodes.size() / 180);
        for (int i = 0; i < plan.nodes.size(); i += stride) {
            Node node = plan.nodes.get(i);
            Vec3 mid = node.start.add(node.end).scale(0.5D);
            // Each particle marks the middle of a segment, lifted 0.12 above the rail surface so
            // it can be seen.
            level.sendParticles(ParticleTypes.END_ROD, mid.x, mid.y + 0.12D, mid.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private static int countRails(Player player) {
        int total = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (isConsumableRail(stack)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * Returns true for zero or negative counts without touching the inventory.
     */
    private static boolean consumeRails(Player player, int count) {
        if (count <= 0) {
            return true;
        }
        // The total is checked first so that no stack is shrunk when the player holds too few
        // rails.
        if (countRails(player) < count) {
            return false;
        }
        Inventory inv = player.getInventory();
        int left = count;
        // Takes rails from the lowest slots first, stopping once the count is met.
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack stack = inv.getItem(i);
            if (isConsumableRail(stack)) {
                int take = Math.min(left, stack.getCount());
                stack.shrink(take);
                left -= take;
            }
        }
        inv.setChanged();
        return left == 0;
    }

    /**
     * Only block items for ordinary rails count; flexible rails are excluded so they are not spent
     * as building material.
     */
    private static boolean isConsumableRail(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem blockItem)) {
            return false;
        }
        return blockItem.getBlock() instanceof BaseRailBlock
                && !(blockItem.getBlock() instanceof FlexibleRailBlock);
    }

    private static Vec3 directionVector(Direction d) {
        return new Vec3(d.getStepX(), 0.0D, d.getStepZ());
    }

    /**
     * Cubic Bezier in Bernstein form; t = 0 gives startPoint and t = 1 gives endPoint.
     */
    private static Vec3 bezier(Vec3 startPoint, Vec3 control1, Vec3 control2, Vec3 endPoint, double t) {
        double u = 1.0D - t;
        return startPoint.scale(u * u * u)
                .add(control1.scale(3.0D * u * u * t))
                .add(control2.scale(3.0D * u * t * t))
                .add(endPoint.scale(t * t * t));
    }

    /**
     * First derivative of the same curve, the direction of travel at t; at t = 0 it is 3 *
     * (control1 - startPoint).
     */
    private static Vec3 bezierDerivative(Vec3 startPoint, Vec3 control1, Vec3 control2, Vec3 endPoint, double t) {
        double u = 1.0D - t;
        return control1.subtract(startPoint).scale(3.0D * u * u)
                .add(control2.subtract(control1).scale(6.0D * u * t))
                .add(endPoint.subtract(control2).scale(3.0D * t * t));
    }

    private static void setA(CompoundTag data, BlockPos pos, String dim) {
        data.putInt(AX, pos.getX());
        data.putInt(AY, pos.getY());
        data.putInt(AZ, pos.getZ());
        data.putString(DIM, dim);
        data.putBoolean(HAS_PREVIEW, false);
    }

    private static void clear(CompoundTag data) {
        data.remove(AX);
        data.remove(AY);
        data.remove(AZ);
        data.remove(DIM);
        data.remove(BX);
        data.remove(BY);
        data.remove(BZ);
        data.remove(HAS_PREVIEW);
    }

    private static String shortPos(BlockPos pos) {
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    /**
     * Accumulates one block's piece of the curve: start is fixed when the block is first reached
     * and end is moved forward by each later sample.
     */
    private static final class SegmentAccum {
        private final BlockPos pos;
        private final Vec3 start;
        private Vec3 end;

        private SegmentAccum(BlockPos pos, Vec3 start) {
            this.pos = pos;
            this.start = start;
            this.end = start;
        }
    }

    /**
     * The tangent is the normalized start-to-end delta of the block's segment, with start and end
     * on the rail surface.
     */
    private record Node(BlockPos pos, int angle, int grade, Vec3 tangent, Vec3 start, Vec3 end) {
    }

    /**
     * Cost is the number of rails consumeRails should take; length is the summed sample distance
     * in blocks.
     */
    private record CurvePlan(List<Node> nodes, int cost, double length) {
    }
}
