// Stand-in for NeoForge's net.neoforged.neoforge.common.util.FakePlayerFactory (not the loader's code): one FakePlayer per level and profile, reused.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    private record Key(ServerLevel level, Object profileId, String name) {}

    private static final Map<Key, FakePlayer> PLAYERS = new HashMap<>();

    private FakePlayerFactory() {}

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(new Key(level, profile.getId(), profile.getName()), k -> new FakePlayer(level, profile));
    }

    /** Drops the fake players of a level (when it unloads). */
    public static void unloadLevel(ServerLevel level) {
        PLAYERS.keySet().removeIf(k -> k.level() == level);
    }
}
