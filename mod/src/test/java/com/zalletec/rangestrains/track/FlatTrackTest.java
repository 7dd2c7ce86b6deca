/*
 * Drives the track wand, the segment manager, the selection blocks, cart placement and rolling,
 * the paint bridge and the track renderer through a StandInGame, as a player would, and checks
 * chat text, inventory counts, world blocks and client copies. Every test starts from layout(),
 * which lays a plank strip and two east-west rails at A and B. Most tests go through built(),
 * which clicks A and then B to make the single A-B segment. click() is the shared input path, so
 * each expected string depends on the wand state left by the click before it.
 */
package com.zalletec.rangestrains.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.entity.EngineCartEntity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.StandInGame;
import org.junit.jupiter.api.Test;

/** Jobs F1-F7: the track wand's flat spline track, started through the stand-in game. */
class FlatTrackTest {
    /**
     * A and B share a row and a height and sit 12 blocks apart along x; f1 expects the A-B segment
     * built between them to cost exactly 12 rails.
     */
    private static final BlockPos A = new BlockPos(0, 64, 0), B = new BlockPos(12, 64, 0);

    /** Planks at y 63 from x -3 to 16, east-west rails on A and B; the player holds the wand and 64 rails. */
    private static StandInGame layout() {
        StandInGame game = StandInGame.start();
        ServerLevel level = game.level();
        // The planks at y 63 carry both rails and give the player ground under the x+1.5 spot that
        // click() moves to, for every clicked x from 0 to 12.
        for (int x = -3; x <= 16; x++) level.setBlockAndUpdate(new BlockPos(x, 63, 0), Blocks.OAK_PLANKS.defaultBlockState());
        for (BlockPos p : List.of(A, B)) level.setBlockAndUpdate(p, Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE, RailShape.EAST_WEST));
        game.give(new ItemStack(RangesTrains.TRACK_WAND.get()));
        // Keeping the rails in slot 1 leaves the wand untouched in hand, and 64 is the baseline
        // that rails() counts down from: 64 - 12 = 52 after the first segment.
        game.player.getInventory().setItem(1, new ItemStack(Items.RAIL, 64));
        // Syncing before returning lets a test read client chat and client blocks from its very
        // first click.
        game.syncClient();
        return game;
    }

    /** Walks next to the block and right-clicks its top; returns the newest chat line on the client. */
    private static String click(StandInGame game, BlockPos pos) {
        // The player stands one block east of the clicked block, on its z centre; for a far target
        // such as x 300 the player is moved there as well.
        game.player.setPos(new Vec3(pos.getX() + 1.5, 64, pos.getZ() + 0.5));
        game.tick(3);
        game.useItemOn(pos, Direction.UP);
        List<Component> chat = game.clientPlayer().chatMessages();
        // Only the newest line is returned, so a click that sends no message returns the older
        // line again; an empty chat makes get(-1) throw IndexOutOfBoundsException.
        return chat.get(chat.size() - 1).getString();
    }

    /**
     * Sums every slot, not just slot 1, so rails refunded or merged into any slot are counted.
     */
    private static int rails(StandInGame game) {
        int n = 0;
        for (int i = 0; i < game.player.getInventory().getContainerSize(); i++)
            if (game.player.getInventory().getItem(i).is(Items.RAIL)) n += game.player.getInventory().getItem(i).getCount();
        return n;
    }

    @Test
    void f1WandBuildsRefusesAndDeletes() {
        StandInGame game = layout();
        ServerLevel level = game.level();
        // steep is 4 blocks above B and 2 east of it, far is 300 blocks east of A, and tie rests
        // on its own plank 8 blocks south of A; each is a second endpoint that the wand must
        // judge.
        BlockPos steep = new BlockPos(14, 68, 0), far = new BlockPos(300, 64, 0), tie = new BlockPos(0, 64, 8);
        for (BlockPos p : List.of(steep, far)) level.setBlockAndUpdate(p, Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE, RailShape.EAST_WEST));
        level.setBlockAndUpdate(tie.below(), Blocks.OAK_PLANKS.defaultBlockState());
        // The same wand stack is kept so its damage and tooltip can be read after the tie item has
        // been in hand.
        ItemStack wand = game.player.getMainHandItem();
        // A tie is placed with its block item as a player does.
        game.give(new ItemStack(RangesTrains.TRACK_TIE_ITEM.get()));
        game.player.setPos(new Vec3(1.5, 64, 8.5));
        game.useItemOn(tie.below(), Direction.UP);
        assertTrue(level.getBlockState(tie).is(RangesTrains.TRACK_TIE.get()));
        // Puts the kept wand back in hand, so the clicks below use it and its wear is counted on
        // this stack.
        game.give(wand);

        assertEquals("Track start set at 0, 64, 0.", click(game, A));
        List<Component> tip = new ArrayList<>();
        wand.getItem().appendHoverText(wand, Item.TooltipContext.of(level), tip, TooltipFlag.NORMAL);
        // Once a start is set, it shows as the third tooltip line, index 2.
        assertEquals("Start: 0, 64, 0", tip.get(2).getString());
        String built = click(game, B);
        FlatTrackSegment seg = TrackSegmentManager.get(level).all().iterator().next();
        assertEquals(12, seg.railsPaid);
        // The message prints the segment's own length to one decimal place, so the expected text
        // is built from seg.length rather than a fixed number.
        assertEquals("Track built: %.1f blocks long, 12 rails used.".formatted(seg.length), built);
        // 64 rails minus the 12 paid for A-B leaves 52.
        assertEquals(52, rails(game));
        // One point of wear after the first build.
        assertEquals(1, wand.getDamageValue());

        String refused = "Cannot build there: too steep, too long or too short.";
        // The start was used up by the build, so clicking B again sets a fresh start.
        assertEquals("Track start set at 12, 64, 0.", click(game, B));
        assertEquals(refused, click(game, far));
        assertEquals(refused, click(game, steep));
        // The start stays at B after both refusals, so clicking A names the B-A pair that already
        // has track.
        assertEquals("Track already joins these two points.", click(game, A));
        // Replacing slot 1 leaves 5 rails in total, because all 52 remaining rails were in that
        // slot.
        game.player.getInventory().setItem(1, new ItemStack(Items.RAIL, 5));
        assertEquals("Not enough rails: need 14, have 5.", click(game, tie));
        game.player.getInventory().setItem(1, new ItemStack(Items.RAIL, 64));
        // With 64 rails back, the B-to-tie segment is paid and the counts below follow: 64 - 14 =
        // 50.
        assertTrue(click(game, tie).endsWith("14 rails used."));
        assertEquals(2, TrackSegmentManager.get(level).all().size());
        assertEquals(50, rails(game));

        // Without sneaking, the click on A sets a start; the first sneaking click then clears that
        // start instead of deleting.
        game.setSneaking(false);
        click(game, A);
        game.setSneaking(true);
        assertEquals("Track start cleared.", click(game, A));
        // A second sneaking click on A, now with no start, deletes the segment there, which is the
        // A-B segment held in seg.
        assertEquals("Track deleted (%.1f blocks long).".formatted(seg.length), click(game, A));
        // Deleting refunds the 12 rails paid for A-B: 50 + 12 = 62.
        assertEquals(62, rails(game));
        // The B-to-tie segment remains.
        assertEquals(1, TrackSegmentManager.get(level).all().size());
        assertEquals(2, wand.getDamageValue());
    }

    /** The layout with the segment A-B built by the wand. */
    private static StandInGame built() {
        // Builds A-B for 12 of the 64 rails; the chat text is not checked here.
        StandInGame game = layout();
        click(game, A);
        click(game, B);
        return game;
    }

    private static List<String> ids(Collection<FlatTrackSegment> segments) {
        // Joins each segment's id and length into one string, so lists from the server, the client
        // and a reload compare in a single assertEquals, in iteration order.
        return segments.stream().map(s -> s.id + "/" + s.length).toList();
    }

    @Test
    void f2SegmentsSaveLoadAndReachTheClient() {
        StandInGame game = built();
        List<String> server = ids(TrackSegmentManager.get(game.level()).all());
        assertEquals(1, server.size());
        assertEquals(server, ids(TrackSegmentManager.clientSegments()));
        // A restart reloads segments from saved data; both the server list and the client copy
        // must come back the same.
        game.restart();
        assertEquals(server, ids(TrackSegmentManager.get(game.level()).all()));
        assertEquals(server, ids(TrackSegmentManager.clientSegments()));
        game.changeDimension(game.nether());
        // In the nether the client holds no overworld segments.
        assertTrue(TrackSegmentManager.clientSegments().isEmpty());
        game.changeDimension(game.server.overworld());
        assertEquals(server, ids(TrackSegmentManager.clientSegments()));
        game.changeDimension(game.nether());
        // Respawning from the nether into the overworld must send the segments again, just as a
        // dimension change does.
        game.respawn(game.server.overworld());
        assertEquals(server, ids(TrackSegmentManager.clientSegments()));
    }

    @Test
    void f3SelectionBlocksFillTheCellsAndGo() {
        StandInGame game = built();
        ServerLevel level = game.level();
        // Three ticks let the selection blocks be placed before the cells are read.
        game.tick(3);
        Set<BlockPos> cells = TrackSelectionGeometry.occupiedCells(TrackSegmentManager.get(level).all());
        int filled = 0;
        for (BlockPos cell : cells) {
            // Cells that overlap the end rails keep their rail block and are not counted as
            // filled.
            if (level.getBlockState(cell).is(Blocks.RAIL)) continue;
            filled++;
            assertTrue(level.getBlockState(cell).is(RangesTrains.TRACK_SELECTION.get()), cell.toString());
            // The client copy must have a non-empty shape, so the player can aim at and click the
            // cell.
            assertFalse(game.clientLevel().getBlockState(cell).getShape(game.clientLevel(), cell).isEmpty(), cell.toString());
        }
        // At least 9 cells must be filled; the count is printed on failure.
        assertTrue(filled >= 9, "filled " + filled);
        game.setSneaking(true);
        click(game, A);
        game.tick(3);
        for (BlockPos cell : cells) assertFalse(level.getBlockState(cell).is(RangesTrains.TRACK_SELECTION.get()), cell.toString());
        // The cell at x 6, between A and B, is air again on the client after the delete.
        assertTrue(game.clientLevel().getBlockState(new BlockPos(6, 64, 0)).isAir());

        // Deleted, then the player walks off, and a track is built far away before the player comes back: the cells still go.
        game.setSneaking(false);
        click(game, A);
        click(game, B);
        game.tick(3);
        game.setSneaking(true);
        click(game, A);
        // The player is sent about 200 blocks east before a new C-D track is built there. The old
        // cells must still be gone when the player walks back.
        game.player.setPos(new Vec3(200.5, 64, 1.5));
        game.tick();
        game.setSneaking(false);
        BlockPos c = new BlockPos(200, 64, 0), d = new BlockPos(212, 64, 0);
        for (int x = 197; x <= 216; x++) level.setBlockAndUpdate(new BlockPos(x, 63, 0), Blocks.OAK_PLANKS.defaultBlockState());
        for (BlockPos p : List.of(c, d)) level.setBlockAndUpdate(p, Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE, RailShape.EAST_WEST));
        click(game, c);
        click(game, d);
        game.tick();
        game.player.setPos(new Vec3(6.5, 64, 1.5));
        game.tick(3);
        for (BlockPos cell : cells) assertFalse(level.getBlockState(cell).is(RangesTrains.TRACK_SELECTION.get()), cell.toString());
    }

    /** Clicks the selection block at x on the track with the item, standing beside it; returns the newest cart. */
    private static AbstractMinecart place(StandInGame game, ItemStack item, int x) {
        game.give(item);
        game.player.setPos(new Vec3(x + 0.5, 64, 1.5));
        game.player.setYRot(180); // facing north, across the track
        BlockPos cell = new BlockPos(x, 64, 0);
        // Checks on the client that the target cell really holds a selection block, so a failed
        // placement points at the selection and not at the item.
        assertTrue(game.clientLevel().getBlockState(cell).is(RangesTrains.TRACK_SELECTION.get()));
        game.useItemOn(cell, Direction.UP);
        List<AbstractMinecart> carts = game.level().getEntitiesOfClass(
                AbstractMinecart.class, new AABB(-5, 60, -5, 20, 70, 5));
        // Takes the last cart found in a box around the whole A-B span as the newest one, or null
        // when none was placed.
        return carts.isEmpty() ? null : carts.get(carts.size() - 1);
    }

    @Test
    void f4CartItemsPlaceCartsOnTheTrack() {
        StandInGame game = built();
        game.tick(3);
        FlatTrackSegment seg = TrackSegmentManager.get(game.level()).all().iterator().next();
        var minecart = place(game, new ItemStack(Items.MINECART), 4);
        assertNotNull(minecart);
        // Placing the cart uses up the single minecart item.
        assertTrue(game.player.getMainHandItem().isEmpty());
        // A lateral distance of 0 means the cart sits on the spline's centre line, not on the
        // clicked cell's centre.
        assertEquals(0, seg.project(minecart.position()).lateralDistSq(), 1e-6);
        var engine = place(game, new ItemStack(RangesTrains.ENGINE_CART_ITEM.get()), 8);
        assertTrue(engine instanceof EngineCartEntity, String.valueOf(engine));
        assertEquals(0, seg.project(engine.position()).lateralDistSq(), 1e-6);
        // The engine lands within 0.2 of the clicked cell's centre along the track, x 8.5.
        assertEquals(8.5, engine.getX(), 0.2);
        assertEquals(2, game.level().getEntitiesOfClass(AbstractMinecart.class,
                new AABB(-5, 60, -5, 20, 70, 5)).size());
    }

    @Test
    void f5CartsRollAndEnginesRunAlongTheTrack() {
        StandInGame game = built();
        BlockPos c = new BlockPos(24, 64, 0);
        // Extends the planks to x 26 and puts rail C at x 24, so a second segment B-C can be built
        // from B.
        for (int x = 17; x <= 26; x++) game.level().setBlockAndUpdate(new BlockPos(x, 63, 0), Blocks.OAK_PLANKS.defaultBlockState());
        game.level().setBlockAndUpdate(c, Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE, RailShape.EAST_WEST));
        click(game, B);
        click(game, c);
        game.tick(3);
        // A minecart on rail A pushed east rolls onto A-B, slows, goes onto rail B, from there onto B-C and ends on rail C.
        game.give(new ItemStack(Items.MINECART));
        game.player.setPos(new Vec3(1.5, 64, 0.5));
        game.useItemOn(A, Direction.UP);
        var cart = game.level().getEntitiesOfClass(AbstractMinecart.class, new AABB(A)).get(0);
        // A push of 0.3 east starts the cart rolling off rail A onto the spline.
        cart.push(0.3, 0, 0);
        List<Double> speeds = new ArrayList<>();
        boolean onRailB = false;
        for (int t = 0; t < 200 && cart.getX() < 24.5; t++) {
            game.tick();
            // The persistent flag marks ticks spent riding a spline; only those speeds are
            // collected. Off the spline, the check looks for the cart exactly at rail B's centre,
            // x 12.5.
            if (cart.getPersistentData().getBoolean("RangesTrainsSplineRide")) speeds.add(cart.getDeltaMovement().x);
            else onRailB |= cart.getX() == 12.5;
        }
        assertTrue(onRailB);
        // The cart ends centred on rail C at y 64.0625, the height of a cart on a flat rail.
        assertEquals(new Vec3(24.5, 64.0625, 0.5), cart.position());
        assertTrue(speeds.size() > 70, "rode " + speeds.size());
        // Across both segments, each spline tick is slower than the one before but still above 0.1
        // blocks a tick, so the cart never stalls before C.
        for (int i = 1; i < speeds.size(); i++) assertTrue(speeds.get(i) < speeds.get(i - 1) && speeds.get(i) > 0.1, speeds.toString());
        cart.discard();

        // An engine placed on A-B (the player facing east) and started with GO runs at engineSpeed, burning fuel, onto rail B.
        game.player.setYRot(-90);
        var engine = (EngineCartEntity) place(game, new ItemStack(RangesTrains.ENGINE_CART_ITEM.get()), 3);
        engine.setItem(0, new ItemStack(Items.COAL, 4));
        // An empty hand makes the interaction open the engine's screen.
        game.give(ItemStack.EMPTY);
        game.interactEntity(engine);
        game.mc.gameMode.handleInventoryButtonClick(game.player.containerMenu.containerId, 0);
        game.player.closeContainer();
        game.tick(10);
        // Ten ticks carry the engine from about x 3.5 to exactly 7.5.
        assertEquals(7.5, engine.getX(), 1e-6);
        // Running, with fuel ticks left, and one of the four coal burned.
        assertTrue(engine.isRunning() && engine.getFuelTicks() > 0 && engine.getItem(0).getCount() == 3);
        game.tick(12);
        // A further 12 ticks bring it to rail B, within half a block of 12.5.
        assertEquals(12.5, engine.getX(), 0.5);
    }

    @Test
    void f6PaintbrushPaintsCellsForDyeAndClientsSeeIt() {
        StandInGame game = built();
        game.tick(3);
        // The paintbrush mod's item, as that mod registers it.
        ResourceLocation brushId = ResourceLocation.parse("rangesmisc:paintbrush");
        // Registers the item only if it is absent, so the id resolves whether or not that mod is
        // loaded.
        if (!BuiltInRegistries.ITEM.containsKey(brushId))
            BuiltInRegistries.ITEM.register(brushId, new Item(new Item.Properties()));
        game.give(new ItemStack(BuiltInRegistries.ITEM.get(brushId)));
        Item red = DyeItem.byColor(DyeColor.RED);
        game.player.getInventory().setItem(2, new ItemStack(red, 4));
        // Brush size 3 and colour 14 are read from the player's persistent data under these keys.
        game.player.getPersistentData().putInt("rm_paint_size", 3);
        game.player.getPersistentData().putInt("rm_paint_color", 14);
        // The player looks down at the track's cell at x 6.
        game.player.moveTo(6.5, 64, 2.5, 180, 36.87F);
        BlockPos cell = new BlockPos(6, 64, 0);
        FlatTrackSegment client = TrackSegmentManager.clientSegments().get(0);

        // Painting 3 cells takes 3 of the 4 red dyes, leaving 1 in slot 2.
        assertTrue(TrackPaintBridge.paintFromMisc(game.player, cell, false));
        assertEquals(1, game.player.getInventory().getItem(2).getCount());
        int[] painted = new int[client.paintCount()];
        for (int i = 0; i < painted.length; i++) painted[i] = client.paintAtIndex(i);
        // The client segment holds 12 paint entries, where -1 means unpainted. Size 3 centred on
        // index 5, the clicked cell, paints indices 4 to 6.
        assertEquals("[-1, -1, -1, -1, 14, 14, 14, -1, -1, -1, -1, -1]", Arrays.toString(painted));
        // The server copy agrees at the centre index, so the paint reached both sides.
        assertEquals(14, TrackSegmentManager.get(game.level()).all().iterator().next().paintAtIndex(5));
        // Too little dye: refused with a message, nothing changes.
        game.player.getPersistentData().putInt("rm_paint_color", 11);
        // It returns true because the click was handled, even though painting is refused.
        assertTrue(TrackPaintBridge.paintFromMisc(game.player, cell, false));
        assertEquals("Need 3 dyes to paint 3 blocks of track.", game.clientPlayer().actionBarMessages().getLast().getString());
        assertEquals(14, client.paintAtIndex(5));
        // Erasing costs nothing; a click off the track's cells is left to other handlers.
        assertTrue(TrackPaintBridge.paintFromMisc(game.player, cell, true));
        assertEquals(-1, client.paintAtIndex(5));
        // A cell off the track returns false, so other handlers can take the click.
        assertFalse(TrackPaintBridge.paintFromMisc(game.player, cell.north(), false));
    }

    @Test
    void f7TrackAndCartsAreDrawn() {
        StandInGame game = built();
        game.tick(3);
        place(game, new ItemStack(RangesTrains.ENGINE_CART_ITEM.get()), 3);
        place(game, new ItemStack(RangesTrains.TRACK_LAYER_CART_ITEM.get()), 8);
        game.tick();
        var tesselator = Tesselator.getInstance();
        // Records how many buffers the tesselator had begun before this frame, so only this
        // frame's buffers are inspected.
        int before = tesselator.begunCount();
        var frame = (GameRenderer.Frame) game.render(0);
        // FlatTrackRenderer at AFTER_ENTITIES: one buffer of steel rails, one of sleepers.
        List<BufferBuilder> track = tesselator.begun().subList(before, tesselator.begunCount());
        assertEquals(2, track.size());
        assertTrue(track.get(0).vertexCount() > 0 && track.get(1).vertexCount() > 0);
        // Two cart bodies; the engine's furnace and the track layer's contents plus its five drill voxels as blocks.
        assertEquals(2, frame.entitiesRendered());
        var buffers = frame.buffers().buffers();
        // Seven block models of 24 vertices each, 6 faces of 4: the furnace, 1 block of layer
        // contents and 5 drill voxels.
        assertEquals(7 * 24, buffers.get(RenderType.solid()).vertexCount());
        // The remaining 48 vertices are the two cart bodies, 24 each.
        assertEquals(2 * 24, frame.buffers().vertexCount() - 7 * 24);
    }
}
