/*
 * Answers whether a Track Layer may change a block by reaching the Range's Settlements mod through
 * reflection only, so no compile-time link to that mod exists. Every public query first runs a
 * one-time discovery that caches the compatibility API methods and a set of SettlementData members
 * picked by shape and name scoring. blocksAutomation prefers the API's answer and falls back to
 * probing SettlementData directly, and allows layers the per-actor permission check on top of it.
 * Missing members, failures and null inputs all resolve to permitting the change, and each kind of
 * log line is written once.
 */
package com.zalletec.rangestrains.train;

import com.zalletec.rangestrains.RangesTrains;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Optional Range's Settlements protection for Track Layer automation.
 * This bridge fails open if the companion is absent or incompatible.
 */
public final class SettlementClaimBridge {
    private SettlementClaimBridge() {
    }

    /**
     * Set before any discovery runs, so a failing lookup is never retried and the cached members
     * stay as they were left.
     */
    private static boolean lookedUp;
    /**
     * Shared by every warning message, so only the first failure of any kind is logged.
     */
    private static boolean warned;
    private static boolean loggedFallback;
    /**
     * Null when the compatibility class or this method is absent; callers then go straight to the
     * SettlementData fallback.
     */
    private static Method blocksAutomation;
    private static Method canAutomationModify;

    // Fallback that introspects Range's Settlements' SettlementData directly
    // when the compatibility API's block query is missing or fails.
    private static Class<?> settlementDataClass;
    /**
     * Static factory taking a server or level and returning the data object; the fallback is
     * skipped entirely when this stays null.
     */
    private static Method settlementDataGet;
    private static Method settlementAt;
    private static Method settlementsGetter;
    private static Field settlementsField;

    private static void lookup() {
        if (lookedUp) return;
        lookedUp = true;

        // The API lookup and the SettlementData discovery sit in separate try blocks, so a missing
        // compatibility class does not stop the fallback from being found.
        try {
            Class<?> bridge = Class.forName("com.zalletec.rangessettlements.SettlementClaimCompatibility");
            try {
                blocksAutomation = bridge.getMethod("blocksTrackLayerAutomation", ServerLevel.class, BlockPos.class);
            } catch (ReflectiveOperationException ignored) {
                blocksAutomation = null;
            }
            try {
                canAutomationModify = bridge.getMethod("canAutomationModify", UUID.class, ServerLevel.class, BlockPos.class);
            } catch (ReflectiveOperationException ignored) {
                canAutomationModify = null;
            }
        } catch (Throwable ignored) {
            blocksAutomation = null;
            canAutomationModify = null;
        }

        try {
            settlementDataClass = Class.forName("com.zalletec.rangessettlements.SettlementData");
            discoverDataGetter();
            discoverPositionLookup();
            discoverSettlementCollection();
        } catch (Throwable ignored) {
            // Any discovery error clears every fallback member together, leaving none
            // half-resolved.
            settlementDataClass = null;
            settlementDataGet = null;
            settlementAt = null;
            settlementsGetter = null;
            settlementsField = null;
        }
    }

    /**
     * Accepts static one-argument methods returning the data type whose parameter is
     * MinecraftServer or something a ServerLevel can be passed as. The first match is kept unless
     * a later one is named get or getData; get stops the search, so getData can still be replaced
     * by a later get.
     */
    private static void discoverDataGetter() {
        for (Method m : settlementDataClass.getDeclaredMethods()) {
            if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1) continue;
            if (!settlementDataClass.isAssignableFrom(m.getReturnType())) continue;
            Class<?> p = m.getParameterTypes()[0];
            if (p != MinecraftServer.class && p != ServerLevel.class && p != Level.class
                    && !p.isAssignableFrom(ServerLevel.class)) continue;
            if (m.getName().equals("get") || m.getName().equals("getData") || settlementDataGet == null) {
                m.setAccessible(true);
                settlementDataGet = m;
                if (m.getName().equals("get")) return;
            }
        }
    }

    /**
     * Scores each non-void method taking a BlockPos, optionally with a ServerLevel on either side,
     * and keeps the highest. For example getSettlementAt scores 200 + 60 + 20 = 280, isClaimed
     * scores 45 + 10 = 55, and an unrelated name scores 0. Ties keep the first method seen, and
     * static and instance methods both qualify.
     */
    private static void discoverPositionLookup() {
        int bestScore = Integer.MIN_VALUE;
        for (Method m : settlementDataClass.getDeclaredMethods()) {
            if (m.getReturnType() == void.class) continue;
            Class<?>[] p = m.getParameterTypes();
            boolean shape = p.length == 1 && p[0] == BlockPos.class;
            boolean levelShape = p.length == 2 && ((p[0] == ServerLevel.class && p[1] == BlockPos.class)
                    || (p[1] == ServerLevel.class && p[0] == BlockPos.class));
            if (!shape && !levelShape) continue;
            String n = m.getName().toLowerCase(Locale.ROOT);
            int score = 0;
            if (n.equals("getsettlementat")) score += 200;
            if (n.equals("findsettlementat")) score += 190;
            if (n.equals("findat")) score += 170;
            if (n.equals("getat")) score += 160;
            if (n.contains("settlement")) score += 60;
            if (n.contains("claim")) score += 45;
            if (n.contains("contain")) score += 35;
            if (n.contains("find")) score += 25;
            if (n.contains("position") || n.contains("pos")) score += 20;
            if (n.endsWith("at")) score += 20;
            if (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class) score += 10;
            if (score > bestScore) {
                bestScore = score;
                m.setAccessible(true);
                settlementAt = m;
            }
        }
        // The first candidate is always taken because bestScore starts at the minimum, so weak
        // name matches below 20 are discarded here.
        if (bestScore < 20) settlementAt = null;
    }

    /**
     * Takes the first no-argument instance method whose name contains "settlement" and returns a
     * map or iterable; only if none exists is a field of that kind searched for.
     */
    private static void discoverSettlementCollection() {
        for (Method m : settlementDataClass.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0) continue;
            String n = m.getName().toLowerCase(Locale.ROOT);
            if (!n.contains("settlement")) continue;
            Class<?> r = m.getReturnType();
            if (Map.class.isAssignableFrom(r) || Iterable.class.isAssignableFrom(r)
                    || Collection.class.isAssignableFrom(r)) {
                m.setAccessible(true);
                settlementsGetter = m;
                break;
            }
        }
        if (settlementsGetter != null) return;
        for (Field f : settlementDataClass.getDeclaredFields()) {
            String n = f.getName().toLowerCase(Locale.ROOT);
            if (!n.contains("settlement")) continue;
            Class<?> r = f.getType();
            if (Map.class.isAssignableFrom(r) || Iterable.class.isAssignableFrom(r)
                    || Collection.class.isAssignableFrom(r)) {
                f.setAccessible(true);
                settlementsField = f;
                return;
            }
        }
    }

    private static Object getData(ServerLevel level) throws ReflectiveOperationException {
        if (settlementDataGet == null) return null;
        Class<?> p = settlementDataGet.getParameterTypes()[0];
        // Any parameter type other than MinecraftServer was accepted as a ServerLevel supertype
        // during discovery, so the level itself fits.
        Object arg = p == MinecraftServer.class ? level.getServer() : level;
        return settlementDataGet.invoke(null, arg);
    }

    /**
     * Null means no claim, a Boolean is taken as is, an Optional counts when present, and any
     * other object, such as a returned settlement, counts as a claim.
     */
    private static boolean interpretLookup(Object result) {
        if (result == null) return false;
        if (result instanceof Boolean b) return b;
        if (result instanceof Optional<?> optional) return optional.isPresent();
        return true;
    }

    private static boolean invokePositionLookup(Object data, ServerLevel level, BlockPos pos)
            throws ReflectiveOperationException {
        if (settlementAt == null) return false;
        Class<?>[] p = settlementAt.getParameterTypes();
        // The chosen method may be static or an instance method of the data object.
        Object target = Modifier.isStatic(settlementAt.getModifiers()) ? null : data;
        Object result;
        if (p.length == 1) {
            result = settlementAt.invoke(target, pos);
        } else if (p[0] == ServerLevel.class) {
            result = settlementAt.invoke(target, level, pos);
        } else {
            result = settlementAt.invoke(target, pos, level);
        }
        return interpretLookup(result);
    }

    private static boolean collectionContains(Object collection, BlockPos pos) {
        Iterable<?> values;
        // For a map, only the values are treated as settlements.
        if (collection instanceof Map<?, ?> map) {
            values = map.values();
        } else if (collection instanceof Iterable<?> iterable) {
            values = iterable;
        } else {
            return false;
        }
        for (Object settlement : values) {
            if (settlement == null) continue;
            try {
                Method contains = null;
                // Public methods are searched first, including inherited ones; declared methods
                // are a second pass that also reaches non-public ones.
                for (Method m : settlement.getClass().getMethods()) {
                    if (m.getName().equals("contains") && m.getParameterCount() == 1
                            && m.getParameterTypes()[0] == BlockPos.class) {
                        contains = m;
                        break;
                    }
                }
                if (contains == null) {
                    for (Method m : settlement.getClass().getDeclaredMethods()) {
                        if (m.getName().equals("contains") && m.getParameterCount() == 1
                                && m.getParameterTypes()[0] == BlockPos.class) {
                            m.setAccessible(true);
                            contains = m;
                            break;
                        }
                    }
                }
                // Only an exact Boolean.TRUE counts, and an error on one settlement is skipped so
                // the others are still checked.
                if (contains != null && Boolean.TRUE.equals(contains.invoke(settlement, pos))) return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    private static boolean fallbackBlocks(ServerLevel level, BlockPos pos) {
        if (settlementDataClass == null || settlementDataGet == null) return false;
        try {
            Object data = getData(level);
            if (data == null) return false;
            // A negative position lookup does not end the check; the settlement collection is
            // still scanned.
            if (settlementAt != null && invokePositionLookup(data, level, pos)) {
                logFallbackOnce();
                return true;
            }
            Object settlements = settlementsGetter != null
                    ? settlementsGetter.invoke(data)
                    : settlementsField != null ? settlementsField.get(data) : null;
            // A null or unsupported collection yields false here.
            if (!collectionContains(settlements, pos)) return false;
            logFallbackOnce();
            return true;
        } catch (Throwable error) {
            warnOnce("Could not query Range's Settlements SettlementData claim boundary", error);
            return false;
        }
    }

    private static void logFallbackOnce() {
        if (loggedFallback) return;
        loggedFallback = true;
        RangesTrains.LOGGER.info("Range's Trains is using SettlementData fallback claim detection for Track Layer protection.");
    }

    private static void warnOnce(String message, Throwable error) {
        if (warned) return;
        warned = true;
        RangesTrains.LOGGER.warn("{}: {}", message, error.toString());
    }

    public static boolean blocksAutomation(ServerLevel level, BlockPos pos) {
        // Discovery runs before the null check so the cache is filled on the first call whatever
        // its arguments.
        lookup();
        if (level == null || pos == null) return false;
        if (blocksAutomation != null) {
            try {
                // The API's answer is final; only an error consults the SettlementData fallback.
                return (Boolean) blocksAutomation.invoke(null, level, pos);
            } catch (Throwable error) {
                warnOnce("Could not query Range's Settlements automation claim protection", error);
            }
        }
        return fallbackBlocks(level, pos);
    }

    /**
     * Returns false only when the position is blocked or the API explicitly denies this actor; a
     * null level or position, a missing permission method, a null actor or any invocation error
     * all permit the change.
     */
    public static boolean allows(UUID actor, ServerLevel level, BlockPos pos) {
        lookup();
        if (level == null || pos == null) return true;
        if (blocksAutomation(level, pos)) return false;
        if (canAutomationModify == null || actor == null) return true;

        try {
            return (Boolean) canAutomationModify.invoke(null, actor, level, pos);
        } catch (Throwable error) {
            warnOnce("Could not query Range's Settlements automation permission", error);
            return true;
        }
    }
}
