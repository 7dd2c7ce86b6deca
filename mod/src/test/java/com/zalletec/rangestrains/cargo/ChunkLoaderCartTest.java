/*
 * Places a chunk loader cart from its item on a rail at block (3, 64, 0), which lies in chunk (0,
 * 0). It then follows the level's ticket chunks as the cart's screen toggles the loader, the
 * global enable config is switched off, the radius config changes, the cart moves and is
 * discarded. Each server-side change is checked after a game.tick(). Both configs are restored in
 * finally blocks so later tests see their earlier values.
 */
package com.zalletec.rangestrains.cargo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalletec.rangestrains.Config;
import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.client.ChunkLoaderCartScreen;
import com.zalletec.rangestrains.entity.ChunkLoaderCartEntity;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.StandInGame;
import org.junit.jupiter.api.Test;

/** Job C2: the chunk loader cart forces the chunks around it while enabled. */
class ChunkLoaderCartTest {
    /**
     * Every chunk within r of c on both axes, (2r+1)² in all: r = 1 gives 9 chunks, r = 0 gives
     * only c.
     */
    private static Set<ChunkPos> square(ChunkPos c, int r) {
        Set<ChunkPos> out = new HashSet<>();
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) out.add(new ChunkPos(c.x + dx, c.z + dz));
        return out;
    }

    @Test
    void screenTogglesLoaderAndTicketsFollowTheCart() {
        StandInGame game = StandInGame.start();
        BlockPos rail = new BlockPos(3, 64, 0);
        game.level().setBlockAndUpdate(rail.below(), Blocks.STONE.defaultBlockState());
        game.level().setBlockAndUpdate(rail, Blocks.RAIL.defaultBlockState());
        game.give(new ItemStack(RangesTrains.CHUNK_LOADER_CART_ITEM.get()));
        game.useItemOn(rail, Direction.UP);
        ChunkLoaderCartEntity cart = game.level().getEntitiesOfClass(ChunkLoaderCartEntity.class, new AABB(rail).inflate(2)).get(0);
        var chunks = game.level().getChunkSource();
        game.tick();
        // With the config as loaded, the cart holds the 3x3 square centred on its own chunk.
        assertEquals(square(new ChunkPos(0, 0), 1), chunks.getTicketChunks());

        game.give(ItemStack.EMPTY);
        game.interactEntity(cart);
        ChunkLoaderCartScreen screen = (ChunkLoaderCartScreen) game.mc.screen;
        // The screen's menu holds the client's copy of the cart, not the server entity.
        assertSame(game.clientCopy(cart), screen.getMenu().cart);
        List<String> drawn = ((GameRenderer.Frame) game.render(0)).gui().strings();
        assertEquals(1, drawn.stream().filter(s -> s.endsWith("oading chunks")).count(), drawn.toString());
        Button toggle = (Button) screen.children().get(0);
        assertEquals("Disable Loader", toggle.getMessage().getString());
        // The press turns the loader off on the server; after the tick its tickets are gone and
        // the button offers to enable it again.
        toggle.onPress();
        game.tick();
        assertFalse(cart.isLoaderEnabled());
        assertTrue(chunks.getTicketChunks().isEmpty());
        assertEquals("Enable Loader", toggle.getMessage().getString());
        // Turns the loader back on so the later sections start from an enabled cart.
        toggle.onPress();
        game.tick();

        try {
            // The global switch overrides the cart's own enabled flag, releases its tickets and
            // disables the button.
            Config.CHUNK_LOADER_CART_ENABLED.set(false);
            game.tick();
            assertTrue(chunks.getTicketChunks().isEmpty());
            assertEquals("Globally Disabled", toggle.getMessage().getString());
            assertFalse(toggle.active);
        } finally {
            Config.CHUNK_LOADER_CART_ENABLED.set(true);
        }
        // Keeps the configured radius so the finally block can put it back.
        int radius = Config.CHUNK_LOADER_RADIUS.get();
        try {
            Config.CHUNK_LOADER_RADIUS.set(2);
            // x = 40.5 lies in block 40, and 40 >> 4 = 2, so the centre chunk becomes (2, 0) and
            // radius 2 covers 25 chunks from (0, -2) to (4, 2).
            cart.setPos(40.5, 64, 0.5);
            game.tick();
            assertEquals(square(new ChunkPos(2, 0), 2), chunks.getTicketChunks());
            // Radius 0 leaves only the cart's own chunk.
            Config.CHUNK_LOADER_RADIUS.set(0);
            game.tick();
            assertEquals(Set.of(new ChunkPos(2, 0)), chunks.getTicketChunks());
        } finally {
            Config.CHUNK_LOADER_RADIUS.set(radius);
        }
        // Discarding the cart releases its tickets at once, with no tick in between.
        cart.discard();
        assertTrue(chunks.getTicketChunks().isEmpty());
    }
}
