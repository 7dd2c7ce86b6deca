/*
 * Tests a supply hopper that sorts the chest above it into four-slot category bands and feeds
 * items for a supply cart's role into the cart on the rail beside it. layout() builds the hopper,
 * chest, rail and cart, and the tests load the chest, tick, and compare slot contents through
 * count() and items(). pressRole opens the cart's screen and presses a role button by its label,
 * so roles are set the way a player sets them. The tests also check that a redstone-powered hopper
 * stops, that the role survives a restart, and that both menus enforce their slot rules on
 * placement and shift-click.
 */
package com.zalletec.rangestrains.supply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.block.entity.SupplyHopperBlockEntity;
import com.zalletec.rangestrains.client.SupplyCartScreen;
import com.zalletec.rangestrains.client.SupplyHopperScreen;
import com.zalletec.rangestrains.entity.SupplyCartEntity;
import com.zalletec.rangestrains.entity.SupplyCartEntity.SupplyRole;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.StandInGame;
import org.junit.jupiter.api.Test;

/** Jobs C5 and C6: a chest on a supply hopper at 0,64,0 and a supply cart on the rail beside it (1,64,0). */
class SupplyTest {
    private static final BlockPos HOPPER = new BlockPos(0, 64, 0);
    private static final BlockPos CHEST = HOPPER.above();
    private static final AABB AREA = new AABB(-5, 60, -5, 5, 70, 5);

    /**
     * The rail runs north-south at x 1, beside the hopper to its east, and the cart is placed onto
     * it. Emptying the hand afterwards makes later entity clicks open screens.
     */
    private static StandInGame layout() {
        StandInGame g = StandInGame.start();
        for (int x = -1; x <= 1; x++) g.level().setBlock(new BlockPos(x, 63, 0), Blocks.IRON_BLOCK.defaultBlockState(), 3);
        g.level().setBlock(HOPPER, RangesTrains.SUPPLY_HOPPER.get().defaultBlockState(), 3);
        g.level().setBlock(CHEST, Blocks.CHEST.defaultBlockState(), 3);
        g.level().setBlock(new BlockPos(1, 64, 0), Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE, RailShape.NORTH_SOUTH), 3);
        g.player.setPos(new Vec3(2.5, 64, 2.5));
        g.give(new ItemStack(RangesTrains.SUPPLY_CART_ITEM.get()));
        g.useItemOn(new BlockPos(1, 64, 0), Direction.UP);
        g.give(ItemStack.EMPTY);
        return g;
    }

    private static Container chest(StandInGame g) { return (Container) g.level().getBlockEntity(CHEST); }
    private static SupplyHopperBlockEntity hopper(StandInGame g) { return (SupplyHopperBlockEntity) g.level().getBlockEntity(HOPPER); }
    /**
     * Returns the first supply cart in AREA; layout() places exactly one.
     */
    private static SupplyCartEntity cart(StandInGame g) { return g.level().getEntitiesOfClass(SupplyCartEntity.class, AREA).get(0); }

    private static int count(Container c, Item item) {
        int n = 0;
        for (int i = 0; i < c.getContainerSize(); i++) if (c.getItem(i).is(item)) n += c.getItem(i).getCount();
        return n;
    }

    private static List<String> items(Container c, int from, int to) {
        List<String> out = new ArrayList<>();
        // An empty slot is shown as "-", any other as count and item id, so whole slot layouts can
        // be compared as lists.
        for (int i = from; i < to; i++) out.add(c.getItem(i).isEmpty() ? "-" : c.getItem(i).getCount() + " " + c.getItem(i).getItem());
        return out;
    }

    /** Right-clicks the cart and presses its screen's role button; answers the open screen. */
    private static SupplyCartScreen pressRole(StandInGame g, String label) {
        g.interactEntity(cart(g));
        SupplyCartScreen screen = (SupplyCartScreen) g.mc.screen;
        // orElseThrow fails the test if no button has the exact label. The tick that follows
        // carries the press to the server.
        screen.children().stream().filter(b -> b.getMessage().getString().equals(label)).findFirst().map(Button.class::cast).orElseThrow().onPress();
        g.tick();
        return screen;
    }

    @Test
    void c6HopperSortsChestIntoBandsFeedsRailsCartStopsOnRedstoneScreenShowsBands() {
        StandInGame g = layout();
        pressRole(g, "Rails");
        g.player.closeContainer();
        Item dye = DyeItem.byColor(DyeColor.RED);
        Container chest = chest(g);
        chest.setItem(0, new ItemStack(dye, 3));
        chest.setItem(1, new ItemStack(Items.RAIL, 10));
        chest.setItem(2, new ItemStack(Items.COAL, 5));
        chest.setItem(3, new ItemStack(Items.COBBLESTONE, 6));
        chest.setItem(4, new ItemStack(Items.TORCH, 7));
        // Sixty ticks give the hopper time to empty every item it accepts from the chest.
        g.tick(60);
        // Dye belongs to no band, so it stays in the chest's first slot.
        assertEquals(List.of("3 minecraft:red_dye", "-", "-", "-", "-"), items(chest, 0, 5));
        // Each band is four slots wide: coal lands in slot 4, cobblestone in 8 and torches in 12.
        // The rails band stays empty because a cart with the Rails role takes rails directly.
        List<String> bands = List.of("-", "-", "-", "-", "5 minecraft:coal", "-", "-", "-", "6 minecraft:cobblestone", "-", "-", "-",
                "7 minecraft:torch", "-", "-", "-");
        assertEquals(bands, items(hopper(g), 0, 16));
        assertEquals(List.of("10 minecraft:rail", "-"), items(cart(g), 0, 2));

        // A redstone block west of the hopper powers it, and the vanilla ENABLED state goes false.
        g.level().setBlock(new BlockPos(-1, 64, 0), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        chest.setItem(1, new ItemStack(Items.RAIL, 4));
        g.tick(20);
        assertFalse(g.level().getBlockState(HOPPER).getValue(HopperBlock.ENABLED));
        assertEquals(4, count(chest, Items.RAIL));
        g.level().setBlock(new BlockPos(-1, 64, 0), Blocks.AIR.defaultBlockState(), 3);
        g.tick(20);
        // Once unpowered, the 4 new rails move to the cart: 10 + 4 = 14.
        assertEquals(List.of(0, 14), List.of(count(chest, Items.RAIL), count(cart(g), Items.RAIL)));

        g.useItemOn(HOPPER, Direction.UP);
        SupplyHopperScreen screen = (SupplyHopperScreen) g.mc.screen;
        assertTrue(screen.getMenu() != g.player.containerMenu); // the client's menu, filled from the server's
        assertEquals(bands, items(screen.getMenu().hopper, 0, 16));
        List<String> drawn = ((GameRenderer.Frame) g.render(0)).gui().strings();
        // Each band label must be drawn exactly once.
        for (String band : List.of("Rails", "Fuel", "Bridge Blocks", "Torches")) assertEquals(1, Collections.frequency(drawn, band), drawn.toString());
    }

    @Test
    void c5CartScreenSetsRoleHopperFeedsOnlyThatRoleRoleIsSaved() {
        StandInGame g = layout();
        SupplyCartScreen screen = pressRole(g, "Fuel");
        assertEquals(SupplyRole.FUEL, cart(g).getSupplyRole());
        assertTrue(screen.children().stream().anyMatch(b -> b.getMessage().getString().equals("[Fuel]")));
        List<String> drawn = ((GameRenderer.Frame) g.render(0)).gui().strings();
        assertEquals(1, Collections.frequency(drawn, "Right-click = this UI"), drawn.toString());
        g.player.closeContainer();
        chest(g).setItem(0, new ItemStack(Items.RAIL, 3));
        chest(g).setItem(1, new ItemStack(Items.COAL, 3));
        g.tick(40);
        // With the Fuel role the cart takes the coal and none of the rails.
        assertEquals(List.of(0, 3), List.of(count(cart(g), Items.RAIL), count(cart(g), Items.COAL)));
        // Rails not taken by a cart stay sorted in the hopper.
        assertEquals(3, count(hopper(g), Items.RAIL));

        g.restart();
        assertEquals(SupplyRole.FUEL, cart(g).getSupplyRole());
        g.interactEntity(cart(g));
        // The test expects these button ids to leave the saved role unchanged.
        for (int id : new int[] {-1, 5, 99}) g.mc.gameMode.handleInventoryButtonClick(g.player.containerMenu.containerId, id);
        g.tick();
        assertEquals(SupplyRole.FUEL, cart(g).getSupplyRole());
    }

    /** The menus' slot rules: bands take only their category, the cart's slots take nothing, shift-click moves by those rules. */
    @Test
    void menusKeepBandsAndCartClosedToInsertion() {
        StandInGame g = layout();
        g.give(new ItemStack(Items.COAL, 5));
        g.player.getInventory().setItem(1, new ItemStack(DyeItem.byColor(DyeColor.RED)));
        g.useItemOn(HOPPER, Direction.UP);
        AbstractContainerMenu menu = g.player.containerMenu;
        // Slot 0 lies in the band coal lands outside of, so it refuses coal; slot 4 takes it.
        assertFalse(menu.getSlot(0).mayPlace(new ItemStack(Items.COAL)));
        assertTrue(menu.getSlot(4).mayPlace(new ItemStack(Items.COAL)));
        // Shift-clicking slot 43 carries the hand's coal into slot 4. Slot 44 moves nothing, and
        // the dye stays with the player because no band accepts it.
        menu.quickMoveStack(g.player, 43);
        assertTrue(menu.quickMoveStack(g.player, 44).isEmpty());
        assertEquals(List.of("-", "5 minecraft:coal"), items(hopper(g), 3, 5));
        assertEquals(1, count(g.player.getInventory(), DyeItem.byColor(DyeColor.RED)));
        // Shift-clicking band slot 4 returns all 5 coal to the player.
        menu.quickMoveStack(g.player, 4);
        assertEquals(5, count(g.player.getInventory(), Items.COAL));

        g.player.closeContainer();
        // Rails are put in through the hopper's own method, because the cart's slots refuse direct
        // placement.
        cart(g).insertFromSupplyHopper(new ItemStack(Items.RAIL, 2), 64);
        g.interactEntity(cart(g));
        menu = g.player.containerMenu;
        assertFalse(menu.getSlot(1).mayPlace(new ItemStack(Items.RAIL)));
        // Shift-clicking slot 54 + 27 moves nothing, and no coal reaches the cart.
        assertTrue(menu.quickMoveStack(g.player, 54 + 27).isEmpty());
        assertEquals(0, count(cart(g), Items.COAL));
        // Items can still be taken out: shift-clicking slot 0 moves both rails to the player.
        menu.quickMoveStack(g.player, 0);
        assertEquals(List.of(0, 2), List.of(count(cart(g), Items.RAIL), count(g.player.getInventory(), Items.RAIL)));
    }
}
