// Stand-in for Minecraft's net.minecraft.world.level.Level (not the game's code): block states by position (air elsewhere),
// block entities, and entities by id and UUID; setting a block runs removal/placement hooks and tells the neighbours.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.BlockCapability;

public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    protected long gameTime;
    /** Sounds played so far, so a run can see them. */
    private final List<String> playedSounds = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean isClientSide() { return isClientSide; }

    /** The server that runs this level; none on the client. */
    public MinecraftServer getServer() { return null; }

    /** Registry access for saving and loading: the built-in registries. */
    public HolderLookup.Provider registryAccess() { return HolderLookup.Provider.BUILT_IN; }

    public long getGameTime() { return gameTime; }

    public void setGameTime(long gameTime) { this.gameTime = gameTime; }

    @Override
    public int getMinBuildHeight() { return -64; }

    @Override
    public int getMaxBuildHeight() { return 320; }

    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight(); }

    /** Every chunk of a stand-in level is present. */
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    @Override
    public boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos) && hasChunkAt(pos); }

    /** No spawn protection or world border in the stand-in: anyone may build anywhere. */
    public boolean mayInteract(Player player, BlockPos pos) { return true; }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    /**
     * Stores the state, runs the old state's removal and the new one's placement, makes the block
     * entity of an EntityBlock, and with flag 1 tells the six neighbours.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        if (!isClientSide) old.onRemove(this, pos, state, false);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity existing = blockEntities.get(pos);
            if (existing == null || !existing.getType().isValid(state)) {
                BlockEntity made = entityBlock.newBlockEntity(pos, state);
                if (made != null) setBlockEntity(made);
            } else {
                existing.setBlockState(state);
            }
        }
        if (!isClientSide) state.onPlace(this, pos, old, false);
        if ((flags & 1) != 0) updateNeighborsAt(pos, state.getBlock());
        return true;
    }

    /** Host: puts back a saved state as loading a chunk does: no removal or placement hooks, no neighbour updates; an EntityBlock gets a fresh block entity to load into. */
    public void loadBlock(BlockPos pos, BlockState state) {
        pos = pos.immutable();
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity made = entityBlock.newBlockEntity(pos, state);
            if (made != null) setBlockEntity(made);
        }
    }

    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    /** Removes the block; when asked (on the server) its drops (see Block.getDrops) are popped out as item entities. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && this instanceof ServerLevel server) {
            BlockEntity be = getBlockEntity(pos);
            for (ItemStack drop : Block.getDrops(state, server, pos, be, breaker, ItemStack.EMPTY)) Block.popResource(this, pos, drop);
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public void updateNeighborsAt(BlockPos pos, Block changed) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            getBlockState(n).handleNeighborChanged(this, n, changed, pos, false);
        }
    }

    /** Positions holding a non-air block, for a run to inspect. */
    public Map<BlockPos, BlockState> storedBlocks() { return java.util.Collections.unmodifiableMap(blocks); }

    // ---- redstone ----

    /** Signal the block at pos sends towards its neighbour on the side opposite to direction. */
    public int getSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getSignal(this, pos, direction);
    }

    /** True when a neighbour sends a signal into pos (direct signals only; no power through solid blocks). */
    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) {
            if (getSignal(pos.relative(d), d) > 0) return true;
        }
        return false;
    }

    /** NeoForge: a block capability at a position, as its registered providers answer it. */
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        return capability.getCapability(this, pos, state, blockEntity, context);
    }

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return getCapability(capability, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    // ---- block entities ----

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        return be == null || be.isRemoved() ? null : be;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    public List<BlockEntity> blockEntities() { return new ArrayList<>(blockEntities.values()); }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        entity.setLevel(this);
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        return true;
    }

    public Entity getEntity(int id) {
        purgeRemoved();
        return entitiesById.get(id);
    }

    /** Every entity in the level, in the order they were added. */
    public List<Entity> getAllEntities() {
        purgeRemoved();
        return new ArrayList<>(entitiesById.values());
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (type.isInstance(e)) {
                T t = type.cast(e);
                if (t.getBoundingBox().intersects(box) && filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public abstract List<? extends Player> players();

    /** Drops removed entities from the maps and tells onEntityRemoved about each. */
    protected void purgeRemoved() {
        List<Entity> gone = null;
        for (Entity e : entitiesById.values()) {
            if (e.isRemoved()) {
                if (gone == null) gone = new ArrayList<>();
                gone.add(e);
            }
        }
        if (gone == null) return;
        for (Entity e : gone) {
            entitiesById.remove(e.getId());
            entitiesByUuid.remove(e.getUUID(), e);
            onEntityRemoved(e);
        }
    }

    /** Called once for each entity leaving this level. */
    protected void onEntityRemoved(Entity entity) {
    }

    protected Entity entityByUuid(UUID uuid) {
        purgeRemoved();
        return entitiesByUuid.get(uuid);
    }

    // ---- collision and rays ----

    /** True when no block's collision shape overlaps the box. */
    public boolean noCollision(Entity entity, AABB box) {
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX - 1.0E-7);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY - 1.0E-7);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ - 1.0E-7);
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            BlockPos p = new BlockPos(x, y, z);
            VoxelShape shape = getBlockState(p).getCollisionShape(this, p);
            for (AABB part : shape.toAabbs()) if (part.move(p).intersects(box)) return false;
        }
        return true;
    }

    public boolean noCollision(AABB box) { return noCollision(null, box); }

    /** Walks the blocks along the ray and returns the first hit on the chosen shapes, or a miss at the end point. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        if (from.equals(to)) return BlockHitResult.miss(to, Direction.getNearest(0, 1, 0), BlockPos.containing(to));
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx;
        double tdy = sy == 0 ? Double.MAX_VALUE : sy / dy;
        double tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = tdx * (sx > 0 ? 1.0 - frac(from.x) : frac(from.x));
        double ty = tdy * (sy > 0 ? 1.0 - frac(from.y) : frac(from.y));
        double tz = tdz * (sz > 0 ? 1.0 - frac(from.z) : frac(from.z));
        for (int guard = 0; guard < 100000; guard++) {
            BlockPos p = new BlockPos(x, y, z);
            BlockState state = getBlockState(p);
            VoxelShape shape = context.block() == ClipContext.Block.COLLIDER ? state.getCollisionShape(this, p) : state.getShape(this, p);
            if (!shape.isEmpty()) {
                BlockHitResult hit = shape.clip(from, to, p);
                if (hit != null) return hit;
            }
            if (tx > 1.0 && ty > 1.0 && tz > 1.0) break;
            if (tx < ty && tx < tz) { x += sx; tx += tdx; }
            else if (ty < tz) { y += sy; ty += tdy; }
            else { z += sz; tz += tdz; }
        }
        Vec3 dir = to.subtract(from);
        return BlockHitResult.miss(to, Direction.getNearest(dir.x, dir.y, dir.z), BlockPos.containing(to));
    }

    private static double frac(double v) { return v - Math.floor(v); }

    // ---- effects ----

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playedSounds.add(sound + "@" + pos);
    }

    public List<String> playedSounds() { return playedSounds; }

    /** No vibration listeners exist in the stand-in, so nothing hears the event. */
    public void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {
    }

    public void gameEvent(Entity source, Holder<GameEvent> event, BlockPos pos) {
        gameEvent(event, pos, GameEvent.Context.of(source));
    }
}
