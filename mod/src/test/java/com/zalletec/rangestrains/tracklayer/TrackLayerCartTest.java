/*
 * Runs the track layer cart end to end through a StandInGame, changing every setting and action
 * only through TrackLayerCartScreen, as a player would. build() lays stone ground and a rail at z
 * 3 for x 0..3, places the layer at x 3 and, when asked, supply and chest carts behind it, joined
 * with the wrench. type() and press() click widgets and then tick, so each update has reached the
 * server entity before a test reads it. Tests tick until a condition, then check blocks along z 3,
 * item counts in the supply and chest carts, and the work status.
 * SettlementClaimCompatibility.CLAIMS is a static list and the event bus is shared, so tests
 * remove what they add in finally blocks.
 */
package com.zalletec.rangestrains.tracklayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalletec.rangeseconomy.EconomyData;
import com.zalletec.rangessettlements.SettlementClaimCompatibility;
import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.client.TrackLayerCartScreen;
import com.zalletec.rangestrains.entity.SupplyCartEntity;
import com.zalletec.rangestrains.entity.TrackLayerCartEntity;
import com.zalletec.rangestrains.network.UpdateTrackLayerPayload;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.MinecartChest;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.StandInGame;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Job C1: the track layer cart, started and driven as a player does. */
class TrackLayerCartTest {
    private StandInGame game;
    private ServerLevel level;
    /**
     * Set by every build(); supply and chest stay null when build() is called with carts false.
     */
    private TrackLayerCartEntity layer;
    private SupplyCartEntity supply;
    private MinecartChest chest;

    /**
     * Stone ground from y=bottom to 63 for x -3..groundToX, z -12..9, an east-west rail x 0..3 (z 3, y 64); the player
     * puts the track layer on x 3 and, when asked, a supply cart (x 2) and a chest cart (x 1), coupled with the wrench.
     */
    private void build(int groundToX, int bottom, boolean carts) {
        game = StandInGame.start();
        level = game.level();
        // Ground from bottom up to 63 spans z -12..9 so tunnels, turns and descents always cut
        // through solid stone. With bottom 58 there is room to grade down below 63.
        for (int x = -3; x <= groundToX; x++) for (int z = -12; z <= 9; z++) for (int y = bottom; y <= 63; y++)
            level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
        // The cart items are used on these rail blocks, so every cart placed at x 0..3 lands on
        // track.
        for (int x = 0; x <= 3; x++) level.setBlockAndUpdate(new BlockPos(x, 64, 3), rail(RailShape.EAST_WEST));
        layer = place(RangesTrains.TRACK_LAYER_CART_ITEM.get(), 3, TrackLayerCartEntity.class);
        if (!carts) return;
        supply = place(RangesTrains.SUPPLY_CART_ITEM.get(), 2, SupplyCartEntity.class);
        chest = place(Items.CHEST_MINECART, 1, MinecartChest.class);
        // The four wrench clicks come in pairs, layer then supply and supply then chest, coupling
        // the three carts in a line.
        game.give(new ItemStack(RangesTrains.WRENCH.get()));
        game.interactEntity(layer);
        game.interactEntity(supply);
        game.interactEntity(supply);
        game.interactEntity(chest);
        // One cobblestone goes into the layer's own slot 4; the supply's cobblestone is counted
        // separately in the run test.
        layer.setItem(4, new ItemStack(Items.COBBLESTONE));
    }

    private <T extends Entity> T place(Item item, int x, Class<T> type) {
        game.give(new ItemStack(item));
        game.useItemOn(new BlockPos(x, 64, 3), Direction.UP);
        // get(0) throws if the item placed no entity of that type in the block, so a failed
        // placement fails the test here.
        return level.getEntitiesOfClass(type, new AABB(new BlockPos(x, 64, 3))).get(0);
    }

    private static net.minecraft.world.level.block.state.BlockState rail(RailShape shape) {
        return Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE, shape);
    }

    /**
     * Stocks the supply cart through its hopper input; the count is passed both in the stack and
     * as the amount.
     */
    private void stock(Item item, int count) { supply.insertFromSupplyHopper(new ItemStack(item, count), count); }

    private static int count(Container c, Item item) {
        // Sums the item over every slot of the container.
        return IntStream.range(0, c.getContainerSize()).map(i -> c.getItem(i).is(item) ? c.getItem(i).getCount() : 0).sum();
    }

    private Block block(int x, int y, int z) { return level.getBlockState(new BlockPos(x, y, z)).getBlock(); }

    private TrackLayerCartScreen openScreen() {
        game.give(ItemStack.EMPTY);
        game.interactEntity(layer);
        return assertInstanceOf(TrackLayerCartScreen.class, game.mc.screen);
    }

    private static AbstractWidget widget(TrackLayerCartScreen screen, String label) {
        // Square brackets are stripped, so a toggled label such as "[Terrain]" still matches
        // "Terrain"; a label that is not found throws.
        return screen.children().stream().filter(w -> w.getMessage().getString().replaceAll("[\\[\\]]", "").equals(label)).findFirst().orElseThrow();
    }

    private void press(TrackLayerCartScreen screen, String label) {
        AbstractWidget button = widget(screen, label);
        // Clicks one pixel inside the widget, then ticks so the update sent by the screen is
        // applied on the server.
        screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
        game.tick();
    }

    /** Clicks the field, deletes its text and types the new text key by key. */
    private void type(TrackLayerCartScreen screen, String field, String text) {
        EditBox box = (EditBox) widget(screen, field);
        screen.mouseClicked(box.getX() + 1, box.getY() + 1, 0);
        while (!box.getValue().isEmpty()) screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
        game.tick();
    }

    @Test
    void screenSendsEverySettingAndAction() {
        build(20, 63, true);
        stock(Items.COAL, 1);
        TrackLayerCartScreen screen = openScreen();
        // The open menu holds the client copy of this layer, not the server entity.
        assertSame(game.clientCopy(layer), screen.getMenu().trackLayer);
        List<String> drawn = ((GameRenderer.Frame) game.render(0)).gui().strings();
        // The status string is drawn exactly once in the GUI strings of the frame.
        assertEquals(1, Collections.frequency(drawn, layer.getWorkStatus()), drawn.toString());
        type(screen, "Target Y", "-999");
        type(screen, "Grade gap", "999");
        type(screen, "Torch gap", "500");
        type(screen, "Bridge width", "9");
        // Each typed value is clamped on the server: -999 to -64, 999 to 64, 500 to 128 and 9 to
        // 5.
        assertEquals(List.of(-64, 64, 128, 5),
                List.of(layer.getTargetY(), layer.getForwardPerDrop(), layer.getTorchSpacing(), layer.getBridgeWidth()));
        press(screen, "Terrain");
        assertTrue(layer.isFollowTerrain());
        assertEquals("[Terrain]", widget(screen, "Terrain").getMessage().getString());
        // Left sets the pending turn to -1 and Right replaces it with 1, so only the last queued
        // turn is kept.
        press(screen, "Left");
        assertEquals(-1, layer.getPendingTurn());
        press(screen, "Right");
        assertEquals(1, layer.getPendingTurn());
        press(screen, "REV");
        assertTrue(layer.isReversed());
        press(screen, "FWD");
        assertFalse(layer.isReversed());
        press(screen, "Ride");
        assertSame(layer, game.player.getVehicle());
        press(screen, "GO");
        assertTrue(layer.isRunning());
        press(screen, "STOP");
        assertFalse(layer.isRunning());
        assertEquals("Stopped", layer.getWorkStatus());

        // Closed with Escape, the screen comes back with G while riding.
        screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertNull(game.mc.screen);
        // Clicking the first key mapping the loaded mod registered while riding the layer reopens
        // its screen.
        KeyMapping.click(game.loaded.keyMappings().get(0).getKey());
        game.tick();
        assertInstanceOf(TrackLayerCartScreen.class, game.mc.screen).keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);

        // Without its menu open, a player more than 16 blocks away is not obeyed.
        game.player.stopRiding();
        game.player.setPos(3.5, 64, 20.5);
        game.tick();
        // The payload is sent straight to the server without the screen, from z 20.5, 17 blocks
        // from the layer at z 3.5. GO and Target Y 70 are both ignored, so the clamped -64
        // remains.
        PacketDistributor.sendToServer(new UpdateTrackLayerPayload(layer.getId(), 70, 3, 8, 3, 0, false, UpdateTrackLayerPayload.GO),
                new CustomPacketPayload[0]);
        assertFalse(layer.isRunning());
        assertEquals(-64, layer.getTargetY());
    }

    /**
     * Flat ground to x 40 with a gap at x 10..11, a stone hill at x 16..20 with water behind its south wall at x 18,
     * 30 rails in the supply cart: the layer bridges, tunnels, lights and then reverses for want of rails.
     */
    @Test
    void runBuildsRailBridgeTunnelAndTorchesFromTheSupply() {
        build(40, 63, true);
        // Air at y 63 for x 10..11 makes a two-block gap under the track line.
        for (int x = 10; x <= 11; x++) for (int z = -12; z <= 9; z++) level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.AIR.defaultBlockState());
        // A 5 by 5 stone hill over z -2..8. The water at z 5 sits right behind z 4, the south edge
        // of the 3-wide tunnel around z 3.
        for (int x = 16; x <= 20; x++) for (int y = 64; y <= 68; y++) for (int z = -2; z <= 8; z++)
            level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(18, 65, 5), Blocks.WATER.defaultBlockState());
        stock(Items.RAIL, 30);
        stock(Items.COAL, 2);
        stock(Items.COBBLESTONE, 10);
        stock(Items.TORCH, 4);

        press(openScreen(), "GO");
        game.mc.setScreen(null);
        List<Long> hillRailTicks = new ArrayList<>();
        String reversal = null;
        // The loop stops at the first tick the layer is reversed, or after 200 ticks.
        for (int i = 0; i < 200 && reversal == null; i++) {
            int before = count(supply, Items.RAIL);
            game.tick();
            assertTrue(before - count(supply, Items.RAIL) <= 1, "one rail at a time");
            // Records, in order, the tick at which the rail first appears on each hill x; the size
            // check only accepts x 16 first, then 17, and so on.
            for (int x = 16; x <= 20; x++) if (block(x, 64, 3) == Blocks.RAIL && hillRailTicks.size() == x - 16) hillRailTicks.add(level.getGameTime());
            if (layer.isReversed()) reversal = layer.getWorkStatus();
        }
        assertEquals("Reversing: out of rails", reversal);
        // 30 rails from the supply cover x 4..33 and no further.
        for (int x = 4; x <= 33; x++) assertSame(Blocks.RAIL, block(x, 64, 3), "rail at " + x);
        assertSame(Blocks.AIR, block(34, 64, 3));
        // Only one of the two coal was burned.
        assertEquals(1, count(supply, Items.COAL));
        // The gap is bridged three wide, the hill drilled 3x3 with its stone in the chest cart, except the wall that
        // holds back the water.
        for (int x = 10; x <= 11; x++) for (int z = 2; z <= 4; z++) assertSame(Blocks.COBBLESTONE, block(x, 63, z));
        // The bridge is 2 by 3 = 6 cobblestone taken from the supply: 10 - 6 = 4.
        assertEquals(4, count(supply, Items.COBBLESTONE));
        for (int x = 16; x <= 20; x++) for (int y = 65; y <= 66; y++) for (int z = 2; z <= 4; z++)
            assertSame(x == 18 && y == 65 && z == 4 ? Blocks.STONE : Blocks.AIR, block(x, y, z), x + "," + y + "," + z);
        assertSame(Blocks.WATER, block(18, 65, 5));
        // Five hill columns of 3x3 (y 64..66, z 2..4) are 45 blocks, minus the one kept wall
        // block, giving 44 stone in the chest cart.
        assertEquals(44, count(chest, Items.STONE));
        // A drilling step waits the drill delay (0.25 s = 5 ticks) after the one before.
        assertEquals(5, hillRailTicks.size());
        // Each hill rail comes at least 5 ticks after the one before.
        for (int i = 1; i < hillRailTicks.size(); i++) assertTrue(hillRailTicks.get(i) - hillRailTicks.get(i - 1) >= 5, hillRailTicks.toString());
        // A torch on the left every 8 rails.
        for (int x = 4; x <= 33; x++) assertSame(x == 11 || x == 19 || x == 27 ? Blocks.TORCH : Blocks.AIR, block(x, 64, 2), "torch " + x);
        assertEquals(1, count(supply, Items.TORCH));
    }

    /** Running on thick ground: down to Target Y 62 one block per 2 rails, a queued Left turn, then the 5x5 upgrade. */
    @Test
    void runGradesTurnsAndDrills5x5WithTheUpgrade() {
        build(40, 58, true);
        stock(Items.RAIL, 40);
        stock(Items.COAL, 2);
        TrackLayerCartScreen screen = openScreen();
        // Target Y 62 with a grade gap of 2 sets a descent of one block every 2 rails.
        type(screen, "Target Y", "62");
        type(screen, "Grade gap", "2");
        type(screen, "Torch gap", "0");
        press(screen, "Ride");
        press(screen, "GO");
        while (layer.position().x < 11) game.tick();
        press(screen, "Left");
        while (layer.position().z > -1) game.tick();
        game.player.getInventory().setItem(0, new ItemStack(RangesTrains.DRILL_5X5_UPGRADE.get()));
        // Index 5 + 27 skips five menu slots ahead of the 27 main inventory slots, reaching hotbar
        // slot 0 where the upgrade was put. The quick move sends the upgrade into the layer's slot
        // 3.
        game.mc.gameMode.handleContainerClick(screen.getMenu().containerId, 5 + 27, 0, ClickType.QUICK_MOVE, game.clientPlayer());
        assertTrue(layer.getItem(3).is(RangesTrains.DRILL_5X5_UPGRADE.get()));
        while (layer.position().z > -8) game.tick();

        List<Integer> heights = IntStream.rangeClosed(4, 9).mapToObj(x -> block(x, 63, 3) == Blocks.RAIL ? 63 : block(x, 62, 3) == Blocks.RAIL ? 62 : 0).toList();
        // The rails run at y 63 for x 4..6, then at 62 for x 7..9, the level of Target Y 62.
        assertEquals(List.of(63, 63, 63, 62, 62, 62), heights);
        // x 7 holds the slope rail that rises toward the west, back up to 63.
        assertEquals(RailShape.ASCENDING_WEST, level.getBlockState(new BlockPos(7, 62, 3)).getValue(RailBlock.SHAPE));
        // The corner is the easternmost rail at y 62, the first one with no rail east of it.
        int corner = IntStream.rangeClosed(10, 14).filter(x -> block(x, 62, 3) == Blocks.RAIL && block(x + 1, 62, 3) != Blocks.RAIL).findFirst().orElseThrow();
        assertEquals(RailShape.NORTH_WEST, level.getBlockState(new BlockPos(corner, 62, 3)).getValue(RailBlock.SHAPE));
        for (int z = -8; z <= 2; z++) assertSame(Blocks.RAIL, block(corner, 62, z), "north of the turn at z " + z);
        // Before the upgrade the tunnel is 3 wide and 3 high, after it 5 and 5.
        assertSame(Blocks.STONE, block(corner - 2, 62, 0));
        // At z -7, after the upgrade, the cut is 5 wide (corner ±2) and 5 high, from the rail
        // level at 62 up to 66.
        for (int x = corner - 2; x <= corner + 2; x++) for (int y = 63; y <= 66; y++) assertSame(Blocks.AIR, block(x, y, -7));
        assertSame(Blocks.AIR, block(corner + 2, 62, -7));
        assertTrue(count(chest, Items.STONE) > 0);
    }

    /** Down one block to Target Y 63 at x 4, back (REV) onto the rail at 64 and forward again: the slope stays. */
    @Test
    void runningForwardAgainOverADescentKeepsItsSlope() {
        build(20, 58, true);
        stock(Items.RAIL, 20);
        stock(Items.COAL, 1);
        TrackLayerCartScreen screen = openScreen();
        type(screen, "Target Y", "63");
        press(screen, "GO");
        runUntil(() -> layer.position().x > 6);
        press(screen, "REV");
        runUntil(() -> layer.position().x < 4);
        press(screen, "FWD");
        press(screen, "GO");
        runUntil(() -> layer.position().x > 6);
        // After backing over the descent and running forward again, the rail at x 4, y 63 still
        // rises west and is not laid flat.
        assertEquals(RailShape.ASCENDING_WEST, level.getBlockState(new BlockPos(4, 63, 3)).getValue(RailBlock.SHAPE));
    }

    /** Terrain on: the rail climbs onto a one-block step (x 8..12) and comes down after it. */
    @Test
    void terrainFollowClimbsAndDescendsWithTheGround() {
        build(30, 63, true);
        for (int x = 8; x <= 12; x++) for (int z = -12; z <= 9; z++) level.setBlockAndUpdate(new BlockPos(x, 64, z), Blocks.STONE.defaultBlockState());
        stock(Items.RAIL, 20);
        stock(Items.COAL, 1);
        TrackLayerCartScreen screen = openScreen();
        press(screen, "Terrain");
        press(screen, "Ride");
        press(screen, "GO");
        while (layer.position().x < 16) game.tick();
        List<Integer> heights = IntStream.rangeClosed(4, 15).mapToObj(x -> block(x, 64, 3) == Blocks.RAIL ? 64 : block(x, 65, 3) == Blocks.RAIL ? 65 : 0).toList();
        // The rail climbs to 65 at x 8, where the step starts, stays there through x 12 and is
        // back at 64 from x 13.
        assertEquals(List.of(64, 64, 64, 64, 65, 65, 65, 65, 65, 64, 64, 64), heights);
        // The block before the step, x 7, holds the slope rail that rises east onto it.
        assertEquals(RailShape.ASCENDING_EAST, level.getBlockState(new BlockPos(7, 64, 3)).getValue(RailBlock.SHAPE));
    }

    /** A lone track layer with fuel but no supply or chest cart backs off instead of building. */
    @Test
    void withoutSupplyCartItReverses() {
        build(20, 63, false);
        // Fuel goes into slot 0 so the layer can run even without a supply cart.
        layer.setItem(0, new ItemStack(Items.COAL));
        press(openScreen(), "GO");
        assertTrue(layer.isReversed());
        game.tick(5);
        // Within 5 ticks it is running and has backed west of its start, x 3.
        assertTrue(layer.isRunning() && layer.position().x < 3);
        // Nothing was laid ahead at x 4.
        assertSame(Blocks.AIR, block(4, 64, 3));
    }

    private void runUntil(java.util.function.BooleanSupplier done) {
        // At most 200 ticks; on failure the work status is shown.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) game.tick();
        assertTrue(done.getAsBoolean(), layer.getWorkStatus());
    }

    /**
     * Claims ahead at x 8..9: an economy claim turns the layer back, a settlement that does not admit its owner stops
     * it, as does a listener cancelling the block break at a wall there; with no claim it builds, up to a water
     * pocket in its path.
     */
    @Test
    void claimsAndCancelledBreaksStopItAndLiquidAheadPausesIt() {
        build(30, 63, true);
        stock(Items.RAIL, 30);
        stock(Items.COAL, 2);
        TrackLayerCartScreen screen = openScreen();
        press(screen, "Ride");
        String dim = level.dimension().location().toString();
        EconomyData economy = EconomyData.get(level.getServer());
        // An economy claim on x 8..9 across z -20..20, owned by a random UUID and not by the
        // player.
        economy.claims.add(new EconomyData.Claim(dim, 8, -20, 9, 20, java.util.UUID.randomUUID()));
        press(screen, "GO");
        runUntil(() -> layer.isReversed());
        // Reversed and still running, having turned back before x 7.5.
        assertTrue(layer.isRunning() && layer.position().x < 7.5);
        game.tick(40);
        press(screen, "STOP");
        economy.claims.clear();
        // The track ends at x 7, one block short of the claim.
        assertSame(Blocks.RAIL, block(7, 64, 3));
        assertSame(Blocks.AIR, block(8, 64, 3));

        // A settlement claim on the same x range with false and an empty member set, which stops
        // the layer, paused, instead of reversing it.
        SettlementClaimCompatibility.CLAIMS.add(new SettlementClaimCompatibility.Claim(dim, 8, -20, 9, 20, false, Set.of()));
        try {
            press(screen, "FWD");
            press(screen, "GO");
            runUntil(() -> !layer.isRunning());
            assertEquals("Paused: Economy/protected claim at 8,64,3", layer.getWorkStatus());
        } finally {
            SettlementClaimCompatibility.CLAIMS.clear();
        }
        assertSame(Blocks.AIR, block(8, 64, 3));

        // A stone wall across x 8..11 with water inside it at x 11 means that breaking blocks is
        // needed to go on.
        for (int x = 8; x <= 11; x++) for (int y = 64; y <= 66; y++) for (int z = 1; z <= 5; z++)
            level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(11, 65, 3), Blocks.WATER.defaultBlockState());
        // Cancelling every break event stops the layer at the first block it tries to break, x 8.
        Consumer<BlockEvent.BreakEvent> deny = event -> event.setCanceled(true);
        NeoForge.EVENT_BUS.addListener(deny);
        try {
            press(screen, "GO");
            runUntil(() -> !layer.isRunning());
            assertTrue(layer.getWorkStatus().startsWith("Paused: Economy/protected claim at 8,"), layer.getWorkStatus());
        } finally {
            NeoForge.EVENT_BUS.unregister(deny);
        }
        // The cancelled break leaves the stone at x 8 in place.
        assertSame(Blocks.STONE, block(8, 64, 3));

        // With the listener gone, it digs and lays through x 8..9, then pauses at x 10 because
        // water lies behind the wall there.
        press(screen, "GO");
        runUntil(() -> layer.getWorkStatus().startsWith("Paused: liquid-safe wall blocks the track path at 10,65,3"));
        // A liquid pause keeps isRunning true, unlike the claim pauses above.
        assertTrue(layer.isRunning());
        assertSame(Blocks.RAIL, block(9, 64, 3));
        // The wall block at x 10 is kept, and the water behind it stays put.
        assertSame(Blocks.STONE, block(10, 65, 3));
        assertSame(Blocks.WATER, block(11, 65, 3));
    }

    /** A settlement claim ahead (x 8..9) that does not block automation and lists the layer's owner: it builds through. */
    @Test
    void settlementClaimThatListsTheOwnerIsBuiltThrough() {
        build(30, 63, true);
        stock(Items.RAIL, 30);
        stock(Items.COAL, 1);
        SettlementClaimCompatibility.CLAIMS.add(new SettlementClaimCompatibility.Claim(
                level.dimension().location().toString(), 8, -20, 9, 20, false, Set.of(game.player.getUUID())));
        try {
            press(openScreen(), "GO");
            runUntil(() -> block(10, 64, 3) == Blocks.RAIL);
        } finally {
            SettlementClaimCompatibility.CLAIMS.clear();
        }
        assertFalse(layer.isReversed());
    }

    /**
     * A Left turn queued at x 3 whose first 3x3 cut to the north reaches one block into an economy claim (x 4..20,
     * z up to 2): the layer turns back over the rail behind it (x -3..3) and the turn waits, unbuilt.
     */
    @Test
    void queuedTurnIntoAClaimReversesAndLeavesTheRailStraight() {
        build(20, 63, true);
        // Rails at x -3..-1 extend the track behind, giving the layer rail to back over.
        for (int x = -3; x < 0; x++) level.setBlockAndUpdate(new BlockPos(x, 64, 3), rail(RailShape.EAST_WEST));
        stock(Items.RAIL, 30);
        stock(Items.COAL, 2);
        // The claim covers x 4..20 for z up to 2, so the north cut of the Left turn at x 3 reaches
        // into it while straight track along z 3 stays outside.
        EconomyData.get(level.getServer()).claims.add(
                new EconomyData.Claim(level.dimension().location().toString(), 4, -20, 20, 2, java.util.UUID.randomUUID()));
        TrackLayerCartScreen screen = openScreen();
        press(screen, "Left");
        press(screen, "GO");
        runUntil(() -> layer.isReversed());
        // The rail at x 3 stays straight east-west; the corner was not laid.
        assertEquals(RailShape.EAST_WEST, level.getBlockState(new BlockPos(3, 64, 3)).getValue(RailBlock.SHAPE));
        // The Left turn stays queued.
        assertEquals(-1, layer.getPendingTurn());
        runUntil(() -> layer.getWorkStatus().startsWith("Reversing: protected claim at 4,"));
        // Nothing was built at z 2 along the whole track.
        for (int x = -3; x <= 20; x++) assertSame(Blocks.AIR, block(x, 64, 2), "beside the track at x " + x);
        // All 30 rails are still in the supply cart.
        assertEquals(30, count(supply, Items.RAIL));
    }
}
