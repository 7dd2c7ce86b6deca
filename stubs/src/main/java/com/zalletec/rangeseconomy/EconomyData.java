// Stand-in for Range's Economy's com.zalletec.rangeseconomy.EconomyData (not that mod's code): the claim queries that
// RangesTrains' EconomyClaimBridge looks up, over a claim store a run fills; with no claims everything is allowed.
package com.zalletec.rangeseconomy;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class EconomyData {
    /** A claimed area: the block columns minX..maxX, minZ..maxZ (inclusive) of one dimension, and its owner. */
    public record Claim(String dimension, int minX, int minZ, int maxX, int maxZ, UUID owner) {
        boolean contains(ServerLevel level, BlockPos pos) {
            return dimension.equals(level.dimension().location().toString())
                    && pos.getX() >= minX && pos.getX() <= maxX && pos.getZ() >= minZ && pos.getZ() <= maxZ;
        }
    }

    private static final Map<MinecraftServer, EconomyData> BY_SERVER = new WeakHashMap<>();

    /** The claims of this server; a run adds and removes them. */
    public final List<Claim> claims = new CopyOnWriteArrayList<>();

    public static synchronized EconomyData get(MinecraftServer server) {
        return BY_SERVER.computeIfAbsent(server, s -> new EconomyData());
    }

    /** Claimed land is closed to machines. */
    public boolean isAutomationProtected(ServerLevel level, BlockPos pos) {
        for (Claim claim : claims) if (claim.contains(level, pos)) return true;
        return false;
    }

    /** Outside every claim anyone may act; inside one only its owner. */
    public boolean canAccess(UUID actor, ServerLevel level, BlockPos pos, int permission) {
        for (Claim claim : claims) if (claim.contains(level, pos) && !claim.owner().equals(actor)) return false;
        return true;
    }
}
