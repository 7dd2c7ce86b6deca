/*
 * Optional reflective bridge to a separate economy mod's claim API, used for protection checks on
 * block positions. All method handles are resolved once on first use, and any that are absent stay
 * null. isClaimed asks whether a position lies in a protected claim. allows first refuses claimed
 * positions, then asks the actor's permission. When the mod or its methods are unavailable, or a
 * call fails, both queries fall back to allowing the action.
 */
package com.zalletec.rangestrains.train;

import com.zalletec.rangestrains.RangesTrains;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class EconomyClaimBridge {
    /**
     * Permission codes passed unchanged as the int argument of the economy mod's access methods.
     */
    public static final int BUILD = 1;
    public static final int BREAK = 2;

    /**
     * lookedUp is set before the reflection runs, so a failed lookup is never retried. The warned
     * flag is shared by both queries, so at most one warning is logged in total.
     */
    private static boolean lookedUp;
    private static boolean warned;
    private static Method getData;
    private static Method isAutomationProtected;
    private static Method overlapsClaimRect;
    private static Method isProtected;
    private static Method canAutomationAccess;
    private static Method canAccess;
    private static Method canUseMod;

    private EconomyClaimBridge() {
    }

    // Resolves the optional economy mod's API once; missing optional methods stay null.
    private static void lookup() {
        if (lookedUp) {
            return;
        }
        lookedUp = true;
        try {
            // If the class is absent, the exception reaches the outer catch, and every handle
            // stays null.
            Class<?> data = Class.forName("com.zalletec.rangeseconomy.EconomyData");
            getData = data.getMethod("get", MinecraftServer.class);
            try {
                isAutomationProtected = data.getMethod("isAutomationProtected",
                        ServerLevel.class, BlockPos.class);
            } catch (ReflectiveOperationException ignored) {
                isAutomationProtected = null;
            }
            try {
                overlapsClaimRect = data.getMethod("overlapsClaimRect",
                        String.class, int.class, int.class, int.class, int.class);
            } catch (ReflectiveOperationException ignored) {
                overlapsClaimRect = null;
            }
            try {
                isProtected = data.getMethod("isProtected", ServerLevel.class, BlockPos.class);
            } catch (ReflectiveOperationException ignored) {
                isProtected = null;
            }
            try {
                canAutomationAccess = data.getMethod("canAutomationAccess", UUID.class,
                        ServerLevel.class, BlockPos.class, int.class, String.class);
            } catch (ReflectiveOperationException ignored) {
                canAutomationAccess = null;
            }
            // canAccess has no inner try. If it is missing, the outer catch clears every handle,
            // which disables isClaimed as well.
            canAccess = data.getMethod("canAccess", UUID.class,
                    ServerLevel.class, BlockPos.class, int.class);
            try {
                canUseMod = data.getMethod("canUseMod", UUID.class,
                        ServerLevel.class, BlockPos.class, String.class);
            } catch (ReflectiveOperationException ignored) {
                canUseMod = null;
            }
        } catch (Throwable ignored) {
            getData = null;
            isAutomationProtected = null;
            overlapsClaimRect = null;
            isProtected = null;
            canAutomationAccess = null;
            canAccess = null;
            canUseMod = null;
        }
    }

    /**
     * Returns true only when the economy mod reports the position as protected. It tries three
     * checks in order: automation protection, claim overlap, then plain protection.
     */
    public static boolean isClaimed(ServerLevel level, BlockPos pos) {
        lookup();
        if (getData == null || level == null || pos == null) {
            return false;
        }
        try {
            Object data = getData.invoke(null, level.getServer());
            if (isAutomationProtected != null) {
                return (boolean) isAutomationProtected.invoke(data, level, pos);
            }
            if (overlapsClaimRect != null) {
                String dimension = level.dimension().location().toString();
                // The same x and z are passed as both rectangle corners, so the overlap test
                // covers a single block column.
                return (boolean) overlapsClaimRect.invoke(data, dimension,
                        pos.getX(), pos.getZ(), pos.getX(), pos.getZ());
            }
            if (isProtected != null) {
                return (boolean) isProtected.invoke(data, level, pos);
            }
            return false;
        } catch (Throwable error) {
            if (!warned) {
                warned = true;
                RangesTrains.LOGGER.warn("Could not query Range's Economy claim boundary; falling back to normal protection checks: {}",
                        error.toString());
            }
            return false;
        }
    }

    public static boolean allows(UUID actor, ServerLevel level, BlockPos pos, int permission) {
        // A claimed position refuses every actor before any permission check. For example, a block
        // inside a claim returns false even for that claim's owner.
        if (isClaimed(level, pos)) {
            return false;
        }
        lookup();
        // When the bridge is unusable or an argument is null, the action is allowed and left to
        // other protection checks.
        if (getData == null || canAccess == null || actor == null || level == null || pos == null) {
            return true;
        }
        try {
            Object data = getData.invoke(null, level.getServer());
            // The automation-specific check, when present, decides alone and skips canUseMod.
            // Otherwise both canAccess and canUseMod (if present) must pass.
            if (canAutomationAccess != null) {
                return (boolean) canAutomationAccess.invoke(data, actor, level, pos, permission, "rangestrains");
            }
            boolean access = (boolean) canAccess.invoke(data, actor, level, pos, permission);
            if (!access) {
                return false;
            }
            return canUseMod == null || (boolean) canUseMod.invoke(data, actor, level, pos, "rangestrains");
        } catch (Throwable error) {
            if (!warned) {
                warned = true;
                RangesTrains.LOGGER.warn("Could not query Range's Economy claim permissions; falling back to NeoForge protection events: {}",
                        error.toString());
            }
            return true;
        }
    }
}
