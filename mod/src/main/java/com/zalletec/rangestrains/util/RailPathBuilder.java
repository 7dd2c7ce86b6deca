/*
 * Plans and lays a minecart rail line between two block positions. build traces a chain of cells
 * that only ever step across block faces, with height spread evenly over the horizontal travel,
 * using continuousPath. It then moves each middle cell's height onto nearby sturdy ground with
 * resolveY, clamping it so the end height stays reachable. Finally shapesForPath gives every cell
 * a straight, sloped or corner RailShape from its neighbours. place writes the resulting Placement
 * list into the level; the class keeps no state of its own.
 */
package com.zalletec.rangestrains.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;

public final class RailPathBuilder {

    /**
     * Cap on the Manhattan distance from start to end; a farther request yields an empty plan.
     */
    public static final int MAX_DISTANCE = 256;

    /**
     * One planned rail cell: the block to fill and the shape the rail there should take.
     */
    public record Placement(BlockPos pos, RailShape shape) {}

    private RailPathBuilder() {}

    /**
     * Returns an empty list when start equals end, when they are over MAX_DISTANCE apart, or when
     * the path has fewer than two cells. Otherwise it returns one Placement per path cell, with
     * the first at start and the last at end.
     */
    public static List<Placement> build(Level level, BlockPos start, BlockPos end) {
        if (start.equals(end)) {
            return List.of();
        }
        // Height counts too, e.g. (0,64,0) to (10,70,5) gives 10 + 6 + 5 = 21.
        int dist = Math.abs(start.getX() - end.getX())
                + Math.abs(start.getY() - end.getY())
                + Math.abs(start.getZ() - end.getZ());
        if (dist > MAX_DISTANCE) {
            return List.of();
        }

        List<BlockPos> cells = continuousPath(start, end);
        if (cells.size() < 2) {
            return List.of();
        }

        // Resolve terrain Y per column; start and end stay fixed.
        List<BlockPos> supported = new ArrayList<>(cells.size());
        for (int i = 0; i < cells.size(); i++) {
            BlockPos c = cells.get(i);
            if (i == 0) {
                supported.add(start);
            } else if (i == cells.size() - 1) {
                supported.add(end);
            } else {
                // Middle cells keep only their X and Z; height is re-chosen from terrain starting
                // at the previous cell, so it can differ from the interpolated one, but it stays
                // within one block per remaining cell of the end height, so the path still reaches it.
                int y = resolveY(level, c.getX(), c.getZ(), supported.get(i - 1).getY(), end.getY());
                // Steps still to go. Example: with end height 64 and left 2, a ground height of 70
                // is clamped to 66 and 60 to 62.
                int left = cells.size() - 1 - i;
                y = Math.max(end.getY() - left, Math.min(end.getY() + left, y));
                supported.add(new BlockPos(c.getX(), y, c.getZ()));
            }
        }

        return shapesForPath(supported);
    }

    /**
     * Bresenham-style step along XZ; interpolates Y so ramps are walked one elevation step at a time.
     */
    private static List<BlockPos> continuousPath(BlockPos start, BlockPos end) {
        // Every cell after the first is appended through insertCardinalSteps, so consecutive cells
        // always share a face. The loop is capped at 520 iterations, and any gap still left to end
        // is bridged after it.
        List<BlockPos> path = new ArrayList<>();
        int x = start.getX();
        int y = start.getY();
        int z = start.getZ();

        int endX = end.getX();
        int endY = end.getY();
        int endZ = end.getZ();

        int dx = Math.abs(endX - x);
        int dz = Math.abs(endZ - z);

        int sx = x < endX ? 1 : -1;
        int sy = y < endY ? 1 : -1;
        int sz = z < endZ ? 1 : -1;

        path.add(new BlockPos(x, y, z));

        int err = dx - dz;
        int totalHoriz = dx + dz;
        int guard = 0;
        int maxSteps = 520;

        while ((x != endX || z != endZ || y != endY) && guard++ < maxSteps) {
            // With X and Z both reached, the remaining height difference is climbed in place, one
            // block per iteration.
            if (x == endX && z == endZ) {
                y += sy;
                path.add(new BlockPos(x, y, z));
                continue;
            }

            int twiceErr = 2 * err;
            boolean stepX = false;
            boolean stepZ = false;
            if (twiceErr > -dz && x != endX) {
                err -= dz;
                x += sx;
                stepX = true;
            }
            if (twiceErr < dx && z != endZ) {
                err += dx;
                z += sz;
                stepZ = true;
            }
            // Never take a diagonal (two corner-adjacent) step — rails cannot connect across it.
            // If Bresenham wanted both, advance along exactly one axis for this segment.
            if (stepX && stepZ) {
                // Undoes the Z half of a diagonal step, including its change to err, so this
                // iteration moves along X only and Z catches up in a later one.
                z -= sz;
                err -= dx;
            } else if (!stepX && !stepZ) {
                // Guard against dead steps on very steep 2D slopes.
                if (dx >= dz && x != endX) {
                    x += sx;
                } else if (z != endZ) {
                    z += sz;
                } else if (y != endY) {
                    y += sy;
                }
            }

            // Spread Y linearly over horizontal travel; insert cardinal-only steps if needed.
            if (totalHoriz > 0 && y != endY) {
                int horizDone = Math.abs(x - start.getX()) + Math.abs(z - start.getZ());
                // Example: start y 64, end y 66, horizontal total 4. After one step horizDone is
                // 1, giving 64 + round(0.5) = 65. Height moves at most one block toward the target
                // per iteration.
                int targetY = start.getY() + (int) Math.round((double) (endY - start.getY()) * horizDone / totalHoriz);
                if (targetY != y) {
                    y += Integer.compare(targetY, y);
                }
            }

            BlockPos next = new BlockPos(x, y, z);
            BlockPos last = path.get(path.size() - 1);
            if (!next.equals(last)) {
                // Appends face steps from last to next, keeping the chain connected even if next
                // is more than one step away.
                insertCardinalSteps(path, last, next);
            }
        }

        BlockPos last = path.get(path.size() - 1);
        if (!last.equals(end)) {
            // Bridges whatever remains when the guard stopped the loop before reaching end.
            insertCardinalSteps(path, last, end);
        }
        return path;
    }

    /**
     * Walks {@code from} -> {@code to} one cardinal step at a time (X, then Z), the height moving
     * with each step, since a rail climbs one block per column; only with no horizontal step left
     * does it climb in place. Rails may only connect across faces, never corners.
     */
    private static void insertCardinalSteps(List<BlockPos> path, BlockPos from, BlockPos to) {
        int x = from.getX();
        int y = from.getY();
        int z = from.getZ();
        int guard = 0;
        // from itself is not added, and each iteration appends one cell, up to 512. Example:
        // (0,64,0) to (2,66,1) yields (1,65,0), (2,66,0), (2,66,1).
        while ((x != to.getX() || y != to.getY() || z != to.getZ()) && guard++ < 512) {
            if (x != to.getX()) {
                x += Integer.compare(to.getX(), x);
            } else if (z != to.getZ()) {
                z += Integer.compare(to.getZ(), z);
            }
            if (y != to.getY()) {
                y += Integer.compare(to.getY(), y);
            }
            path.add(new BlockPos(x, y, z));
        }
    }

    private static int resolveY(Level level, int x, int z, int prevY, int endY) {
        // Heights are tried in the order prevY, prevY-1, prevY+1, prevY-2, prevY+2; with dy 0
        // every sign gives prevY. The first height wins whose block below has a sturdy top face
        // and whose own block is replaceable or already a rail.
        for (int dy = 0; dy <= 2; dy++) {
            for (int sign : new int[]{0, -1, 1}) {
                if (sign == 0 && dy > 0) {
                    continue;
                }
                int y = prevY + sign * dy;
                BlockPos below = new BlockPos(x, y - 1, z);
                BlockPos at = new BlockPos(x, y, z);
                BlockState belowState = level.getBlockState(below);
                BlockState atState = level.getBlockState(at);
                if (belowState.isFaceSturdy(level, below, Direction.UP)
                        && (atState.canBeReplaced() || BaseRailBlock.isRail(atState))) {
                    return y;
                }
            }
        }
        // No ground found nearby — still advance toward end height so we never flat-lock early.
        int towardEnd = prevY + Integer.compare(endY, prevY);
        return Math.max(level.getMinBuildHeight() + 1, towardEnd);
    }

    /**
     * Each cell's shape comes from the direction it is entered (in) and left (outDir). Endpoints
     * have only one of these, and a lone cell gets NORTH_SOUTH.
     */
    private static List<Placement> shapesForPath(List<BlockPos> path) {
        List<Placement> out = new ArrayList<>(path.size());
        for (int i = 0; i < path.size(); i++) {
            BlockPos cur = path.get(i);
            Direction in = null;
            Direction outDir = null;
            if (i > 0) {
                in = cardinalDirection(path.get(i - 1), cur);
            }
            if (i < path.size() - 1) {
                outDir = cardinalDirection(cur, path.get(i + 1));
            }

            RailShape shape;
            if (in == null && outDir == null) {
                shape = RailShape.NORTH_SOUTH;
            } else if (in == null) {
                shape = shapeFromTravel(cur, path.get(i + 1), outDir);
            } else if (outDir == null) {
                shape = shapeFromTravel(path.get(i - 1), cur, in);
            } else if (in.getAxis() == outDir.getAxis()) {
                // On a straight run the slope comes from the two neighbours. Heading east with the
                // previous cell at 64 and the next at 65 gives ASCENDING_EAST, while a drop
                // ascends toward the side the path came from.
                int dy = path.get(i + 1).getY() - path.get(i - 1).getY();
                if (dy > 0) {
                    shape = ascendingToward(outDir);
                } else if (dy < 0) {
                    shape = ascendingToward(in.getOpposite());
                } else {
                    shape = straightFor(in);
                }
            } else {
                // in.getOpposite() points back at the previous cell, so the corner joins that side
                // with outDir. Entering eastward then turning south gives cornerFor(WEST, SOUTH) =
                // SOUTH_WEST.
                shape = cornerFor(in.getOpposite(), outDir);
            }
            out.add(new Placement(cur, shape));
        }
        return out;
    }

    /**
     * The larger horizontal difference decides, with X winning ties. A purely vertical step, from
     * climbing in place, maps to NORTH when rising and SOUTH when falling.
     */
    private static Direction cardinalDirection(BlockPos from, BlockPos to) {
        int dx = to.getX() - from.getX();
        int dy = to.getY() - from.getY();
        int dz = to.getZ() - from.getZ();
        if (Math.abs(dx) >= Math.abs(dz) && dx != 0) {
            return dx > 0 ? Direction.EAST : Direction.WEST;
        }
        if (dz != 0) {
            return dz > 0 ? Direction.SOUTH : Direction.NORTH;
        }
        return dy >= 0 ? Direction.NORTH : Direction.SOUTH;
    }

    /**
     * Used for the two endpoints: the rail rises toward dir when to is higher than from, and away
     * from dir when lower.
     */
    private static RailShape shapeFromTravel(BlockPos from, BlockPos to, Direction dir) {
        int dy = to.getY() - from.getY();
        if (dy > 0) {
            return ascendingToward(dir);
        }
        if (dy < 0) {
            return ascendingToward(dir.getOpposite());
        }
        return straightFor(dir);
    }

    private static RailShape straightFor(Direction direction) {
        return direction.getAxis() == Direction.Axis.X ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH;
    }

    private static RailShape ascendingToward(Direction highSide) {
        return switch (highSide) {
            case NORTH -> RailShape.ASCENDING_NORTH;
            case SOUTH -> RailShape.ASCENDING_SOUTH;
            case EAST -> RailShape.ASCENDING_EAST;
            case WEST -> RailShape.ASCENDING_WEST;
            // UP and DOWN have no ascending shape and fall back to flat NORTH_SOUTH.
            default -> RailShape.NORTH_SOUTH;
        };
    }

    private static RailShape cornerFor(Direction a, Direction b) {
        // Vertical directions are replaced by NORTH and EAST. If the two sides form no corner, for
        // example both lie on one axis, the straight shape of d1's axis is returned.
        Direction d1 = a.getAxis().isHorizontal() ? a : Direction.NORTH;
        Direction d2 = b.getAxis().isHorizontal() ? b : Direction.EAST;
        boolean n = d1 == Direction.NORTH || d2 == Direction.NORTH;
        boolean s = d1 == Direction.SOUTH || d2 == Direction.SOUTH;
        boolean e = d1 == Direction.EAST || d2 == Direction.EAST;
        boolean w = d1 == Direction.WEST || d2 == Direction.WEST;
        if (n && e) {
            return RailShape.NORTH_EAST;
        }
        if (n && w) {
            return RailShape.NORTH_WEST;
        }
        if (s && e) {
            return RailShape.SOUTH_EAST;
        }
        if (s && w) {
            return RailShape.SOUTH_WEST;
        }
        return straightFor(d1);
    }

    /**
     * @return number of rail blocks actually written (non air-replaceable cells are skipped unless they already are rails).
     */
    public static int place(Level level, List<Placement> placements, boolean placeSupports) {
        int placed = 0;
        for (Placement p : placements) {
            BlockPos pos = p.pos();
            BlockPos below = pos.below();
            // Support planks use flag 3, which notifies neighbours as well as clients; only
            // replaceable blocks under a cell are filled.
            if (placeSupports && level.getBlockState(below).canBeReplaced()) {
                level.setBlock(below, Blocks.OAK_PLANKS.defaultBlockState(), 3);
            }

            BlockState existing = level.getBlockState(pos);
            // Non-replaceable blocks that are not rails are left as they are and not counted. An
            // existing rail of any kind is overwritten with a plain rail and counted.
            if (!existing.canBeReplaced() && !BaseRailBlock.isRail(existing)) {
                continue;
            }

            BlockState railState = Blocks.RAIL.defaultBlockState();
            // The planned shape is applied only when the plain rail's SHAPE property accepts it;
            // otherwise its default shape stays.
            if (railState.hasProperty(RailBlock.SHAPE)
                    && RailBlock.SHAPE.getPossibleValues().contains(p.shape())) {
                railState = railState.setValue(RailBlock.SHAPE, p.shape());
            }
            // Flag 2 sends the change to clients without notifying neighbouring blocks.
            level.setBlock(pos, railState, 2);
            placed++;
        }

        // Second pass: force the computed shape onto rails whose shape differs from it.
        for (Placement p : placements) {
            // Only plain RailBlock states are rechecked. Their shape is set again when it no
            // longer matches the plan after the first pass, for example if the block adjusted
            // itself as rails were placed next to it.
            BlockState state = level.getBlockState(p.pos());
            if (state.getBlock() instanceof RailBlock && state.hasProperty(RailBlock.SHAPE)
                    && RailBlock.SHAPE.getPossibleValues().contains(p.shape())
                    && state.getValue(RailBlock.SHAPE) != p.shape()) {
                level.setBlock(p.pos(), state.setValue(RailBlock.SHAPE, p.shape()), 2);
            }
        }

        // Counts the cells written in the first pass; reshaping in the second pass adds nothing.
        return placed;
    }
}
