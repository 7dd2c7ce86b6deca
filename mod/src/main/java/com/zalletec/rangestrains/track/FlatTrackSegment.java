/*
 * Models a track piece as a cubic Hermite curve between two points with end tangents. The
 * constructor samples it into a polyline with cumulative arc lengths, so callers address positions
 * by distance along it in blocks. pointAt and directionAt interpolate between the samples using a
 * binary search, project finds the nearest polyline point to an entity, and couldContain tests
 * against the bounding box of the samples. The class also keeps one paint colour per block of
 * length and converts itself to and from NBT, building a straight, level segment from tags that
 * lack tangents.
 */
package com.zalletec.rangestrains.track;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

public final class FlatTrackSegment {
    public final UUID id;
    public final Vec3 start;
    public final Vec3 end;
    public final Vec3 startTangent;
    public final Vec3 endTangent;
    /**
     * Normalised chord from start to end, or +X when the two points coincide; also the fallback
     * for directionAt.
     */
    public final Vec3 direction;
    public final double y;
    public final double length;
    public final int railsPaid;
    public final boolean legacy;
    
    /**
     * One entry per started block of length: -1 means unpainted, 0 to 15 is a colour.
     */
    private final int[] paint;
    private final Vec3[] samples;
    /**
     * distances[i] is the arc length from start to samples[i]; distances[0] stays 0.
     */
    private final double[] distances;
    /**
     * Bounding box of all samples, used only by couldContain.
     */
    private final double minX;
    private final double maxX;
    private final double minY;
    private final double maxY;
    private final double minZ;
    private final double maxZ;

    public int paintCount() { return paint.length; }
    
    /**
     * Index is floor(along) kept inside the array, e.g. along 2.7 gives 2 and negative along gives
     * 0.
     */
    public int paintAt(double along) {
        return paint[Math.max(
                0, Math.min(paint.length - 1, (int) Math.floor(along)))];
    }
    
    public int paintAtIndex(int index) { return paint[index]; }
    
    /**
     * Returns true only when the stored value actually changed; a bad index, a colour outside
     * -1..15 or an unchanged value all give false.
     */
    public boolean setPaint(int index, int color) {
        if (index < 0 || index >= paint.length || color < -1
                || color > 15 || paint[index] == color) return false;
        paint[index] = color;
        return true;
    }
    
    public int[] copyPaint() { return paint.clone(); }
    
    /**
     * Resets to unpainted, then copies valid entries up to the shorter of the two lengths; invalid
     * entries stay -1.
     */
    public void loadPaint(int[] loaded) {
        Arrays.fill(paint, -1);
        if (loaded == null) return;
        for (int i = 0; i < Math.min(loaded.length, paint.length); i++) {
            if (loaded[i] >= -1 && loaded[i] <= 15) paint[i] = loaded[i];
        }
    }

    /**
     * Puts the end at the start's height and makes both tangents the horizontal chord, which turns
     * the Hermite curve into a straight line. The segment is marked legacy with railsPaid 0.
     */
    public FlatTrackSegment(UUID id, Vec3 start, Vec3 end) {
        this(id, start,
                new Vec3(end.x - start.x, 0, end.z - start.z),
                new Vec3(end.x, start.y, end.z),
                new Vec3(end.x - start.x, 0, end.z - start.z),
                0, true);
    }

    public FlatTrackSegment(UUID id, Vec3 start, Vec3 startTangent,
                            Vec3 end, Vec3 endTangent, int railsPaid,
                            boolean legacy) {
        this.id = id;
        this.start = start;
        this.end = end;
        this.startTangent = startTangent;
        this.endTangent = endTangent;
        this.railsPaid = railsPaid;
        this.legacy = legacy;
        this.y = start.y;
        Vec3 chord = end.subtract(start);
        this.direction = chord.lengthSqr() > 1.0e-6
                ? chord.normalize()
                : new Vec3(1, 0, 0);

        // About 10 samples per block of chord plus a fifth of each tangent length, clamped to
        // 40..4096. For example, a chord of 10 with tangents of length 10 gives (10+2+2)*10 = 140.
        int count = Math.max(40, Math.min(4096, (int) Math.ceil(
                (chord.length() + startTangent.length() * 0.2
                        + endTangent.length() * 0.2) * 10.0)));
        this.samples = new Vec3[count + 1];
        this.distances = new double[count + 1];
        this.samples[0] = start;
        double nextMinX = start.x;
        double nextMaxX = start.x;
        double nextMinY = start.y;
        double nextMaxY = start.y;
        double nextMinZ = start.z;
        double nextMaxZ = start.z;
        for (int i = 1; i <= count; i++) {
            this.samples[i] = evaluate((double) i / count);
            nextMinX = Math.min(nextMinX, samples[i].x);
            nextMaxX = Math.max(nextMaxX, samples[i].x);
            nextMinY = Math.min(nextMinY, samples[i].y);
            nextMaxY = Math.max(nextMaxY, samples[i].y);
            nextMinZ = Math.min(nextMinZ, samples[i].z);
            nextMaxZ = Math.max(nextMaxZ, samples[i].z);
            this.distances[i] = this.distances[i - 1]
                    + samples[i].distanceTo(samples[i - 1]);
        }
        this.length = distances[count];
        // Paint length is ceil(length) and at least 1, e.g. length 7.3 gives 8 cells.
        this.paint = new int[Math.max(1, (int) Math.ceil(length))];
        Arrays.fill(paint, -1);
        minX = nextMinX;
        maxX = nextMaxX;
        minY = nextMinY;
        maxY = nextMaxY;
        minZ = nextMinZ;
        maxZ = nextMaxZ;
    }

    /**
     * Uses block-centre X/Z and puts both points at the first block's Y plus the rail surface
     * height; the second block's Y is ignored.
     */
    public static FlatTrackSegment between(BlockPos first, BlockPos second) {
        Vec3 start = new Vec3(first.getX() + 0.5, first.getY() + TrackCartGeometry.RAIL_SURFACE_IN_BLOCK, first.getZ() + 0.5);
        Vec3 end = new Vec3(second.getX() + 0.5, first.getY() + TrackCartGeometry.RAIL_SURFACE_IN_BLOCK, second.getZ() + 0.5);
        return new FlatTrackSegment(UUID.randomUUID(), start, end);
    }

    /**
     * Cubic Hermite basis: t=0 yields start and t=1 yields end, with the tangents shaping the path
     * in between.
     */
    private Vec3 evaluate(double t) {
        double t2 = t * t;
        double t3 = t2 * t;
        return start.scale(2 * t3 - 3 * t2 + 1)
                .add(startTangent.scale(t3 - 2 * t2 + t))
                .add(end.scale(-2 * t3 + 3 * t2))
                .add(endTangent.scale(t3 - t2));
    }

    public Vec3 pointAt(double along) {
        if (along <= 0) {
            return start;
        }
        if (along >= length) {
            return end;
        }
        int low = 0;
        int high = distances.length - 1;
        // Narrows to neighbouring samples with distances[low] <= along < distances[high], then
        // interpolates linearly between them.
        while (low + 1 < high) {
            int middle = (low + high) >>> 1;
            if (distances[middle] <= along) {
                low = middle;
            } else {
                high = middle;
            }
        }
        double span = distances[high] - distances[low];
        // A zero-length span between duplicate samples would divide by zero, so it takes the lower
        // sample.
        double fraction = span > 1.0e-9 ? (along - distances[low]) / span : 0;
        return samples[low].lerp(samples[high], fraction);
    }
    
    /**
     * Central difference over ±0.08 blocks, cut short at the ends, so the result stays one-sided
     * at 0 and length.
     */
    public Vec3 directionAt(double along) {
        double behind = Math.max(0, along - 0.08);
        double ahead = Math.min(length, along + 0.08);
        Vec3 tangent = pointAt(ahead).subtract(pointAt(behind));
        return tangent.lengthSqr() > 1.0e-9 ? tangent.normalize() : direction;
    }
    
    public boolean couldContain(Vec3 p, double radius) {
        // The cart's Y is lowered by CART_Y_OFFSET to rail height before comparing it with the
        // sample box.
        double railY = p.y - TrackCartGeometry.CART_Y_OFFSET;
        return p.x >= minX - radius && p.x <= maxX + radius
                && railY >= minY - radius && railY <= maxY + radius
                && p.z >= minZ - radius && p.z <= maxZ + radius;
    }

    public record Projection(Vec3 point, double along, double lateralDistSq) {}

    /**
     * Converts the entity position to spline space, then clamps the closest point onto every
     * polyline piece and keeps the nearest. Its along is interpolated from distances, and
     * lateralDistSq is the full squared 3D distance. If every piece is degenerate, the result is
     * start, along 0 and infinite distance.
     */
    public Projection project(Vec3 entityPos) {
        double best = Double.POSITIVE_INFINITY;
        double bestAlong = 0;
        Vec3 bestPoint = start;
        Vec3 splinePos = TrackCartGeometry.splinePoint(entityPos);
        for (int i = 1; i < samples.length; i++) {
            Vec3 a = samples[i - 1];
            Vec3 b = samples[i];
            Vec3 segment = b.subtract(a);
            double segmentLenSq = segment.lengthSqr();
            if (segmentLenSq < 1.0e-12) {
                continue;
            }
            double t = Math.max(0, Math.min(1, splinePos.subtract(a).dot(segment) / segmentLenSq));
            Vec3 point = a.add(segment.scale(t));
            double distSq = point.distanceToSqr(splinePos);
            if (distSq < best) {
                best = distSq;
                bestAlong = distances[i - 1] + (distances[i] - distances[i - 1]) * t;
                bestPoint = point;
            }
        }
        return new Projection(bestPoint, bestAlong, best);
    }

    public float yawDegrees() {
        return yawDegrees(length / 2.0);
    }
    
    public float yawDegrees(double along) {
        Vec3 forward = directionAt(along);
        // A forward of +Z gives 0 degrees and +X gives -90.
        return (float) Math.toDegrees(Math.atan2(-forward.x, forward.z));
    }

    /**
     * Tangents are always written, so a saved segment reloads through the full constructor.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putDouble("sx", start.x);
        tag.putDouble("sy", start.y);
        tag.putDouble("sz", start.z);
        tag.putDouble("ex", end.x);
        tag.putDouble("ey", end.y);
        tag.putDouble("ez", end.z);
        tag.putDouble("stx", startTangent.x);
        tag.putDouble("sty", startTangent.y);
        tag.putDouble("stz", startTangent.z);
        tag.putDouble("etx", endTangent.x);
        tag.putDouble("ety", endTangent.y);
        tag.putDouble("etz", endTangent.z);
        tag.putIntArray("paint", this.paint);
        tag.putInt("railsPaid", railsPaid);
        tag.putBoolean("legacy", legacy);
        return tag;
    }

    public static FlatTrackSegment load(CompoundTag tag) {
        UUID id = tag.getUUID("id");
        Vec3 start = new Vec3(tag.getDouble("sx"), tag.getDouble("sy"), tag.getDouble("sz"));
        Vec3 end = new Vec3(tag.getDouble("ex"), tag.getDouble("ey"), tag.getDouble("ez"));
        // Tags without tangent keys go through the two-point constructor, which marks them legacy
        // and makes them straight and level.
        if (!tag.contains("stx")) {
            FlatTrackSegment legacy = new FlatTrackSegment(id, start, end);
            if (tag.contains("paint", Tag.TAG_INT_ARRAY)) {
                legacy.loadPaint(tag.getIntArray("paint"));
            }
            return legacy;
        }
        Vec3 startTangent = new Vec3(tag.getDouble("stx"), tag.getDouble("sty"), tag.getDouble("stz"));
        Vec3 endTangent = new Vec3(tag.getDouble("etx"), tag.getDouble("ety"), tag.getDouble("etz"));
        FlatTrackSegment segment = new FlatTrackSegment(id, start, startTangent, end, endTangent,
                tag.getInt("railsPaid"), tag.getBoolean("legacy"));
        if (tag.contains("paint", Tag.TAG_INT_ARRAY)) {
            segment.loadPaint(tag.getIntArray("paint"));
        }
        return segment;
    }
}
