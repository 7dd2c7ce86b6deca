package com.zalletec.rangestrains.junction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.block.JunctionRailBlock;
import com.zalletec.rangestrains.block.entity.TrafficControlBlockEntity;
import com.zalletec.rangestrains.entity.EngineCartEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.StandInGame;
import org.junit.jupiter.api.Test;

/** Jobs R4-R6: junction rail, crossing rail and traffic control, played through the stand-in game. */
class JunctionTest {
    static final BlockPos J = new BlockPos(0, 64, 0);

    /** Three lines meeting at J, n long: west (x<0), east (x>0) and north (z<0); south too when four. */
    static void lines(ServerLevel l, int n, boolean south) {
        l.setBlock(J.below(), Blocks.IRON_BLOCK.defaultBlockState(), 3);
        for (int i = 1; i <= n; i++) {
            rail(l, -i, 0, RailShape.EAST_WEST);
            rail(l, i, 0, RailShape.EAST_WEST);
            rail(l, 0, -i, RailShape.NORTH_SOUTH);
            if (south) rail(l, 0, i, RailShape.NORTH_SOUTH);
        }
    }

    static void rail(ServerLevel l, int x, int z, RailShape s) {
        l.setBlock(new BlockPos(x, 63, z), Blocks.IRON_BLOCK.defaultBlockState(), 3);
        l.setBlock(new BlockPos(x, 64, z), Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE, s), 3);
    }

    /** Places an engine cart with the cart item on the rail at (x, z), the player facing `facing`, fuels it and presses GO. */
    static EngineCartEntity engine(StandInGame g, int x, int z, Direction facing) {
        g.player.setPos(x + 0.5, 64, z + 2.5);
        g.clientPlayer().setPos(x + 0.5, 64, z + 2.5);
        g.player.setYRot(facing.toYRot());
        g.clientPlayer().setYRot(facing.toYRot());
        g.give(new ItemStack(RangesTrains.ENGINE_CART_ITEM.get()));
        g.useItemOn(new BlockPos(x, 64, z), Direction.UP);
        EngineCartEntity e = g.level().getEntitiesOfClass(EngineCartEntity.class, new AABB(new BlockPos(x, 64, z))).get(0);
        e.setItem(0, new ItemStack(Items.COAL, 4));
        g.give(ItemStack.EMPTY);
        g.interactEntity(e);
        g.mc.gameMode.handleInventoryButtonClick(g.player.containerMenu.containerId, 0);
        g.player.closeContainer();
        assertTrue(e.isRunning());
        return e;
    }

    static String lastMessage(StandInGame g) {
        return g.player.messages.getLast().text().getString();
    }

    @Test
    void junctionRouteIsSetByClickSneakRedstoneAndWrenchAndCartsTakeIt() {
        StandInGame g = StandInGame.start();
        ServerLevel l = g.level();
        lines(l, 10, false);
        // Placed by a player facing south: the branch faces back north.
        g.player.setYRot(0);
        g.give(new ItemStack(RangesTrains.JUNCTION_RAIL_ITEM.get()));
        g.useItemOn(J.below(), Direction.UP);
        assertEquals(Direction.NORTH, l.getBlockState(J).getValue(JunctionRailBlock.FACING));
        assertEquals(RailShape.EAST_WEST, l.getBlockState(J).getValue(RailBlock.SHAPE));

        g.give(ItemStack.EMPTY);
        g.useItemOn(J, Direction.UP);
        assertEquals("Junction: west <-> north", lastMessage(g));
        assertTrue(g.player.messages.getLast().actionBar());
        assertEquals(RailShape.NORTH_WEST, l.getBlockState(J).getValue(RailBlock.SHAPE));

        g.setSneaking(true);
        g.useItemOn(J, Direction.UP);
        assertEquals("Junction rotated: branch east", lastMessage(g));
        assertEquals(RailShape.NORTH_EAST, l.getBlockState(J).getValue(RailBlock.SHAPE));
        for (int i = 0; i < 3; i++) g.useItemOn(J, Direction.UP);
        assertEquals(Direction.NORTH, l.getBlockState(J).getValue(JunctionRailBlock.FACING));
        g.setSneaking(false);

        // Redstone: a rising edge throws the switch, losing power leaves it.
        BlockPos torch = J.south();
        l.setBlockAndUpdate(torch, Blocks.REDSTONE_TORCH.defaultBlockState());
        assertEquals(2, l.getBlockState(J).getValue(JunctionRailBlock.ROUTE));
        l.removeBlock(torch, false);
        BlockState after = l.getBlockState(J);
        assertEquals(2, after.getValue(JunctionRailBlock.ROUTE));
        assertFalse(after.getValue(JunctionRailBlock.POWERED));
        assertEquals(2, ((TrafficControlBlockEntity) l.getBlockEntity(J)).junctionDefaultRoute());
        l.setBlockAndUpdate(torch, Blocks.REDSTONE_TORCH.defaultBlockState());
        l.removeBlock(torch, false);
        g.useItemOn(J, Direction.UP);
        assertEquals(RailShape.NORTH_WEST, l.getBlockState(J).getValue(RailBlock.SHAPE));

        // Wrench: auto routing on; sneak-wrench moves the track layer route.
        g.give(new ItemStack(RangesTrains.WRENCH.get()));
        g.useItemOn(J, Direction.UP);
        assertEquals("Junction traffic: AUTO BY CART TYPE | normal route 1 | Track Layer route 1", lastMessage(g));
        g.setSneaking(true);
        g.useItemOn(J, Direction.UP);
        assertEquals("Track Layer Junction: east <-> north", lastMessage(g));
        g.setSneaking(false);
        // The settings and the route survive a save and load.
        g.restart();
        TrafficControlBlockEntity traffic = (TrafficControlBlockEntity) g.level().getBlockEntity(J);
        assertTrue(traffic.junctionAutoRouting());
        assertEquals(2, traffic.junctionTrackLayerRoute());
        assertEquals(1, traffic.junctionDefaultRoute());

        // An engine from the west takes the west <-> north route.
        EngineCartEntity e = engine(g, -6, 0, Direction.EAST);
        g.tick(40);
        assertEquals(0.5, e.getX(), 1e-6);
        assertTrue(e.getZ() < -4, "went north: " + e.position());
    }

    @Test
    void crossingLetsEachAxisStraightOverAndPriorityHoldsTheOtherLine() {
        StandInGame g = StandInGame.start();
        ServerLevel l = g.level();
        lines(l, 30, true);
        g.player.setYRot(-90);
        g.give(new ItemStack(RangesTrains.CROSSING_RAIL_ITEM.get()));
        g.useItemOn(J.below(), Direction.UP);
        assertEquals(RailShape.EAST_WEST, l.getBlockState(J).getValue(RailBlock.SHAPE));
        g.give(new ItemStack(RangesTrains.WRENCH.get()));
        g.useItemOn(J, Direction.UP);
        assertEquals("Crossing traffic: NORTH/SOUTH priority", lastMessage(g));

        // Both reach the crossing at the same time; the east/west one waits for the north/south one.
        EngineCartEntity ew = engine(g, -6, 0, Direction.EAST);
        EngineCartEntity ns = engine(g, 0, -6, Direction.SOUTH);
        g.tick(25);
        assertEquals(0.5, ns.getX(), 1e-6);
        assertTrue(ns.getZ() > 4, "north/south went straight over: " + ns.position());
        assertEquals(-5.5, ew.getX(), 1e-6);
        assertTrue(ew.isRunning());
        g.tick(25);
        assertEquals(0.5, ew.getZ(), 1e-6);
        assertTrue(ew.getX() > 2, "east/west went straight over after it: " + ew.position());

        g.give(new ItemStack(RangesTrains.WRENCH.get()));
        g.useItemOn(J, Direction.UP);
        assertEquals("Crossing traffic: EAST/WEST priority", lastMessage(g));
        // The nearer north/south engine reserves the crossing, then yields to the east/west one and gives it up.
        ns.discard();
        ew.discard();
        ns = engine(g, 0, -10, Direction.SOUTH);
        ew = engine(g, -14, 0, Direction.EAST);
        g.tick(40);
        assertTrue(ew.getX() > 2, "east/west crossed first: " + ew.position());
        assertTrue(ns.getZ() < -4, "north/south waited: " + ns.position());
        g.tick(20);
        assertTrue(ns.getZ() > 0, "north/south crossed after it: " + ns.position());
        g.give(new ItemStack(RangesTrains.WRENCH.get()));
        g.useItemOn(J, Direction.UP);
        assertEquals("Crossing traffic: FIRST COME", lastMessage(g));
    }

    @Test
    void trafficAutoRoutesAndReservesJunctionsWaitsForCartsAndYieldsHeadOn() {
        StandInGame g = StandInGame.start();
        ServerLevel l = g.level();
        lines(l, 10, false);
        l.setBlockAndUpdate(J, RangesTrains.JUNCTION_RAIL.get().defaultBlockState());
        g.give(new ItemStack(RangesTrains.WRENCH.get()));
        g.useItemOn(J, Direction.UP);
        JunctionRailBlock.setRoute(l, J, 1); // left thrown to the branch by another train
        // A from the west wants the normal (straight) route; B comes down the branch at the same time.
        EngineCartEntity a = engine(g, -6, 0, Direction.EAST);
        EngineCartEntity b = engine(g, 0, -5, Direction.SOUTH);
        g.tick(2);
        assertEquals(0, l.getBlockState(J).getValue(JunctionRailBlock.ROUTE));
        g.tick(20);
        assertTrue(a.getX() > 2 && a.getZ() == 0.5, "A ran straight through: " + a.position());
        assertEquals(-4.5, b.getZ(), 1e-6, "B waited for A's reservation");
        assertTrue(b.isRunning());
        g.tick(10);
        assertTrue(b.getZ() > -4.5, "B goes once A is clear: " + b.position());

        // An engine set to REV stops short of a cart standing on the track it backs along.
        for (int x = -12; x <= 12; x++) {
            rail(l, x, 20, RailShape.EAST_WEST);
            rail(l, x, 40, RailShape.EAST_WEST);
        }
        Minecart standing = new Minecart(EntityType.MINECART, l);
        standing.setPos(-10.5, 64.0625, 20.5);
        l.addFreshEntity(standing);
        EngineCartEntity c = engine(g, 8, 20, Direction.EAST);
        g.interactEntity(c);
        g.mc.gameMode.handleInventoryButtonClick(g.player.containerMenu.containerId, 3);
        g.player.closeContainer();
        g.tick(60);
        assertTrue(c.isRunning() && c.getX() > -9 && c.getX() < 4, "C stopped short: " + c.position());
        assertEquals(-10.5, standing.getX(), 1e-6);

        // Head-on: one yields and backs away, the other keeps its way.
        EngineCartEntity d = engine(g, -8, 40, Direction.EAST);
        EngineCartEntity e = engine(g, 8, 40, Direction.WEST);
        g.tick(12);
        assertTrue(d.isReversed() != e.isReversed(), "exactly one yields");
        EngineCartEntity loser = d.isReversed() ? d : e;
        EngineCartEntity winner = loser == d ? e : d;
        double gap = Math.abs(d.getX() - e.getX());
        double loserX = loser.getX();
        g.tick(3);
        assertTrue(Math.abs(loser.getX()) > Math.abs(loserX), "loser backs away: " + loserX + " -> " + loser.getX());
        assertTrue(gap > 2 && Math.abs(d.getX() - e.getX()) > 2, "no collision");
        assertTrue(winner.isRunning() && !winner.isReversed());
        // The loser is turned round at the dead end behind it; facing each other again, both stop apart.
        double closest = gap;
        for (int t = 0; t < 60; t++) {
            g.tick();
            closest = Math.min(closest, Math.abs(d.getX() - e.getX()));
        }
        double dx = d.getX(), ex = e.getX();
        g.tick(20);
        assertTrue(closest > d.getBbWidth() && d.getX() == dx && e.getX() == ex && d.isRunning() && e.isRunning(),
                "stopped apart: closest " + closest + ", at " + dx + " / " + ex);
    }
}
