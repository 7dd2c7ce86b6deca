/*
 * Tracks whether container minecarts near this block have stayed empty for a chosen dwell time,
 * and reports that as a station condition. carts() collects the nearby carts, excluding engine and
 * supply carts, and itemCount() totals what they hold. updateAndReady() keeps the emptySinceTick
 * timer; isReady() and status() both go through it, so a call to either one advances or resets
 * that same timer. Only the dwell choice is saved, so the timer starts again after a load.
 */
package com.zalletec.rangestrains.block.entity;

import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.entity.EngineCartEntity;
import com.zalletec.rangestrains.entity.SupplyCartEntity;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.vehicle.AbstractMinecartContainer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class CartEmptySensorBlockEntity extends BlockEntity implements SmartStationCondition {
    /**
     * Dwell choices in seconds, picked by dwellIndex; the default index 2 gives 5 s.
     */
    private static final int[] DWELL_SECONDS = {1, 3, 5, 10, 20, 30, 60};

    private int dwellIndex = 2;
    /**
     * Long.MIN_VALUE means no empty period is being timed; any non-empty or missing cart sets it
     * back to this.
     */
    private long emptySinceTick = Long.MIN_VALUE;

    public CartEmptySensorBlockEntity(BlockPos pos, BlockState state) {
        super(RangesTrains.CART_EMPTY_SENSOR_BLOCK_ENTITY.get(), pos, state);
    }

    private List<AbstractMinecartContainer> carts(ServerLevel level) {
        // The block's cube is widened by 0.25 on x and z and by 0.35 on y, then extended 2.35
        // upward, so it spans y-0.35 to y+3.7 and x-0.25 to x+1.25.
        AABB box = new AABB(worldPosition).inflate(0.25D, 0.35D, 0.25D).expandTowards(0.0D, 2.35D, 0.0D);
        // Engine and supply carts are filtered out, so only the other container carts are weighed.
        return level.getEntitiesOfClass(AbstractMinecartContainer.class, box, cart -> !(cart instanceof EngineCartEntity)
                && !(cart instanceof SupplyCartEntity));
    }

    private int itemCount(List<AbstractMinecartContainer> carts) {
        int items = 0;
        for (AbstractMinecartContainer cart : carts) {
            // Every slot of every cart is summed, so a total of 0 means every slot of every cart
            // is empty.
            for (int i = 0; i < cart.getContainerSize(); ++i) {
                items += cart.getItem(i).getCount();
            }
        }

        return items;
    }

    /**
     * The first empty observation only starts the timer and returns false, so readiness needs a
     * later call. For example, with a 5 s dwell (100 ticks) and emptiness first seen at tick 1000,
     * a call at tick 1100 or later returns true.
     */
    private boolean updateAndReady(ServerLevel level, List<AbstractMinecartContainer> carts) {
        if (carts.isEmpty()) {
            emptySinceTick = Long.MIN_VALUE;
            return false;
        }

        if (itemCount(carts) > 0) {
            emptySinceTick = Long.MIN_VALUE;
            return false;
        }

        long now = level.getGameTime();
        if (emptySinceTick == Long.MIN_VALUE) {
            emptySinceTick = now;
            setChanged();
            return false;
        }

        return now - emptySinceTick >= dwellSeconds() * 20L;
    }

    @Override
    public boolean isReady(ServerLevel level) {
        return updateAndReady(level, carts(level));
    }

    @Override
    public Component status(ServerLevel level) {
        // These checks repeat updateAndReady's own resets so each case can return its own message;
        // reaching updateAndReady below can also start the timer.
        List<AbstractMinecartContainer> carts = carts(level);
        if (carts.isEmpty()) {
            emptySinceTick = Long.MIN_VALUE;
            return Component.literal("Cart Empty Sensor: waiting for a cargo/hopper cart");
        }

        int items = itemCount(carts);
        if (items > 0) {
            emptySinceTick = Long.MIN_VALUE;
            return Component.literal("Cart Empty Sensor: " + items + " items remaining (timer reset)");
        }

        boolean ready = updateAndReady(level, carts);
        if (ready) {
            return Component.literal("Cart Empty Sensor: READY after " + dwellSeconds() + "s empty");
        }

        // If the timer was only just started, elapsed is 0; the value is capped at the dwell so
        // the display never shows more than, for example, 5.0/5s.
        long elapsedTicks = emptySinceTick == Long.MIN_VALUE ? 0L : Math.max(0L, level.getGameTime() - emptySinceTick);
        double elapsed = Math.min(dwellSeconds(), elapsedTicks / 20.0D);
        return Component.literal(String.format(Locale.ROOT, "Cart Empty Sensor: empty %.1f/%ds", elapsed, dwellSeconds()));
    }

    public int dwellSeconds() {
        return DWELL_SECONDS[dwellIndex];
    }

    public void cycleDwell(int delta) {
        // floorMod wraps both ways: index 0 with delta -1 becomes 6 (60 s). The timer resets so
        // the new dwell counts from zero.
        dwellIndex = Math.floorMod(dwellIndex + delta, DWELL_SECONDS.length);
        emptySinceTick = Long.MIN_VALUE;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("DwellIndex", dwellIndex);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The saved index is clamped to the table's range and defaults to 2 when missing;
        // emptySinceTick is never saved, so timing restarts.
        dwellIndex = Math.max(0, Math.min(DWELL_SECONDS.length - 1, tag.contains("DwellIndex") ? tag.getInt("DwellIndex") : 2));
        emptySinceTick = Long.MIN_VALUE;
    }
}
