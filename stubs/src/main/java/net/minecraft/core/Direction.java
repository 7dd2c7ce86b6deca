// Stand-in for Minecraft's net.minecraft.core.Direction (not the game's code): the six block faces with their axes, steps and turns.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

public enum Direction implements StringRepresentable {
    DOWN("down", Axis.Y, AxisDirection.NEGATIVE, 0, -1, 0, -1),
    UP("up", Axis.Y, AxisDirection.POSITIVE, 0, 1, 0, -1),
    NORTH("north", Axis.Z, AxisDirection.NEGATIVE, 0, 0, -1, 2),
    SOUTH("south", Axis.Z, AxisDirection.POSITIVE, 0, 0, 1, 0),
    WEST("west", Axis.X, AxisDirection.NEGATIVE, -1, 0, 0, 1),
    EAST("east", Axis.X, AxisDirection.POSITIVE, 1, 0, 0, 3);

    private final String name;
    private final Axis axis;
    private final AxisDirection axisDirection;
    private final Vec3i normal;
    /** Horizontal index: SOUTH 0, WEST 1, NORTH 2, EAST 3 (clockwise from south); -1 for UP/DOWN. */
    private final int data2d;

    Direction(String name, Axis axis, AxisDirection axisDirection, int dx, int dy, int dz, int data2d) {
        this.name = name;
        this.axis = axis;
        this.axisDirection = axisDirection;
        this.normal = new Vec3i(dx, dy, dz);
        this.data2d = data2d;
    }

    public String getName() { return name; }

    @Override public String getSerializedName() { return name; }

    public Axis getAxis() { return axis; }

    public AxisDirection getAxisDirection() { return axisDirection; }

    public Vec3i getNormal() { return normal; }

    public int getStepX() { return normal.getX(); }

    public int getStepY() { return normal.getY(); }

    public int getStepZ() { return normal.getZ(); }

    public int get3DDataValue() { return ordinal(); }

    public int get2DDataValue() { return data2d; }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** Turned a quarter clockwise seen from above (NORTH to EAST); only for horizontal directions. */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    /** Yaw in degrees (SOUTH 0, WEST 90, NORTH 180, EAST 270). */
    public float toYRot() { return (data2d & 3) * 90.0F; }

    /**
     * Negative values wrap with floorMod, so -1 gives EAST, while the game takes the absolute
     * remainder, so -1 gives WEST there.
     */
    public static Direction from2DDataValue(int value) {
        return switch (Math.floorMod(value, 4)) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }

    /**
     * Here -1 gives EAST (index 5), while the game's absolute remainder gives UP (index 1).
     */
    public static Direction from3DDataValue(int value) { return values()[Math.floorMod(value, 6)]; }

    /** The horizontal direction a yaw (degrees) faces. */
    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }

    public static Direction byName(String name) {
        if (name == null) return null;
        for (Direction d : values()) if (d.name.equals(name)) return d;
        return null;
    }

    public static Direction fromAxisAndDirection(Axis axis, AxisDirection dir) {
        for (Direction d : values()) if (d.axis == axis && d.axisDirection == dir) return d;
        throw new IllegalArgumentException();
    }

    /** The direction closest to the given vector. */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        // Because the best dot starts at negative infinity, a zero vector gives DOWN, the first
        // constant, since every dot is 0. The game starts from the smallest positive float and
        // keeps NORTH for a zero vector.
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public static Direction getNearest(Vec3 v) { return getNearest(v.x, v.y, v.z); }

    @Override public String toString() { return name; }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x"), Y("y"), Z("z");

        private final String name;

        Axis(String name) { this.name = name; }

        public String getName() { return name; }

        @Override public String getSerializedName() { return name; }

        public boolean isVertical() { return this == Y; }

        public boolean isHorizontal() { return this != Y; }

        public Plane getPlane() { return this == Y ? Plane.VERTICAL : Plane.HORIZONTAL; }

        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }

        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }

        @Override public boolean test(Direction d) { return d != null && d.getAxis() == this; }

        @Override public String toString() { return name; }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) { this.step = step; }

        public int getStep() { return step; }

        public AxisDirection opposite() { return this == POSITIVE ? NEGATIVE : POSITIVE; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final List<Direction> faces;

        Plane(Direction... faces) { this.faces = List.of(faces); }

        @Override public Iterator<Direction> iterator() { return faces.iterator(); }

        public Stream<Direction> stream() { return faces.stream(); }

        public Direction[] toArray() { return faces.toArray(new Direction[0]); }

        @Override public boolean test(Direction d) { return d != null && faces.contains(d); }

        @Override public String toString() { return name().toLowerCase() + Arrays.toString(toArray()); }
    }
}
