/*
 * Drives a freight storage block through its screen: page buttons, quick-move clicks and direct
 * writes to the block entity. It checks that items keep the flat index page × 54 + slot across
 * page turns and across a save and reload. It also checks that a hopper minecart on a rail
 * directly above empties into the block, and that paging stops at pages 0 and 8. Menu slots 0 to
 * 53 show the current page; slots from 54 on are the player's inventory.
 */
package com.zalletec.rangestrains.cargo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.block.entity.FreightStorageBlockEntity;
import com.zalletec.rangestrains.client.FreightStorageScreen;
import com.zalletec.rangestrains.menu.FreightStorageMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.vehicle.MinecartHopper;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.StandInGame;
import org.junit.jupiter.api.Test;

/** Job C7: freight storage opens 9 pages of 54 slots; items stay on their page; a hopper cart above unloads into it. */
class FreightStorageTest {
    /**
     * Right-clicks the block's top face; the cast fails the test if any other screen opens.
     */
    private static FreightStorageScreen open(StandInGame game, BlockPos pos) {
        game.useItemOn(pos, Direction.UP);
        return (FreightStorageScreen) game.mc.screen;
    }

    private static void press(FreightStorageScreen screen, String label, int times) {
        // Picks the first widget whose label matches exactly; orElseThrow fails the test when no
        // such button exists.
        Button button = (Button) screen.children().stream().filter(b -> b.getMessage().getString().equals(label)).findFirst().orElseThrow();
        for (int i = 0; i < times; i++) button.onPress();
    }

    @Test
    void pagesKeepItemsAcrossTurnsAndSavesAndHopperCartUnloads() {
        StandInGame game = StandInGame.start();
        BlockPos pos = new BlockPos(2, 64, 0);
        game.level().setBlockAndUpdate(pos, RangesTrains.FREIGHT_STORAGE.get().defaultBlockState());
        // Inventory slots 9 and 10 are the first main-inventory slots, which appear in the menu as
        // slots 54 and 55.
        game.player.getInventory().setItem(9, new ItemStack(Items.COAL, 20));
        game.player.getInventory().setItem(10, new ItemStack(Items.CHARCOAL, 7));
        // The client must see the new items before the screen's clicks use them.
        game.syncClient();

        FreightStorageScreen screen = open(game, pos);
        FreightStorageMenu menu = screen.getMenu();
        GuiGraphics background = new GuiGraphics();
        screen.renderBackground(background, 0, 0, 0);
        int frameFills = ((GameRenderer.Frame) game.render(0)).gui().fillCount();
        // The background's fill count, drawn alone, is the yardstick; a full frame with fewer than
        // twice that many fills shows the background was not painted twice.
        assertTrue(frameFills < 2 * background.fillCount(), "background drawn once a frame: " + frameFills + " fills");
        // Quick-moving the coal while on page 0 puts all 20 into storage index 0.
        game.mc.gameMode.handleContainerClick(menu.containerId, 54, 0, ClickType.QUICK_MOVE, game.clientPlayer());
        press(screen, ">", 4);
        game.tick();
        assertEquals(4, menu.page());
        assertTrue(menu.getSlot(0).getItem().isEmpty());
        // On page 4 the charcoal lands in menu slot 0, which is storage index 4 × 54 = 216.
        game.mc.gameMode.handleContainerClick(menu.containerId, 55, 0, ClickType.QUICK_MOVE, game.clientPlayer());
        press(screen, "<", 4);
        game.tick();
        assertEquals(0, menu.page());
        assertEquals(20, menu.getSlot(0).getItem().getCount());
        FreightStorageBlockEntity storage = (FreightStorageBlockEntity) game.level().getBlockEntity(pos);
        // Index 229 is page 4, slot 13 (4 × 54 + 13); index 485 is slot 53 of page 8, the last of
        // 9 × 54 = 486 slots.
        storage.setItem(229, new ItemStack(Items.COAL_BLOCK, 5));
        storage.setItem(485, new ItemStack(Items.TORCH, 9));

        game.restart();
        // The block entity is fetched again because the one held from before the restart is no
        // longer the live one.
        storage = (FreightStorageBlockEntity) game.level().getBlockEntity(pos);
        assertTrue(storage.getItem(0).is(Items.COAL) && storage.getItem(0).getCount() == 20);
        assertTrue(storage.getItem(4 * 54).is(Items.CHARCOAL) && storage.getItem(4 * 54).getCount() == 7);
        assertTrue(storage.getItem(229).is(Items.COAL_BLOCK) && storage.getItem(229).getCount() == 5);
        assertTrue(storage.getItem(485).is(Items.TORCH) && storage.getItem(485).getCount() == 9);
        screen = open(game, pos);
        // The reopened screen starts on page 0, so four presses again reach the page holding the
        // charcoal.
        press(screen, ">", 4);
        game.tick();
        assertEquals(7, screen.getMenu().getSlot(0).getItem().getCount());

        BlockPos rail = pos.above();
        game.level().setBlockAndUpdate(rail, Blocks.RAIL.defaultBlockState());
        game.give(new ItemStack(Items.HOPPER_MINECART));
        game.useItemOn(rail, Direction.UP);
        MinecartHopper cart = game.level().getEntitiesOfClass(MinecartHopper.class, new AABB(rail).inflate(1)).get(0);
        cart.setItem(0, new ItemStack(Items.COBBLESTONE, 30));
        game.tick(3);
        assertTrue(cart.isEmpty());
        // Index 0 already holds coal, so the cobblestone takes the next empty slot, index 1.
        assertTrue(storage.getItem(1).is(Items.COBBLESTONE) && storage.getItem(1).getCount() == 30);
    }

    @Test
    void pagesStopAtBothEndsAndShiftClickReturnsToInventory() {
        StandInGame game = StandInGame.start();
        BlockPos pos = new BlockPos(-2, 64, 0);
        game.level().setBlockAndUpdate(pos, RangesTrains.FREIGHT_STORAGE.get().defaultBlockState());
        game.tick();
        FreightStorageScreen screen = open(game, pos);
        FreightStorageMenu server = (FreightStorageMenu) game.player.containerMenu;
        press(screen, "<", 1);
        // On page 0 the previous-page button (id 0) is refused on the server.
        assertFalse(server.clickMenuButton(game.player, 0));
        // Twelve presses go past the last page; paging stops at page 8 on both the server and the
        // client menu.
        press(screen, ">", 12);
        game.tick();
        assertEquals(8, server.page());
        assertEquals(8, screen.getMenu().page());
        assertFalse(server.clickMenuButton(game.player, 1));
        ((FreightStorageBlockEntity) game.level().getBlockEntity(pos)).setItem(8 * 54 + 53, new ItemStack(Items.COAL, 5));
        // Lets the client menu receive the item before the quick-move click uses it.
        game.tick();
        game.mc.gameMode.handleContainerClick(screen.getMenu().containerId, 53, 0, ClickType.QUICK_MOVE, game.clientPlayer());
        assertTrue(game.level().getBlockEntity(pos) instanceof FreightStorageBlockEntity s && s.isEmpty());
        // With an empty inventory the 5 coal end up in inventory slot 8, and the storage is left
        // completely empty.
        assertEquals(5, game.player.getInventory().getItem(8).getCount());
    }
}
