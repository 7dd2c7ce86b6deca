/*
 * Stores one flexible rail's segment endpoints as offsets from the block's minimum corner.
 * World-coordinate accessors, used by FlexibleRailBlock when guiding carts, add the block position
 * back. Without stored coordinates, a straight segment is derived from the block state's heading
 * and grade. The six offsets are saved to NBT, and the same keys make up the client update tag, so
 * setSegment changes reach clients after the server sends a block update.
 */
package com.zalletec.rangestrains.block;

import com.zalletec.rangestrains.RangesTrains;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class FlexibleRailBlockEntity extends BlockEntity {
    /**
     * These defaults describe a level segment spanning x 0..1 through the block's middle at height
     * 1/16. The constructor overwrites them for flexible rail states.
     */
    private double startX = 0.0;
    private double startY = 1.0 / 16.0;
    private double startZ = 0.5;
    private double endX = 1.0;
    private double endY = 1.0 / 16.0;
    private double endZ = 0.5;

    public FlexibleRailBlockEntity(BlockPos pos, BlockState state) {
        super(RangesTrains.FLEXIBLE_RAIL_BLOCK_ENTITY.get(), pos, state);
        setFallbackFromState(state);
    }

    /**
     * Leaves the fields untouched for any other block. The segment is centred in the block, 1.16
     * long horizontally (0.58 each side), and tilted by the state's slope. For example, angle 0
     * with grade 16 gives slope 1 and a rise of 0.58, so y runs from 0.0625-0.58 to 0.0625+0.58.
     */
    private void setFallbackFromState(BlockState state) {
        if (!(state.getBlock() instanceof FlexibleRailBlock)) return;

        Vec3 tangent = FlexibleRailBlock.tangent(state);
        Vec3 horizontal = new Vec3(tangent.x, 0.0, tangent.z);
        if (horizontal.lengthSqr() < 1.0E-8) horizontal = new Vec3(1.0, 0.0, 0.0);
        horizontal = horizontal.normalize();

        // The guard avoids dividing by zero when the tangent has no horizontal part.
        double slope = Math.abs(tangent.x) + Math.abs(tangent.z) < 1.0E-8
                ? 0.0
                : tangent.y / Math.sqrt(tangent.x * tangent.x + tangent.z * tangent.z);

        Vec3 half = horizontal.scale(0.58);
        startX = 0.5 - half.x;
        startZ = 0.5 - half.z;
        endX = 0.5 + half.x;
        endZ = 0.5 + half.z;

        double horizontalLength = Math.sqrt(Math.pow(endX - startX, 2.0) + Math.pow(endZ - startZ, 2.0));
        double rise = slope * horizontalLength * 0.5;
        startY = 1.0 / 16.0 - rise;
        endY = 1.0 / 16.0 + rise;
    }

    /**
     * Takes world coordinates and stores them relative to this block. The update is sent only on
     * the server, because clients receive the segment through getUpdateTag.
     */
    public void setSegment(Vec3 worldStart, Vec3 worldEnd) {
        BlockPos p = getBlockPos();
        startX = worldStart.x - p.getX();
        startY = worldStart.y - p.getY();
        startZ = worldStart.z - p.getZ();
        endX = worldEnd.x - p.getX();
        endY = worldEnd.y - p.getY();
        endZ = worldEnd.z - p.getZ();
        setChanged();
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(p, state, state, 3);
        }
    }

    public Vec3 localStart() {
        return new Vec3(startX, startY, startZ);
    }

    public Vec3 localEnd() {
        return new Vec3(endX, endY, endZ);
    }

    public Vec3 worldStart() {
        BlockPos p = getBlockPos();
        return new Vec3(p.getX() + startX, p.getY() + startY, p.getZ() + startZ);
    }

    public Vec3 worldEnd() {
        BlockPos p = getBlockPos();
        return new Vec3(p.getX() + endX, p.getY() + endY, p.getZ() + endZ);
    }

    /**
     * Falls back to +X when both ends coincide, so callers always get a unit vector.
     */
    public Vec3 direction() {
        Vec3 d = localEnd().subtract(localStart());
        return d.lengthSqr() < 1.0E-10 ? new Vec3(1.0, 0.0, 0.0) : d.normalize();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putDouble("StartX", startX);
        tag.putDouble("StartY", startY);
        tag.putDouble("StartZ", startZ);
        tag.putDouble("EndX", endX);
        tag.putDouble("EndY", endY);
        tag.putDouble("EndZ", endZ);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Only StartX is checked, so a tag that has it is assumed to carry all six keys. Otherwise
        // the segment is rebuilt from the block state.
        if (tag.contains("StartX")) {
            startX = tag.getDouble("StartX");
            startY = tag.getDouble("StartY");
            startZ = tag.getDouble("StartZ");
            endX = tag.getDouble("EndX");
            endY = tag.getDouble("EndY");
            endZ = tag.getDouble("EndZ");
        } else {
            setFallbackFromState(getBlockState());
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }
}
