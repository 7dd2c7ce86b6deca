// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.AbstractMinecart (not the game's code): a cart that
// moves by its delta movement and, on a rail, keeps to the rail's centre line at rail height. It has NeoForge's
// speed-cap members and calls the rail's onMinecartPass. No collisions, pushing or powered-rail physics.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractMinecart extends Entity {
    /** Height of the cart's bottom above the rail block's floor (the rail's thickness). */
    private static final double RAIL_HEIGHT = 0.0625;
    private static final double GRAVITY = 0.04;
    private static final double DRAG = 0.997;

    private float currentCartSpeedCapOnRail = getMaxCartSpeedOnRail();

    protected AbstractMinecart(EntityType<?> type, Level level) {
        super(type, level);
    }

    protected AbstractMinecart(EntityType<?> type, Level level, double x, double y, double z) {
        this(type, level);
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
    }

    /** Makes a vanilla cart of the given type (not yet added to the level). */
    public static AbstractMinecart createMinecart(ServerLevel level, double x, double y, double z, Type type, ItemStack stack, Player player) {
        AbstractMinecart cart = switch (type) {
            case CHEST -> new MinecartChest(EntityType.CHEST_MINECART, level);
            case HOPPER -> new MinecartHopper(EntityType.HOPPER_MINECART, level);
            // The stand-in has no furnace, TNT, spawner or command block carts: they come out as plain carts.
            default -> new Minecart(EntityType.MINECART, level);
        };
        cart.setPos(x, y, z);
        cart.xo = x;
        cart.yo = y;
        cart.zo = z;
        return cart;
    }

    public abstract Type getMinecartType();

    protected abstract Item getDropItem();

    public ItemStack getPickResult() { return new ItemStack(getDropItem()); }

    // ---- display block (what the renderer draws inside the cart) ----
    public BlockState getDefaultDisplayBlockState() { return Blocks.AIR.defaultBlockState(); }
    public int getDefaultDisplayOffset() { return 6; }
    public BlockState getDisplayBlockState() { return getDefaultDisplayBlockState(); }
    public int getDisplayOffset() { return getDefaultDisplayOffset(); }

    // ---- NeoForge speed members ----
    public float getMaxCartSpeedOnRail() { return 1.2F; }
    public float getCurrentCartSpeedCapOnRail() { return currentCartSpeedCapOnRail; }
    public void setCurrentCartSpeedCapOnRail(float value) { currentCartSpeedCapOnRail = Math.min(value, getMaxCartSpeedOnRail()); }
    public double getMaxSpeedWithRail() { return Math.min(getCurrentCartSpeedCapOnRail(), getMaxCartSpeedOnRail()); }

    /** The rail block the cart is on: its own block, or the one below. */
    public BlockPos getCurrentRailPosition() {
        BlockPos pos = BlockPos.containing(getX(), getY(), getZ());
        BlockPos below = pos.below();
        if (BaseRailBlock.isRail(level().getBlockState(below))) return below;
        return pos;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) {
            BlockPos railPos = getCurrentRailPosition();
            BlockState state = level().getBlockState(railPos);
            if (BaseRailBlock.isRail(state)) {
                moveAlongTrack(railPos, state);
                ((BaseRailBlock) state.getBlock()).onMinecartPass(state, level(), railPos, this);
            } else {
                comeOffTrack();
            }
        }
        for (Entity passenger : getPassengers()) positionRider(passenger);
    }

    /**
     * Turns the horizontal motion along the rail's centre line (keeping its speed, capped), moves by it
     * and puts the cart on the rail found at the new spot. With no rail there it moves freely.
     */
    protected void moveAlongTrack(BlockPos railPos, BlockState state) {
        setOnGround(true);
        Vec3 motion = getDeltaMovement();
        Vec3[] ends = railEnds(railPos, state);
        double dx = ends[1].x - ends[0].x;
        double dz = ends[1].z - ends[0].z;
        double len = Math.sqrt(dx * dx + dz * dz);
        double speed = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
        speed = Math.min(speed, getMaxSpeedWithRail());
        double along = motion.x * dx + motion.z * dz;
        double sign = along < 0 ? -1 : 1;
        double mx = speed == 0 ? 0 : sign * dx / len * speed;
        double mz = speed == 0 ? 0 : sign * dz / len * speed;
        setDeltaMovement(mx * DRAG, motion.y, mz * DRAG);
        Vec3 next = getPos(getX() + mx, getY(), getZ() + mz);
        if (next == null) {
            // No rail where the step ends: leave the rail along the motion.
            setPos(getX() + mx, getY(), getZ() + mz);
        } else {
            setPos(next.x, next.y, next.z);
        }
    }

    /** Off a rail: falls unless the block below is solid, and slows down on the ground. */
    protected void comeOffTrack() {
        Vec3 motion = getDeltaMovement();
        BlockPos below = BlockPos.containing(getX(), getY() - 1.0E-3, getZ());
        boolean supported = !level().getBlockState(below).isAir();
        if (supported) {
            setOnGround(true);
            setDeltaMovement(motion.x * 0.5, 0, motion.z * 0.5);
            setPos(getX() + motion.x, getY(), getZ() + motion.z);
        } else {
            setOnGround(false);
            double vy = isNoGravity() ? motion.y : motion.y - GRAVITY;
            setDeltaMovement(motion.x * 0.95, vy, motion.z * 0.95);
            setPos(getX() + motion.x, getY() + vy, getZ() + motion.z);
        }
    }

    /**
     * Where a cart at (x, y, z) sits on the rail in that block (or the block below): the nearest point on
     * the rail's centre line at rail height. Null when there is no rail there.
     */
    public Vec3 getPos(double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y, z);
        if (BaseRailBlock.isRail(level().getBlockState(pos.below()))) pos = pos.below();
        BlockState state = level().getBlockState(pos);
        if (!BaseRailBlock.isRail(state)) return null;
        Vec3[] ends = railEnds(pos, state);
        double dx = ends[1].x - ends[0].x;
        double dz = ends[1].z - ends[0].z;
        double t = ((x - ends[0].x) * dx + (z - ends[0].z) * dz) / (dx * dx + dz * dz);
        t = Math.max(0, Math.min(1, t));
        return new Vec3(ends[0].x + dx * t, ends[0].y + (ends[1].y - ends[0].y) * t, ends[0].z + dz * t);
    }

    /** The two ends of the rail's centre line: the middles of the block edges it connects, raised on the high side. */
    private Vec3[] railEnds(BlockPos pos, BlockState state) {
        RailShape shape = ((BaseRailBlock) state.getBlock()).getRailDirection(state, level(), pos, this);
        Direction[] exits = switch (shape) {
            case NORTH_SOUTH, ASCENDING_NORTH, ASCENDING_SOUTH -> new Direction[]{Direction.NORTH, Direction.SOUTH};
            case EAST_WEST, ASCENDING_EAST, ASCENDING_WEST -> new Direction[]{Direction.WEST, Direction.EAST};
            case NORTH_EAST -> new Direction[]{Direction.NORTH, Direction.EAST};
            case NORTH_WEST -> new Direction[]{Direction.NORTH, Direction.WEST};
            case SOUTH_EAST -> new Direction[]{Direction.SOUTH, Direction.EAST};
            case SOUTH_WEST -> new Direction[]{Direction.SOUTH, Direction.WEST};
        };
        Direction high = switch (shape) {
            case ASCENDING_NORTH -> Direction.NORTH;
            case ASCENDING_SOUTH -> Direction.SOUTH;
            case ASCENDING_EAST -> Direction.EAST;
            case ASCENDING_WEST -> Direction.WEST;
            default -> null;
        };
        Vec3[] ends = new Vec3[2];
        for (int i = 0; i < 2; i++) {
            Direction d = exits[i];
            ends[i] = new Vec3(pos.getX() + 0.5 + 0.5 * d.getStepX(),
                    pos.getY() + RAIL_HEIGHT + (d == high ? 1.0 : 0.0),
                    pos.getZ() + 0.5 + 0.5 * d.getStepZ());
        }
        return ends;
    }

    @Override
    public double getPassengersRidingOffset() { return 0.5; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    public enum Type {
        RIDEABLE,
        CHEST,
        FURNACE,
        TNT,
        SPAWNER,
        HOPPER,
        COMMAND_BLOCK
    }
}
