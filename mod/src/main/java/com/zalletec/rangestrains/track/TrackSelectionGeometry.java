/*
 * Turns track segments into block-aligned selection boxes. Each segment is sampled every 0.38
 * blocks, and each sample gets a tangent-aligned footprint 0.84 wide and 0.46 long, reduced to its
 * axis-aligned bounds and spanning 0.075 below to 0.11 above the track point. addBox splits each
 * box across the block cells it overlaps and grows one bounds array per cell. shapes turns those
 * arrays into VoxelShapes, and occupiedCells keeps only the cell positions.
 */
package com.zalletec.rangestrains.track;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TrackSelectionGeometry {
    private static final double SAMPLE_STEP = 0.38;
    private static final double WIDTH = 0.42;
    private static final double HALF_LENGTH = 0.23;
    private static final double BELOW = 0.075;
    private static final double ABOVE = 0.11;

    private TrackSelectionGeometry() {
    }

    public static Map<BlockPos, VoxelShape> shapes(Collection<FlatTrackSegment> tracks) {
        Map<BlockPos, double[]> boxes = sampleBoxes(tracks);
        Map<BlockPos, VoxelShape> result = new HashMap<>(boxes.size());
        boxes.forEach((pos, bounds) -> result.put(pos,
                Shapes.box(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5])));
        return result;
    }

    public static Set<BlockPos> occupiedCells(Collection<FlatTrackSegment> tracks) {
        return Set.copyOf(sampleBoxes(tracks).keySet());
    }

    private static Map<BlockPos, double[]> sampleBoxes(Collection<FlatTrackSegment> tracks) {
        Map<BlockPos, double[]> boxes = new HashMap<>();
        for (FlatTrackSegment seg : tracks) {
            // Samples keep clear of both ends: a 1-block segment uses an inset of 0.28 and is
            // sampled at 0.28 and 0.66, while a 10-block segment runs from 0.55 to 9.45.
            double inset = Math.min(0.55, seg.length * 0.28);
            // The epsilon keeps rounding drift from dropping the last sample; a zero-length
            // segment still gets one sample at distance 0.
            for (double distance = inset; distance <= seg.length - inset + 1.0e-6; distance += SAMPLE_STEP) {
                Vec3 p = seg.pointAt(distance);
                Vec3 tangent = seg.directionAt(distance);
                // The tangent is rotated a quarter turn in the horizontal plane, and a vertical
                // tangent falls back to the x axis.
                Vec3 side = new Vec3(-tangent.z, 0.0, tangent.x);
                if (side.lengthSqr() < 1.0e-8)
                    side = new Vec3(1.0, 0.0, 0.0);
                side = side.normalize().scale(WIDTH);
                Vec3 front = new Vec3(tangent.x, 0.0, tangent.z);
                if (front.lengthSqr() < 1.0e-8)
                    front = new Vec3(0.0, 0.0, 1.0);
                front = front.normalize().scale(HALF_LENGTH);

                double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
                double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
                // The four corners of the rotated rectangle give its axis-aligned bounds; a
                // tangent along x gives x ±0.23 and z ±0.42, and a diagonal tangent gives a larger
                // square.
                for (int sx : new int[] { -1, 1 }) {
                    for (int sz : new int[] { -1, 1 }) {
                        Vec3 corner = p.add(side.scale(sx)).add(front.scale(sz));
                        minX = Math.min(minX, corner.x);
                        maxX = Math.max(maxX, corner.x);
                        minZ = Math.min(minZ, corner.z);
                        maxZ = Math.max(maxZ, corner.z);
                    }
                }
                addBox(boxes, minX, p.y - BELOW, minZ, maxX, p.y + ABOVE, maxZ);
            }
        }
        return boxes;
    }

    private static void addBox(Map<BlockPos, double[]> boxes, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {
        int x0 = (int) Math.floor(minX), x1 = (int) Math.floor(maxX);
        int y0 = (int) Math.floor(minY), y1 = (int) Math.floor(maxY);
        int z0 = (int) Math.floor(minZ), z1 = (int) Math.floor(maxZ);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    // Clips the box to this cell in cell-local 0..1 coordinates.
                    double cellMinX = Math.max(0.0, minX - x), cellMinY = Math.max(0.0, minY - y), cellMinZ = Math.max(0.0, minZ - z);
                    double cellMaxX = Math.min(1.0, maxX - x), cellMaxY = Math.min(1.0, maxY - y), cellMaxZ = Math.min(1.0, maxZ - z);
                    // Skips zero-width slivers, such as a box ending exactly on a cell edge, whose
                    // floor still reaches the next cell.
                    if (cellMaxX - cellMinX < 1.0e-5 || cellMaxY - cellMinY < 1.0e-5 || cellMaxZ - cellMinZ < 1.0e-5)
                        continue;
                    double[] bounds = boxes.computeIfAbsent(new BlockPos(x, y, z),
                            key -> new double[] { cellMinX, cellMinY, cellMinZ, cellMaxX, cellMaxY, cellMaxZ });
                    // Overlapping samples widen a cell's single box to the bounding box of all
                    // pieces, not their exact union.
                    bounds[0] = Math.min(bounds[0], cellMinX);
                    bounds[1] = Math.min(bounds[1], cellMinY);
                    bounds[2] = Math.min(bounds[2], cellMinZ);
                    bounds[3] = Math.max(bounds[3], cellMaxX);
                    bounds[4] = Math.max(bounds[4], cellMaxY);
                    bounds[5] = Math.max(bounds[5], cellMaxZ);
                }
    }
}
