/*
 * Stores traffic settings for one block: a crossing priority mode (first come, north/south or
 * east/west), a junction auto-routing flag, and two junction routes in the range 0 to 2, one for
 * normal carts and one for the Track Layer. Each setter wraps its value modulo 3 and marks the
 * block entity dirty. On load, values are clamped to 0 to 2, and missing keys fall back to the
 * block state's ROUTE property or to fixed defaults. The getters let other code read these
 * settings, and junctionRuleText sums them up for players.
 */
package com.zalletec.rangestrains.block.entity;

import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.block.JunctionRailBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TrafficControlBlockEntity extends BlockEntity {
    public static final int CROSS_FIRST_COME = 0;
    public static final int CROSS_NORTH_SOUTH = 1;
    public static final int CROSS_EAST_WEST = 2;

    private int crossingPriority = CROSS_FIRST_COME;
    private boolean junctionAutoRouting;
    private int junctionDefaultRoute;
    /**
     * Starts at route 1, the same default loadAdditional uses when the key is absent.
     */
    private int junctionTrackLayerRoute = 1;

    public TrafficControlBlockEntity(BlockPos pos, BlockState state) {
        super(RangesTrains.TRAFFIC_CONTROL_BLOCK_ENTITY.get(), pos, state);
        // Seeds the normal route from the block's ROUTE property when the block state has one, and
        // otherwise leaves it at 0.
        if (state.hasProperty(JunctionRailBlock.ROUTE)) {
            junctionDefaultRoute = state.getValue(JunctionRailBlock.ROUTE);
        }
    }

    public int crossingPriority() { return crossingPriority; }
    public boolean junctionAutoRouting() { return junctionAutoRouting; }
    public int junctionDefaultRoute() { return junctionDefaultRoute; }
    public int junctionTrackLayerRoute() { return junctionTrackLayerRoute; }

    public void cycleCrossingPriority() {
        // Cycles 0 to 1 to 2 and back to 0.
        crossingPriority = Math.floorMod(crossingPriority + 1, 3);
        setChanged();
    }

    public String crossingPriorityName() {
        return switch (crossingPriority) {
            case CROSS_NORTH_SOUTH -> "NORTH/SOUTH priority";
            case CROSS_EAST_WEST -> "EAST/WEST priority";
            // Covers CROSS_FIRST_COME and any other value.
            default -> "FIRST COME";
        };
    }

    public void toggleJunctionAutoRouting() {
        junctionAutoRouting = !junctionAutoRouting;
        setChanged();
    }

    public void setJunctionDefaultRoute(int route) {
        // floorMod keeps any input in range, for example -1 becomes 2 and 4 becomes 1.
        junctionDefaultRoute = Math.floorMod(route, 3);
        setChanged();
    }

    public void cycleJunctionTrackLayerRoute() {
        junctionTrackLayerRoute = Math.floorMod(junctionTrackLayerRoute + 1, 3);
        setChanged();
    }

    public Component junctionRuleText() {
        return Component.literal("Junction traffic: " + (junctionAutoRouting ? "AUTO BY CART TYPE" : "MANUAL")
                + " | normal route " + junctionDefaultRoute
                + " | Track Layer route " + junctionTrackLayerRoute);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("CrossingPriority", crossingPriority);
        tag.putBoolean("JunctionAutoRouting", junctionAutoRouting);
        tag.putInt("JunctionDefaultRoute", junctionDefaultRoute);
        tag.putInt("JunctionTrackLayerRoute", junctionTrackLayerRoute);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key reads as 0, which is first come. Out-of-range values are clamped, so 5
        // becomes 2.
        crossingPriority = Math.max(0, Math.min(2, tag.getInt("CrossingPriority")));
        junctionAutoRouting = tag.getBoolean("JunctionAutoRouting");
        // When the key is absent, the route falls back to the block state's ROUTE value, the same
        // source the constructor uses, and otherwise to 0.
        junctionDefaultRoute = tag.contains("JunctionDefaultRoute")
                ? Math.max(0, Math.min(2, tag.getInt("JunctionDefaultRoute")))
                : (getBlockState().hasProperty(JunctionRailBlock.ROUTE)
                ? getBlockState().getValue(JunctionRailBlock.ROUTE)
                : 0);
        junctionTrackLayerRoute = tag.contains("JunctionTrackLayerRoute")
                ? Math.max(0, Math.min(2, tag.getInt("JunctionTrackLayerRoute")))
                : 1;
    }
}
