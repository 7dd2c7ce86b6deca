// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState (not the game's code): an immutable block + property values; setValue returns the interned sibling state.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagData;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() { return owner; }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    public Collection<Property<?>> getProperties() { return values.keySet(); }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Comparable<?> old = values.get(property);
        if (old == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        if (old.equals(value)) return this;
        if (!property.getPossibleValues().contains(value))
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " to " + value + " on " + this);
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return owner.getStateDefinition().state(next);
    }

    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        java.util.List<T> all = new java.util.ArrayList<>(property.getPossibleValues());
        T now = getValue(property);
        return setValue(property, all.get((all.indexOf(now) + 1) % all.size()));
    }

    public boolean is(Block block) { return owner == block; }

    public boolean is(TagKey<Block> tag) { return TagData.contains("block", tag.location(), BuiltInRegistries.BLOCK.containsValue(owner) ? BuiltInRegistries.BLOCK.getKey(owner) : null); }

    public boolean isAir() { return owner.properties().isAir; }

    /**
     * The game reads the replaceable flag directly here and only calls the block hook when a
     * placement context is given; this stub always goes through the hook.
     */
    public boolean canBeReplaced() { return ((BlockBehaviour) owner).canBeReplaced(this); }

    public int getLightEmission() { return owner.properties().lightEmission.applyAsInt(this); }

    public boolean canSurvive(LevelReader level, BlockPos pos) { return ((BlockBehaviour) owner).canSurvive(this, level, pos); }

    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime; }

    /** A face is sturdy when the block is a full solid cube: has collision and occludes. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // The level, position and face are ignored, so a block with collision and occlusion counts
        // as sturdy on every face even if its shape is partial, unlike the game, which tests the
        // face against the block's shape.
        return !isAir() && owner.properties().hasCollision && owner.properties().canOcclude;
    }

    /**
     * The game keeps a separate solid flag worked out from the block's shape and settings; this
     * stub returns the top-face sturdiness answer.
     */
    public boolean isSolid() { return isFaceSturdy(null, null, Direction.UP); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return ((BlockBehaviour) owner).getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return ((BlockBehaviour) owner).getCollisionShape(this, level, pos, context);
    }

    public FluidState getFluidState() { return ((BlockBehaviour) owner).getFluidState(this); }

    public RenderShape getRenderShape() { return ((BlockBehaviour) owner).getRenderShape(this); }

    public boolean isSignalSource() { return ((BlockBehaviour) owner).isSignalSource(this); }

    public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return ((BlockBehaviour) owner).getSignal(this, level, pos, direction);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return ((BlockBehaviour) owner).useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return ((BlockBehaviour) owner).useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        ((BlockBehaviour) owner).neighborChanged(this, level, pos, neighborBlock, neighborPos, movedByPiston);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        ((BlockBehaviour) owner).onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        ((BlockBehaviour) owner).onRemove(this, level, pos, newState, movedByPiston);
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("Block{" + owner + "}");
        if (!values.isEmpty()) {
            b.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) b.append(',');
                first = false;
                b.append(e.getKey().getName()).append('=').append(nameOf(e.getKey(), e.getValue()));
            }
            b.append(']');
        }
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> p, Comparable<?> v) { return p.getName((T) v); }
}
