/*
 * Exercises the train features through player actions and checks what results. Each test starts
 * from the rail line built in layout, places carts by using items on rails, couples them with the
 * wrench, and starts the engine by pressing buttons on its screen. It then advances ticks and
 * asserts positions, velocities, action-bar messages and item counts. The helpers share the level
 * and player set up before each test. Expected numbers such as 0.4 blocks a tick, 1.35 blocks
 * between coupled carts and 1599 fuel ticks are what the default config gives; t6 changes those
 * defaults and checks the new values.
 */
package com.zalletec.rangestrains.train;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.zalletec.rangestrains.Config;
import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.client.EngineCartScreen;
import com.zalletec.rangestrains.entity.EngineCartEntity;
import com.zalletec.rangestrains.entity.TrackLayerCartEntity;
import com.zalletec.rangestrains.menu.EngineCartMenu;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.MinecartChest;
import net.minecraft.world.entity.vehicle.MinecartHopper;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.StandInGame;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs T1-T6 on a 20-rail line: x 0..9 east-west at z 0, a curve at (10, 0), then x 10 north-south for z 1..9.
 * Both ends are dead ends. The player stands beside the line facing east.
 */
class TrainsTest {
    private StandInGame g;
    /**
     * Reassigned for each test; after g.restart() in t4 this field still points at the old level,
     * so t4 looks entities up through g.level() instead.
     */
    private ServerLevel level;

    @BeforeEach
    void layout() {
        g = StandInGame.start();
        level = g.level();
        for (int x = 0; x < 10; x++) rail(x, 0, RailShape.EAST_WEST);
        // SOUTH_WEST joins the east-west rail at x 9 to the rail at z 1 to its south, so a cart
        // heading east turns south here.
        rail(10, 0, RailShape.SOUTH_WEST);
        for (int z = 1; z < 10; z++) rail(10, z, RailShape.NORTH_SOUTH);
        // Yaw -90 faces east (90 is west, 180 north), so engines placed before any other face()
        // call start travelling east, as t1 checks.
        face(-90);
        // One block south of the east-west line, within reach of carts placed on it.
        g.player.setPos(4.5, 64, 1.5);
    }

    @AfterEach
    void resetConfig() {
        // Config values are global and outlive a test, so without this reset the values set in t3
        // and t6 would carry into later tests.
        Config.ENGINE_SPEED.set(Config.ENGINE_SPEED.getDefault());
        Config.COUPLING_DISTANCE.set(Config.COUPLING_DISTANCE.getDefault());
        Config.MAX_TRAIN_CARS.set(Config.MAX_TRAIN_CARS.getDefault());
    }

    private void rail(int x, int z, RailShape shape) {
        // A rail needs a solid block beneath it, so stone goes under each rail. Flag 3 both
        // updates neighbours and sends the change to clients.
        level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(x, 64, z), Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE, shape), 3);
    }

    private void face(float yRot) {
        g.player.setYRot(yRot);
        // Server and client player are turned together so both sides hold the same facing.
        g.clientPlayer().setYRot(yRot);
    }

    /** The player uses a cart item on the rail at (x, 64, z); the client sees the cart after a tick. */
    private <T extends AbstractMinecart> T place(Item item, Class<T> type, int x, int z) {
        g.give(new ItemStack(item));
        g.useItemOn(new BlockPos(x, 64, z), Direction.UP);
        // The tick lets the cart spawn; the client only sees it after this.
        g.tick();
        // AABB(BlockPos) is that block's unit cube, so exactly one cart of the type must stand in
        // the cell; a failed placement or a second cart in the cell fails the test.
        List<T> found = level.getEntitiesOfClass(type, new AABB(new BlockPos(x, 64, z)));
        assertEquals(1, found.size(), "one " + type.getSimpleName() + " at " + x + "," + z);
        return found.get(0);
    }

    private EngineCartEntity engine(int x, int z) {
        return place(RangesTrains.ENGINE_CART_ITEM.get(), EngineCartEntity.class, x, z);
    }

    private MinecartChest chest(int x, int z) {
        return place(Items.CHEST_MINECART, MinecartChest.class, x, z);
    }

    private String lastMessage() {
        // The message must have gone to the action bar, not to chat.
        var m = g.player.messages.getLast();
        assertTrue(m.actionBar());
        return m.text().getString();
    }

    private String wrench(ItemStack wrench, AbstractMinecart a, AbstractMinecart b) {
        g.give(wrench);
        // The first interaction selects cart a and the second acts on the pair, so the returned
        // text is the coupling or refusal result.
        g.interactEntity(a);
        g.interactEntity(b);
        return lastMessage();
    }

    private void press(String label) {
        // Matches a widget by its visible label; a matching widget that is not a Button throws
        // ClassCastException.
        for (AbstractWidget w : g.mc.screen.children()) {
            if (w.getMessage().getString().equals(label)) {
                ((Button) w).onPress();
                // The tick lets the press take effect before the caller asserts.
                g.tick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private EngineCartScreen openEngine(EngineCartEntity engine) {
        // An empty hand, because a held wrench selects the cart instead of opening the screen, as
        // t3 checks.
        g.give(ItemStack.EMPTY);
        g.interactEntity(engine);
        return assertInstanceOf(EngineCartScreen.class, g.mc.screen);
    }

    @Test
    void t1CartItemsSpawnTheirCartOnRailsOnly() {
        List<Item> items = List.of(RangesTrains.ENGINE_CART_ITEM.get(), RangesTrains.MUSIC_CART_ITEM.get(),
                RangesTrains.TRACK_LAYER_CART_ITEM.get(), RangesTrains.CHUNK_LOADER_CART_ITEM.get(), RangesTrains.SUPPLY_CART_ITEM.get());
        List<EntityType<?>> types = List.of(RangesTrains.ENGINE_CART.get(), RangesTrains.MUSIC_CART.get(),
                RangesTrains.TRACK_LAYER_CART.get(), RangesTrains.CHUNK_LOADER_CART.get(), RangesTrains.SUPPLY_CART.get());
        // The five kinds go to x 1, 3, 5, 7 and 9, so no two share a block cell.
        for (int i = 0; i < 5; i++) {
            AbstractMinecart cart = place(items.get(i), AbstractMinecart.class, 1 + 2 * i, 0);
            assertSame(types.get(i), cart.getType());
            assertTrue(g.player.getMainHandItem().isEmpty());
            if (cart instanceof EngineCartEntity engine) assertEquals(Direction.EAST, engine.getTravelDirection());
            if (cart instanceof TrackLayerCartEntity layer) {
                // The track layer takes the rail's y as its target and saves the placing player's
                // UUID under ClaimOwner.
                assertEquals(64, layer.getTargetY());
                assertEquals(g.player.getUUID(), layer.saveWithoutId(new CompoundTag()).getUUID("ClaimOwner"));
            }
        }
        face(90); // west, along the rail
        assertEquals(Direction.WEST, engine(8, 0).getTravelDirection());
        face(180); // north on the north-south rail keeps north; west on it would give south
        assertEquals(Direction.NORTH, engine(10, 6).getTravelDirection());
        face(90);
        assertEquals(Direction.SOUTH, engine(10, 8).getTravelDirection());

        // Stone off the line at (4, 64, 3): using the item on it must spawn nothing and leave the
        // single item in hand.
        level.setBlock(new BlockPos(4, 64, 3), Blocks.STONE.defaultBlockState(), 3);
        int before = level.getAllEntities().size();
        g.give(new ItemStack(RangesTrains.ENGINE_CART_ITEM.get()));
        g.useItemOn(new BlockPos(4, 64, 3), Direction.UP);
        g.tick();
        assertEquals(before, level.getAllEntities().size());
        assertEquals(1, g.player.getMainHandItem().getCount());
    }

    @Test
    void t2EngineScreenFuelDriveRideAndKey() {
        EngineCartEntity engine = engine(5, 0);
        // Slot 9 is the first main-inventory slot after the hotbar (slots 0-8).
        g.player.getInventory().setItem(9, new ItemStack(Items.COAL, 2));
        EngineCartScreen screen = openEngine(engine);
        assertSame(engine, assertInstanceOf(EngineCartMenu.class, g.player.containerMenu).engine);
        List<String> drawn = ((GameRenderer.Frame) g.render(0)).gui().strings();
        assertEquals(1, Collections.frequency(drawn, "Burn: 0 ticks"), drawn.toString());
        // A shift-click on menu slot 3 must reach inventory slot 9 and move both coal into the
        // engine's fuel slot 0.
        g.mc.gameMode.handleContainerClick(screen.getMenu().containerId, 3, 0, ClickType.QUICK_MOVE, g.clientPlayer());
        assertEquals(2, engine.getItem(0).getCount());
        press("GO");
        assertTrue(engine.isRunning());
        assertEquals(1, engine.getItem(0).getCount());
        // One coal burns for 1600 ticks, and press ran one tick after GO, leaving 1599.
        assertEquals(1599, engine.getFuelTicks());
        // The first child is the GO button, which now reads STOP.
        assertEquals("STOP", screen.children().get(0).getMessage().getString());

        // east along the line at 0.4 a tick, round the curve, south to the dead end, then back north
        double x0 = engine.getX();
        g.tick();
        assertEquals(0.4, engine.getX() - x0, 1e-6);
        double maxZ = 0;
        boolean reversed = false;
        // 40 ticks at 0.4 cover 16 blocks, more than the roughly 5 to the curve plus 9 down to z
        // 9.5, so the engine reaches the dead end and turns back.
        for (int i = 0; i < 40; i++) {
            g.tick();
            maxZ = Math.max(maxZ, engine.getZ());
            reversed |= engine.isReversed();
        }
        // maxZ below 10 shows the engine turned on the last rail (z 9 to 10) and did not leave the
        // line.
        assertTrue(reversed && maxZ > 8.5 && maxZ < 10, "reversed at the dead end, max z " + maxZ);
        assertEquals(10.5, engine.getX(), 1e-6);
        assertEquals(-0.4, engine.getDeltaMovement().z, 1e-6);
        assertEquals(Direction.NORTH, engine.getTravelDirection());

        // the screen closed when the engine went out of reach; walk up, reopen, Ride; G while riding reopens it
        assertNull(g.mc.screen);
        // One block east of the engine, back within reach.
        g.player.setPos(engine.getX() + 1, 64, engine.getZ());
        screen = openEngine(engine);
        press("Ride");
        assertSame(engine, g.player.getVehicle());
        assertSame(g.clientCopy(engine), g.clientPlayer().getVehicle());
        screen.onClose();
        g.tick();
        // Closing the screen on the client must clear the server menu by the next tick.
        assertNull(g.player.containerMenu);
        // Key code 71 is G; while riding, pressing it opens both the screen and the server menu.
        KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(InputConstants.KEY_G));
        g.tick();
        screen = assertInstanceOf(EngineCartScreen.class, g.mc.screen);
        assertNotNull(g.player.containerMenu);

        // FWD and REV set the direction; the current one shows in brackets
        assertEquals("[REV]", screen.children().get(3).getMessage().getString());
        press("FWD");
        assertFalse(engine.isReversed());
        // Two ticks for the new direction to reach the velocity; +0.4 in z is south.
        g.tick(2);
        assertEquals(0.4, engine.getDeltaMovement().z, 1e-6);
        press("REV");
        assertTrue(engine.isReversed());
        g.tick(2);
        assertEquals(-0.4, engine.getDeltaMovement().z, 1e-6);

        // the rider gets off by sneaking: the engine stops
        g.setSneaking(true);
        g.tick();
        assertNull(g.player.getVehicle());
        g.tick(); // the engine sees it on its next tick
        assertFalse(engine.isRunning());
    }

    @Test
    void engineFuelComesFromSlotsThenChestCartsAndRunsOut() {
        EngineCartEntity engine = engine(5, 0);
        openEngine(engine);
        press("GO");
        // With no fuel the engine stays at the centre of its rail cell, x 5.5.
        assertFalse(engine.isRunning(), "no fuel: stops at once");
        assertEquals(5.5, engine.getX(), 1e-6);

        MinecartChest chest = chest(4, 0);
        wrench(new ItemStack(RangesTrains.WRENCH.get()), engine, chest);
        chest.setItem(5, new ItemStack(Items.COAL, 1));
        openEngine(engine);
        press("GO");
        assertTrue(engine.isRunning());
        assertTrue(chest.getItem(5).isEmpty(), "coal burnt from the coupled chest cart");
        // The tick run by press used one of coal's 1600 burn ticks; after 1598 more one remains,
        // so the engine still runs, and within 2 more it is out.
        g.tick(1598);
        assertTrue(engine.isRunning());
        g.tick(2);
        assertFalse(engine.isRunning(), "out of fuel");
        assertEquals(0, engine.getFuelTicks());
    }

    @Test
    void t3WrenchCouplesUncouplesAndRefuses() {
        EngineCartEntity engine = engine(7, 0);
        MinecartChest a = chest(6, 0);
        MinecartChest b = chest(5, 0);
        MinecartChest c = chest(4, 0);
        // Far down the north-south stretch, too far from the engine to couple.
        MinecartChest far = chest(10, 7);
        EngineCartEntity second = engine(2, 0);
        ItemStack wrench = new ItemStack(RangesTrains.WRENCH.get());
        g.give(wrench);
        g.interactEntity(engine);
        assertEquals("First cart selected. Right-click the second cart.", lastMessage());
        assertNull(g.mc.screen, "the wrench does not open the engine screen");
        g.interactEntity(a);
        assertEquals("Carts coupled. Train length: 2/32", lastMessage());
        assertTrue(TrainCoupling.areLinked(engine, a));
        // Each coupling or uncoupling adds one damage.
        assertEquals(1, wrench.getDamageValue());
        // Selecting an already coupled pair, in either order, uncouples it.
        assertEquals("Carts uncoupled.", wrench(wrench, a, engine));
        assertFalse(TrainCoupling.areLinked(engine, a));
        assertEquals(2, wrench.getDamageValue());

        assertEquals("Move the carts closer together.", wrench(wrench, engine, far));
        assertEquals("Select two different carts.", wrench(wrench, a, a));
        assertEquals("Carts coupled. Train length: 2/32", wrench(wrench, engine, a));
        assertEquals("Carts coupled. Train length: 3/32", wrench(wrench, a, b));
        // The engine already holds its coupling to a, so b is refused.
        assertEquals("The first cart has no free coupling.", wrench(wrench, engine, b));
        // b is already in the engine's train, and second is another engine.
        assertEquals("Only one engine cart is allowed in a train.", wrench(wrench, b, second));
        Config.MAX_TRAIN_CARS.set(3);
        // engine, a and b already make 3 cars, so c would exceed the limit of 3.
        assertEquals("That would exceed the 3 cart train limit.", wrench(wrench, b, c));
        // Damage comes from couple, uncouple, couple engine-a, couple a-b; the five refusals add
        // nothing.
        assertEquals(4, wrench.getDamageValue(), "refusals do not wear the wrench");

        // A sneaking wrench use on a cart drops all its couplings at once; for the middle cart a
        // that is two, for one more damage.
        g.setSneaking(true);
        g.interactEntity(a);
        assertEquals("Uncoupled 2 connections.", lastMessage());
        assertTrue(TrainCoupling.neighborIds(engine).isEmpty() && TrainCoupling.neighborIds(b).isEmpty());
        assertEquals(5, wrench.getDamageValue());
    }

    /** Engine at x 6 with chests at 5 and 4 coupled behind it, a coal in the engine, started through its screen. */
    private List<AbstractMinecart> runningTrain() {
        EngineCartEntity engine = engine(6, 0);
        MinecartChest a = chest(5, 0);
        MinecartChest b = chest(4, 0);
        ItemStack wrench = new ItemStack(RangesTrains.WRENCH.get());
        wrench(wrench, engine, a);
        wrench(wrench, a, b);
        engine.setItem(0, new ItemStack(Items.COAL));
        openEngine(engine);
        press("GO");
        return List.of(engine, a, b);
    }

    @Test
    void t4CoupledCartsFollowAtCouplingDistanceAcrossSaveAndLoad() {
        List<AbstractMinecart> train = runningTrain();
        while (train.get(2).getZ() < 1.5) g.tick();
        for (int i = 1; i < 3; i++) {
            assertEquals(10.5, train.get(i).getX(), 1e-6, "round the curve");
            assertEquals(1.35, train.get(i - 1).getZ() - train.get(i).getZ(), 1e-6);
        }
        double z = train.get(0).getZ();

        g.restart();
        // After the restart the old objects belong to the old level, so the carts are found again
        // by UUID.
        List<AbstractMinecart> loaded = train.stream().map(c -> (AbstractMinecart) g.level().getEntity(c.getUUID())).toList();
        EngineCartEntity engine = (EngineCartEntity) loaded.get(0);
        // The reload keeps the couplings and their order from the engine.
        assertEquals(loaded, TrainCoupling.orderedFromEngine(engine));
        assertTrue(engine.isRunning());
        g.tick(3);
        // Three ticks at 0.4 move the engine 1.2 further south.
        assertEquals(z + 1.2, engine.getZ(), 1e-6);
        for (int i = 1; i < 3; i++) assertEquals(1.35, loaded.get(i - 1).getZ() - loaded.get(i).getZ(), 1e-6);
    }

    @Test
    void t5HopperCartToggleAndTransfer() {
        MinecartChest chestCart = chest(5, 0);
        MinecartHopper hopper = place(Items.HOPPER_MINECART, MinecartHopper.class, 4, 0);
        // A chest replaces the stone under the hopper cart's rail, so the hopper cart sits above a
        // container.
        level.setBlock(new BlockPos(4, 63, 0), Blocks.CHEST.defaultBlockState(), 3);
        Container below = (Container) level.getBlockEntity(new BlockPos(4, 63, 0));
        chestCart.setItem(3, new ItemStack(Items.COAL, 5));
        g.tick(3);
        assertEquals(5, chestCart.getItem(3).getCount(), "an uncoupled hopper cart pulls nothing");

        wrench(new ItemStack(RangesTrains.WRENCH.get()), hopper, chestCart);
        g.give(ItemStack.EMPTY);
        // Sneaking with an empty hand toggles the hopper cart instead of opening anything.
        g.setSneaking(true);
        g.interactEntity(hopper);
        assertEquals("Hopper cart disabled.", lastMessage());
        g.tick(3);
        assertEquals(5, chestCart.getItem(3).getCount());
        g.interactEntity(hopper);
        assertEquals("Hopper cart enabled.", lastMessage());
        g.setSneaking(false);
        // Within six ticks all 5 coal pass from the coupled chest cart through the hopper cart
        // into the chest below.
        g.tick(6);
        assertTrue(chestCart.getItem(3).isEmpty());
        assertEquals(5, below.getItem(0).getCount());
        assertTrue(below.getItem(0).is(Items.COAL));
    }

    @Test
    void t6ConfigValuesReachTheJobs() {
        Config.ENGINE_SPEED.set(0.2);
        Config.COUPLING_DISTANCE.set(2.0);
        Config.MAX_TRAIN_CARS.set(10);
        List<AbstractMinecart> train = runningTrain();
        assertEquals("Carts coupled. Train length: 3/32", lastMessage());
        double x = train.get(0).getX();
        g.tick();
        assertEquals(0.2, train.get(0).getX() - x, 1e-6);
        // The train is still on the east-west stretch, so the spacing shows in x alone.
        assertEquals(2.0, train.get(0).getX() - train.get(1).getX(), 1e-6);
        assertEquals(2.0, train.get(1).getX() - train.get(2).getX(), 1e-6);
    }
}
