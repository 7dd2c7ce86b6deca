// Stand-in for Range's Settlements' com.zalletec.rangessettlements.SettlementData (not that mod's code): the factory and
// position lookup RangesTrains' SettlementClaimBridge finds by reflection, over SettlementClaimCompatibility's claim store.
package com.zalletec.rangessettlements;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class SettlementData {
    private final ServerLevel level;

    private SettlementData(ServerLevel level) { this.level = level; }

    public static SettlementData get(ServerLevel level) { return new SettlementData(level); }

    /** The settlement claim of this data's dimension that holds the position, if any. */
    public Optional<SettlementClaimCompatibility.Claim> getSettlementAt(BlockPos pos) {
        for (SettlementClaimCompatibility.Claim claim : SettlementClaimCompatibility.CLAIMS)
            if (claim.contains(level, pos)) return Optional.of(claim);
        return Optional.empty();
    }
}
