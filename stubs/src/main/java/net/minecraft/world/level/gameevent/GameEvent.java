// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent (not the game's code): a named world event (for vibration listeners) and its context.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public final class GameEvent {
    public static final Holder<GameEvent> ENTITY_PLACE = Holder.direct(new GameEvent("entity_place"));

    private final String name;

    public GameEvent(String name) { this.name = name; }

    public String name() { return name; }

    @Override public String toString() { return "GameEvent{" + name + "}"; }

    /** Who caused the event and which block state it concerns (either may be null). */
    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity sourceEntity) { return new Context(sourceEntity, null); }

        public static Context of(BlockState state) { return new Context(null, state); }

        public static Context of(Entity sourceEntity, BlockState state) { return new Context(sourceEntity, state); }
    }
}
