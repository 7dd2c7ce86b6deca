/*
 * Drives a running game through station scenarios: line() lays the track, startTrain places,
 * couples and starts a train, and the tick helpers advance time while polling the block entity at
 * STATION for a held train. The three job tests first configure a block by clicks, either screen
 * buttons or right-clicks with items. They then restart the game to show the setting was saved,
 * run a train onto the station, and check how long it is held and which way it leaves. Tick counts
 * assume the game's twenty ticks per second, so 5 s is about 100 ticks.
 */
package com.zalletec.rangestrains.station;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.block.entity.StationRailBlockEntity;
import com.zalletec.rangestrains.client.StationRailScreen;
import com.zalletec.rangestrains.entity.EngineCartEntity;
import com.zalletec.rangestrains.train.TrainCoupling;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.MinecartChest;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.StandInGame;
import org.junit.jupiter.api.Test;

/** Jobs R1-R3: a train runs along an east-west line (x 0..30) onto the station rail at x 20. */
class StationTest {
    /**
     * Rail position that line() turns into the station rail; station() reads its block entity from
     * here.
     */
    private static final BlockPos STATION = new BlockPos(20, 64, 0);
    /**
     * Search box for carts, wide enough to cover the whole 0..30 line plus a margin on each side.
     */
    private static final AABB AREA = new AABB(-5, 60, -5, 35, 70, 5);

    /** The line on iron blocks, the station rail, the player beside it facing east. */
    private static StandInGame line() {
        // Each call starts a fresh game, so tests that call line() twice work on unrelated worlds.
        StandInGame g = StandInGame.start();
        for (int x = 0; x <= 30; x++) {
            // Flag 3 updates neighbours and sends the change to clients, so the client sees the
            // rail and its shape.
            g.level().setBlock(new BlockPos(x, 63, 0), Blocks.IRON_BLOCK.defaultBlockState(), 3);
            g.level().setBlock(new BlockPos(x, 64, 0), (x == 20 ? RangesTrains.STATION_RAIL.get() : Blocks.RAIL)
                    .defaultBlockState().setValue(RailBlock.SHAPE, RailShape.EAST_WEST), 3);
        }
        // Standing at x 15.5, z 2.5 keeps the player within reach of both the engine spot at x 12
        // and the station at x 20.
        g.player.setPos(new Vec3(15.5, 64, 2.5));
        g.player.setYRot(-90);
        // Both the server and the client player get the same yaw before the tick that follows.
        g.clientPlayer().setYRot(-90);
        g.tick();
        return g;
    }

    /** Engine at x 12 and chest carts from x 11 westward, coupled with the wrench; coal in the engine, GO pressed. */
    private static EngineCartEntity startTrain(StandInGame g, ItemStack cargo, int chests) {
        // The engine is placed first, so the single EngineCartEntity in AREA is the one returned.
        g.give(new ItemStack(RangesTrains.ENGINE_CART_ITEM.get()));
        g.useItemOn(new BlockPos(12, 64, 0), Direction.UP);
        EngineCartEntity engine = g.level().getEntitiesOfClass(EngineCartEntity.class, AREA).get(0);
        AbstractMinecart front = engine;
        // With chests = 2 the loop places carts at x 11 and x 10; each new chest is coupled to the
        // cart just east of it, forming one chain.
        for (int x = 11; x > 11 - chests; x--) {
            g.give(new ItemStack(Items.CHEST_MINECART));
            g.useItemOn(new BlockPos(x, 64, 0), Direction.UP);
            MinecartChest chest = g.level().getEntitiesOfClass(MinecartChest.class, new AABB(new BlockPos(x, 64, 0))).get(0);
            chest.setItem(0, cargo.copy());
            // The wrench must be back in hand for each pair: clicking front then chest links the
            // two.
            g.give(new ItemStack(RangesTrains.WRENCH.get()));
            g.interactEntity(front);
            g.interactEntity(chest);
            // Fails fast here if coupling did not take, instead of leaving a loose train to fail
            // later.
            assertTrue(TrainCoupling.areLinked(front, chest));
            front = chest;
        }
        // An empty hand makes the next click open the engine's menu instead of using an item.
        g.give(ItemStack.EMPTY);
        g.interactEntity(engine);
        engine.setItem(0, new ItemStack(Items.COAL, 8));
        // Button 0 is sent through the client game mode, as a real click would be, so it reaches
        // the server's open menu.
        g.mc.gameMode.handleInventoryButtonClick(g.player.containerMenu.containerId, 0);
        g.player.closeContainer();
        return engine;
    }

    private static MinecartChest chest(StandInGame g) {
        // Returns the first chest cart found; the tests that read it run a single chest.
        return g.level().getEntitiesOfClass(MinecartChest.class, AREA).get(0);
    }

    private static StationRailBlockEntity station(StandInGame g) {
        return (StationRailBlockEntity) g.level().getBlockEntity(STATION);
    }

    /** Ticks until the station holds the train (at most 100 ticks) and answers how many ticks that took. */
    private static int tickUntilHeld(StandInGame g) {
        // Answers the tick count starting at 1, the first tick after which the station reports a
        // held train.
        for (int t = 1; t <= 100; t++) {
            g.tick();
            if (station(g).hasHeldTrain()) return t;
        }
        throw new AssertionError("the train never reached the station");
    }

    /** Ticks while the station holds the train and answers how long it held it. */
    private static int ticksHeld(StandInGame g, int max) {
        int t = 0;
        // Stops at max even if still held, so a return equal to max means the train had not left
        // yet.
        while (station(g).hasHeldTrain() && t < max) {
            g.tick();
            t++;
        }
        return t;
    }

    private static String lastMessage(StandInGame g) {
        // Reads the newest chat line; List.getLast throws if no message was ever sent.
        return g.player.messages.getLast().text().getString();
    }

    @Test
    void r1StationScreenSetsWaitModeAndSpacingTrainDocksWaitsAndDepartsByMode() {
        StandInGame g = line();
        g.useItemOn(STATION, Direction.UP);
        StationRailScreen screen = (StationRailScreen) g.mc.screen;
        // Clicking wait > once moves the wait to 5 s; the order of presses matters only for the
        // labels drawn next.
        List<Integer> presses = List.of(1, 3, 6, 2); // wait > (5 s), departure < (TOGGLE), dock > (2), smart (OFF)
        for (int id : presses) ((Button) screen.children().get(id)).onPress();
        g.tick();
        List<String> drawn = ((GameRenderer.Frame) g.render(0)).gui().strings();
        assertTrue(drawn.containsAll(List.of("Minimum wait: 5 sec", "Departure: TOGGLE", "Dock spacing: 2 blocks",
                "Sensors ignored - timer only", "Train: none currently held", "Smart Conditions: OFF")), drawn.toString());
        // Each setting line must be drawn exactly once, catching a screen that renders its labels
        // twice.
        assertEquals(1, Collections.frequency(drawn, "Minimum wait: 5 sec"), drawn.toString());
        g.player.closeContainer();
        g.tick();
        g.useItemOn(STATION, Direction.UP); // reopened, it shows the block's settings
        g.tick();
        drawn = ((GameRenderer.Frame) g.render(0)).gui().strings();
        assertTrue(drawn.containsAll(List.of("Sensors ignored - timer only", "Smart Conditions: OFF")), drawn.toString());
        g.player.closeContainer();
        g.restart(); // the settings are saved with the block
        assertTrue(station(g).statusText().getString().startsWith("Station: wait 5s | smart OFF | dock 2 blocks | depart TOGGLE"));

        // One chest cart coupled behind the engine, running east into the station.
        EngineCartEntity engine = startTrain(g, ItemStack.EMPTY, 1);
        tickUntilHeld(g);
        assertFalse(engine.isRunning());
        // The engine is stopped centred on the station block, at x 20.5 and z 0.5.
        assertEquals(new Vec3(20.5, engine.getY(), 0.5), engine.position());
        assertEquals(18.5, chest(g).getX(), 1e-9); // docked 2 blocks behind
        // The one-tick tolerance allows for the tick on which the hold starts or ends.
        assertEquals(100, ticksHeld(g, 200), 1); // 5 s
        g.tick(3);
        assertTrue(engine.isRunning() && engine.isReversed()); // TOGGLE turned it back
        // The engine has moved west of x 20 and the chest is more than a block further west, so
        // the train runs back the way it came.
        assertTrue(engine.getX() < 20 && chest(g).getX() < engine.getX() - 1, engine.position().toString());

        // three cars at dock spacing 1 leave with the engine behind (REVERSE) and keep going
        g = line();
        g.useItemOn(STATION, Direction.UP);
        screen = (StationRailScreen) g.mc.screen;
        // Two presses of departure < step past TOGGLE to REVERSE; there is no dock press here, and
        // the engine still stops at x 20.5.
        for (int id : List.of(1, 3, 3, 2)) ((Button) screen.children().get(id)).onPress(); // wait > (5 s), departure < < (REVERSE), smart (OFF)
        g.player.closeContainer();
        engine = startTrain(g, ItemStack.EMPTY, 2);
        tickUntilHeld(g);
        assertEquals(20.5, engine.getX(), 1e-9);
        ticksHeld(g, 200);
        // For 30 ticks after leaving, the station must not catch the same train again.
        for (int t = 0; t < 30; t++) {
            g.tick();
            assertFalse(station(g).hasHeldTrain(), "docked again at tick " + t);
        }
        // The engine must end more than 4.05 blocks (3 × 1.35) west of the station centre.
        assertTrue(engine.isRunning() && engine.getX() < 20.5 - 3 * 1.35, engine.position().toString());
    }

    @Test
    void r2SupplySensorSetByClicksHoldsTrainUntilTheChestAboveHoldsTheCoal() {
        StandInGame g = line();
        // The chest cart sits one block behind the engine, at x 19.5, so the sensor one block
        // below that rail sees it.
        BlockPos sensor = new BlockPos(19, 63, 0); // under the rail where the chest cart docks
        g.level().setBlock(sensor, RangesTrains.SUPPLY_SENSOR.get().defaultBlockState(), 3);
        g.tick();
        String coal = Items.COAL.getDescription().getString();
        g.give(new ItemStack(Items.COAL, 16));
        g.useItemOn(sensor, Direction.NORTH);
        // A plain click with a stack sets the requirement to the stack's count, here 16 coal.
        assertEquals("Supply Sensor: " + coal + " >= 16", lastMessage(g));
        g.setSneaking(true);
        g.give(new ItemStack(Items.COAL, 4));
        g.useItemOn(sensor, Direction.NORTH);
        // Sneak-clicking with 4 coal lowers the requirement by 4: 16 − 4 = 12.
        assertEquals("Supply Sensor: " + coal + " >= 12", lastMessage(g));
        g.give(ItemStack.EMPTY);
        g.useItemOn(sensor, Direction.NORTH);
        assertEquals("Supply Sensor requirements cleared.", lastMessage(g));
        g.setSneaking(false);
        g.give(new ItemStack(Items.COAL, 16));
        g.useItemOn(sensor, Direction.NORTH);
        assertEquals(16, g.player.getMainHandItem().getCount()); // the click only configures
        g.give(ItemStack.EMPTY);
        g.useItemOn(sensor, Direction.NORTH);
        // With 16 coal set again and no container above the sensor, the report appends the reason
        // it cannot be met.
        assertEquals(coal + " >= 16  [Supply Sensor: no inventory above (a hopper + chest stack also works)]", lastMessage(g));
        g.restart(); // the requirements are saved with the block

        // The chest cart starts with 10 coal, 6 short of the 16 required.
        startTrain(g, new ItemStack(Items.COAL, 10), 1);
        tickUntilHeld(g);
        assertEquals(19.5, chest(g).getX(), 1e-9);
        // The train is still held after all 60 ticks because the sensor is not satisfied.
        assertEquals(60, ticksHeld(g, 60)); // smart mode (on by default) waits for the sensor
        g.useItemOn(sensor, Direction.NORTH);
        assertEquals(coal + " >= 16  [Need " + coal + " 10/16]", lastMessage(g));
        // Slot 5 gets the other 6 coal, so the cart holds 10 + 6 = 16 and the requirement is met.
        chest(g).setItem(5, new ItemStack(Items.COAL, 6)); // loading finishes
        assertTrue(ticksHeld(g, 60) <= 11); // sensors are polled every 10 ticks
        g.tick(10);
        // With the default departure setting the train keeps heading east past the station.
        assertTrue(chest(g).getX() > 21, "departs east (KEEP) " + chest(g).position());
    }

    @Test
    void r3CartEmptySensorHoldsTrainUntilItsChestCartsStayedEmptyForTheSetTime() {
        StandInGame g = line();
        BlockPos sensor = new BlockPos(20, 63, 0); // under the station rail
        g.level().setBlock(sensor, RangesTrains.CART_EMPTY_SENSOR.get().defaultBlockState(), 3);
        g.tick();
        g.useItemOn(sensor, Direction.NORTH);
        // A plain right-click reports status without changing anything; the default timer reads
        // 5s.
        assertEquals("Cart Empty Sensor: waiting for a cargo/hopper cart | timer 5s (sneak-right-click to change)", lastMessage(g));
        g.setSneaking(true);
        StringBuilder timers = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            g.useItemOn(sensor, Direction.NORTH);
            timers.append(lastMessage(g).replace("Cart Empty Sensor: empty timer set to ", "")).append(' ');
        }
        // Six sneak-clicks cycle from 5s through 10, 20, 30, 60 and wrap to 1 then 3, so the saved
        // timer is 3s.
        assertEquals("10s 20s 30s 60s 1s 3s ", timers.toString());
        g.setSneaking(false);
        g.restart(); // the timer is saved with the block

        startTrain(g, new ItemStack(Items.COBBLESTONE, 5), 1);
        tickUntilHeld(g);
        // The chest cart holds 5 cobblestone, so the empty timer never starts and the train stays
        // for all 60 ticks.
        assertEquals(60, ticksHeld(g, 60));
        g.useItemOn(sensor, Direction.NORTH);
        // Each check that finds items resets the timer, as the report shows.
        assertEquals("Cart Empty Sensor: 5 items remaining (timer reset) | timer 3s (sneak-right-click to change)", lastMessage(g));
        chest(g).removeItem(0, 5); // unloading finishes
        int held = ticksHeld(g, 200);
        // 3 s is 60 ticks of staying empty; the upper bound of 75 leaves room for the sensor's
        // polling and the tick that releases the train.
        assertTrue(held >= 60 && held <= 75, "held " + held);
        g.tick(10);
        assertTrue(chest(g).getX() > 21, "departs east (KEEP) " + chest(g).position());
    }

    @Test
    void supplySensorCapsCountsAtOneStackOf2304AndNineItemsAndSubtractsOnlyConfiguredItems() {
        StandInGame g = line();
        // Off the track, at z 4, so no train is involved; only the sensor's configuration is
        // tested.
        BlockPos sensor = new BlockPos(15, 64, 4);
        g.level().setBlock(sensor, RangesTrains.SUPPLY_SENSOR.get().defaultBlockState(), 3);
        g.tick();
        // Thirty-seven clicks with 64 coal would give 2368 without a cap; the last message shows
        // it stops at 2304.
        for (int i = 0; i < 37; i++) {
            g.give(new ItemStack(Items.COAL, 64));
            g.useItemOn(sensor, Direction.UP);
        }
        assertTrue(lastMessage(g).endsWith(" >= 2304"), lastMessage(g));
        g.setSneaking(true);
        g.give(new ItemStack(Items.CHARCOAL));
        // Sneak-clicking with an item not in the list changes nothing and says so.
        g.useItemOn(sensor, Direction.UP);
        assertEquals("Supply Sensor: That item is not configured.", lastMessage(g));
        g.setSneaking(false);
        // Charcoal through torch adds nine different items, reaching the nine-requirement limit
        // before the last entry. The second stone is already listed, so it still raises stone's
        // count to 2.
        for (var item : List.of(Items.CHARCOAL, Items.COAL_BLOCK, Items.RAIL, Items.POWERED_RAIL, Items.DETECTOR_RAIL,
                Items.ACTIVATOR_RAIL, Items.STONE, Items.COBBLESTONE, Items.TORCH, Items.STONE)) {
            g.give(new ItemStack(item));
            g.useItemOn(sensor, Direction.UP);
        }
        String stone = Items.STONE.getDescription().getString();
        assertEquals("Supply Sensor: " + stone + " >= 2", lastMessage(g)); // a listed item still adds when full
        // The message before the last comes from the torch click, which was refused because the
        // sensor was full.
        assertEquals("Supply Sensor: Sensor is full (9 requirements).", g.player.messages.get(g.player.messages.size() - 2).text().getString());
        g.setSneaking(true);
        g.give(new ItemStack(Items.STONE, 64));
        // A sneak-click on a side face with 64 stone removes the stone requirement entirely, not
        // just 64 of it.
        g.useItemOn(sensor, Direction.NORTH);
        assertEquals("Supply Sensor: Removed " + stone, lastMessage(g));
        g.useItemOn(sensor, Direction.UP); // sneaking with a block on the top face places it
        // Placing on the top face puts the stone on top of the sensor instead of configuring it.
        assertEquals(Blocks.STONE, g.level().getBlockState(sensor.above()).getBlock());
    }

    @Test
    void aSensorCountsOnlyForItsNearestStation() {
        StandInGame g = line();
        // A second station rail at x 26; the sensor at x 22 is 2 blocks from the first and 4 from
        // this one.
        BlockPos other = new BlockPos(26, 64, 0);
        g.level().setBlock(other, RangesTrains.STATION_RAIL.get().defaultBlockState().setValue(RailBlock.SHAPE, RailShape.EAST_WEST), 3);
        g.level().setBlock(new BlockPos(22, 63, 0), RangesTrains.SUPPLY_SENSOR.get().defaultBlockState(), 3);
        // Moved to x 23.5 so both stations are within reach.
        g.player.setPos(new Vec3(23.5, 64, 2.5));
        g.tick();
        for (BlockPos station : List.of(STATION, other)) {
            g.useItemOn(station, Direction.UP);
            List<String> drawn = ((GameRenderer.Frame) g.render(0)).gui().strings();
            // The station at x 20 counts the sensor; the one at x 26 finds none, although the
            // sensor is only 4 blocks away, because it belongs to the nearer station.
            assertTrue(drawn.contains(station == STATION ? "WAITING: sensors 0/1 ready" : "WAITING: no sensors found within 8 blocks"),
                    drawn.toString());
            g.player.closeContainer();
        }
    }
}
