// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape (not the game's code): a block-local shape kept as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }

    /** The boxes in block-local coordinates. */
    public List<AABB> toAabbs() { return boxes; }

    /** The bounding box of all parts; throws for an empty shape, as the game does. */
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB a : boxes) b = b.minmax(a);
        return b;
    }

    public double min(net.minecraft.core.Direction.Axis axis) {
        return boxes.isEmpty() ? Double.POSITIVE_INFINITY : axis.choose(bounds().minX, bounds().minY, bounds().minZ);
    }

    public double max(net.minecraft.core.Direction.Axis axis) {
        return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : axis.choose(bounds().maxX, bounds().maxY, bounds().maxZ);
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList());
    }

    /** The nearest hit of the segment on this shape placed at pos, or null. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        Vec3 best = null;
        for (AABB b : boxes) {
            Optional<Vec3> hit = b.move(pos).clip(from, to);
            if (hit.isPresent() && (best == null || hit.get().distanceToSqr(from) < best.distanceToSqr(from))) best = hit.get();
        }
        if (best == null) return null;
        Vec3 d = to.subtract(from);
        return new BlockHitResult(best, net.minecraft.core.Direction.getNearest(-d.x, -d.y, -d.z), pos, false);
    }
}
