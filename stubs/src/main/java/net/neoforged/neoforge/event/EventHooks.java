// Stand-in for NeoForge's net.neoforged.neoforge.event.EventHooks (not the loader's code): helpers that post an event and report the outcome.
package net.neoforged.neoforge.event;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class EventHooks {
    private EventHooks() {}

    /** Posts an EntityPlaceEvent for the snapshot's position; returns true when a listener cancelled (denied) the placement. */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot snapshot, Direction direction) {
        BlockState placedAgainst = snapshot.getLevel().getBlockState(snapshot.getPos().relative(direction.getOpposite()));
        return NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, placedAgainst, entity)).isCanceled();
    }
}
