package com.zalletec.rangestrains.track;

import com.zalletec.rangestrains.network.SyncTrackSegmentsPayload;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sends the segment list of the player's current level on login, on every dimension change and on
 * respawn (which can also change the level), so the client copy matches that level.
 */
public class TrackSyncHandler {
    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        sendSegments(event.getEntity());
    }

    @SubscribeEvent
    public void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        sendSegments(event.getEntity());
    }

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        sendSegments(event.getEntity());
    }

    private static void sendSegments(Player entity) {
        // Ignores players who are not server-side or not in a ServerLevel.
        if (!(entity instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel server))
            return;
        TrackSegmentManager mgr = TrackSegmentManager.get(server);
        PacketDistributor.sendToPlayer(player, SyncTrackSegmentsPayload.fromManager(mgr));
    }
}
