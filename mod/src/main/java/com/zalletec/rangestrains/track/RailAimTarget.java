/*
 * Picks which rail anchor block a player is aiming at, for server-side use. find starts from the
 * player's eye and look ray and returns the anchor whose attach point lies nearest the ray.
 * findNearHit starts from an existing block hit and searches the blocks around it. Both use
 * isVisibleAim, which limits range with reach (6 blocks in creative, 5 otherwise) and requires a
 * clear collision ray. Anchor tests and attach points come from RailSplineBuilder, so aiming and
 * spline building share one notion of where an anchor sits.
 */
package com.zalletec.rangestrains.track;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server-authoritative aim targeting for rail anchors. */
public final class RailAimTarget {
    private RailAimTarget() {
    }

    public static double reach(Player player) {
        return player.getAbilities().instabuild ? 6.0D : 5.0D;
    }

    /**
     * Returns the anchor block being aimed at, or null when none qualifies; it uses the same reach
     * as isVisibleAim.
     */
    public static BlockPos find(Level level, Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        double reach = reach(player);

        // Use collision shapes as a wall limit, but keep outline ownership for solid rail blocks.
        BlockHitResult wall = level.clip(new ClipContext(eye, eye.add(look.scale(reach)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The march below may run 0.45 past the first collider hit, so an anchor just inside the
        // struck block can still win. Example: a wall hit 3.2 away with reach 5 gives wallT 3.65.
        double wallT = wall.getType() == HitResult.Type.MISS
                ? reach
                : Math.min(reach, eye.distanceTo(wall.getLocation()) + 0.45D);

        BlockHitResult outline = level.clip(new ClipContext(eye, eye.add(look.scale(reach)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        BlockPos rayTarget = outline.getBlockPos();
        // A direct outline hit on a visible anchor wins outright, so the looser proximity search
        // only runs when the ray misses rail blocks.
        if (RailSplineBuilder.isAnchor(level.getBlockState(rayTarget)) && isVisibleAim(level, player, rayTarget)) return rayTarget;

        // Candidates found by the march get no isVisibleAim check; wallT alone keeps them from
        // lying behind walls.
        BlockPos best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        // Samples at 0.15, 0.25, 0.35 and so on; the 1.0E-4 slack keeps the last step when
        // repeated 0.1 additions drift just above wallT.
        for (double distance = 0.15D; distance <= wallT + 1.0E-4D; distance += 0.1D) {
            Vec3 point = eye.add(look.scale(distance));
            BlockPos center = BlockPos.containing(point);
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos pos = center.offset(dx, dy, dz);
                        if (!RailSplineBuilder.isAnchor(level.getBlockState(pos))) continue;
                        Vec3 anchor = RailSplineBuilder.attachPoint(level, pos);
                        double adx = Math.abs(point.x - anchor.x);
                        double ady = Math.abs(point.y - anchor.y);
                        double adz = Math.abs(point.z - anchor.z);
                        // The window is ±0.7 horizontally and ±0.62 vertically around the attach
                        // point, measured from the sample point.
                        if (adx > 0.7D
                                || adz > 0.7D
                                || ady > 0.62D) continue;

                        // Vertical error is weighted 1.5 times, and the tiny distance term breaks
                        // ties toward nearer samples. Example: offsets x 0.3, y 0.2, z 0 give 0.09
                        // + 0.06 = 0.15.
                        double score = adx * adx + adz * adz + ady * ady * 1.5D + distance * 0.0001D;
                        if (score < bestScore) {
                            bestScore = score;
                            best = pos;
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Resolve a use-click hit to the closest visible anchor in the blocks around the clicked one.
     */
    public static BlockPos findNearHit(Level level, Player player, BlockHitResult hit) {
        BlockPos rawHit = hit.getBlockPos();
        // The clicked block wins when it is itself a visible anchor.
        if (RailSplineBuilder.isAnchor(level.getBlockState(rawHit)) && isVisibleAim(level, player, rawHit)) return rawHit;

        Vec3 location = hit.getLocation();
        BlockPos best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The search covers one layer below and two above the clicked block, so clicks on
                // a block beside or under a raised rail still find it.
                for (int dy = -1; dy <= 2; dy++) {
                    BlockPos pos = rawHit.offset(dx, dy, dz);
                    if (!RailSplineBuilder.isAnchor(level.getBlockState(pos))) continue;

                    Vec3 anchor = RailSplineBuilder.attachPoint(level, pos);
                    double offsetX = location.x - anchor.x;
                    double offsetY = location.y - anchor.y;
                    double offsetZ = location.z - anchor.z;
                    if (Math.abs(offsetX) > 0.82D || Math.abs(offsetY) > 1.10D || Math.abs(offsetZ) > 0.82D) continue;

                    // Vertical offset counts only 0.75 as much here, because the window already
                    // allows up to 1.10 vertically.
                    double score = offsetX * offsetX + offsetY * offsetY * 0.75D + offsetZ * offsetZ;
                    // The ray test runs only for candidates that would improve the score, which
                    // avoids clip calls for losing anchors.
                    if (score < bestScore && isVisibleAim(level, player, pos)) {
                        bestScore = score;
                        best = pos;
                    }
                }
            }
        }
        return best;
    }

    public static boolean isVisibleAim(Level level, Player player, BlockPos center) {
        if (!level.hasChunkAt(center) || !RailSplineBuilder.isAnchor(level.getBlockState(center))) return false;
        Vec3 eye = player.getEyePosition();
        Vec3 anchor = RailSplineBuilder.attachPoint(level, center);
        double reach = reach(player);
        // The range allows 0.75 beyond reach; for example, a survival reach of 5 allows 5.75, so
        // the squared limit is 33.0625.
        if (anchor.subtract(eye).lengthSqr() > (reach + 0.75D) * (reach + 0.75D)) return false;

        BlockHitResult wall = level.clip(new ClipContext(eye, anchor,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A collider hit counts as clear if it is within 0.15 of the anchor distance, so the
        // rail's own block or surface near the attach point does not block it.
        return wall.getType() == HitResult.Type.MISS
                || eye.distanceTo(wall.getLocation()) + 0.15D >= eye.distanceTo(anchor);
    }
}
