// Stand-in for Range's Settlements' com.zalletec.rangessettlements.SettlementClaimCompatibility (not that mod's code): the
// two automation queries RangesTrains' SettlementClaimBridge looks up, over a claim store a run fills; no claims allow all.
package com.zalletec.rangessettlements;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class SettlementClaimCompatibility {
    /**
     * A settlement's land: the block columns minX..maxX, minZ..maxZ (inclusive) of one dimension. It either shuts out
     * track layers altogether, or lets only its members' machines change it.
     */
    public record Claim(String dimension, int minX, int minZ, int maxX, int maxZ, boolean blocksAutomation, Set<UUID> members) {
        boolean contains(ServerLevel level, BlockPos pos) {
            return dimension.equals(level.dimension().location().toString())
                    && pos.getX() >= minX && pos.getX() <= maxX && pos.getZ() >= minZ && pos.getZ() <= maxZ;
        }
    }

    /** The settlements' claims; a run adds and removes them. */
    public static final List<Claim> CLAIMS = new CopyOnWriteArrayList<>();

    private SettlementClaimCompatibility() {}

    public static boolean blocksTrackLayerAutomation(ServerLevel level, BlockPos pos) {
        for (Claim claim : CLAIMS) if (claim.blocksAutomation() && claim.contains(level, pos)) return true;
        return false;
    }

    public static boolean canAutomationModify(UUID actor, ServerLevel level, BlockPos pos) {
        for (Claim claim : CLAIMS) if (claim.contains(level, pos) && !claim.members().contains(actor)) return false;
        return true;
    }
}
