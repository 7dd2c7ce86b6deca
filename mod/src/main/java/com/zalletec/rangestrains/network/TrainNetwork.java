/*
 * Registers the mod's payloads and holds the server-side handlers for the ones sent by clients.
 * Each server handler first requires a ServerPlayer. Most then look up an entity by id and check
 * its type and the player's distance before changing it. The two client-bound payloads delegate to
 * their own handleClient methods. Radio URLs pass through sanitize, which returns the trimmed URL,
 * an empty string or null.
 */
package com.zalletec.rangestrains.network;

import com.zalletec.rangestrains.entity.EngineCartEntity;
import com.zalletec.rangestrains.entity.MusicCartEntity;
import com.zalletec.rangestrains.entity.TrackLayerCartEntity;
import com.zalletec.rangestrains.item.TrackWandItem;
import com.zalletec.rangestrains.menu.TrackLayerCartMenu;

import java.net.URI;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class TrainNetwork {
    private TrainNetwork() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("6");
        registrar.playToServer(UpdateRadioPayload.TYPE, UpdateRadioPayload.STREAM_CODEC, (payload, context) -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            Entity e = player.level().getEntity(payload.entityId());
            // distanceToSqr gives squared distance, so 64 lets the player stand up to 8 blocks
            // from the cart. A missing or non-music entity is ignored.
            if (!(e instanceof MusicCartEntity cart) || player.distanceToSqr(cart) > 64) return;
            String url = sanitize(payload.url());
            // Starting playback requires a valid http(s) URL, so a blank one is refused too.
            // Stopping with an invalid one clears the stored URL to "".
            if (payload.playing() && (url == null || url.isEmpty())) {
                player.displayClientMessage(Component.literal("Radio URL must start with http:// or https://"), true);
                return;
            }
            cart.setRadio(url == null ? "" : url, payload.playing());
        });
        registrar.playToServer(UpdateRadioVolumePayload.TYPE, UpdateRadioVolumePayload.STREAM_CODEC, (payload, context) -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            Entity e = player.level().getEntity(payload.entityId());
            // Uses the same 8-block limit as the URL handler. The volume value is passed on
            // without any range check in this handler.
            if (e instanceof MusicCartEntity cart && !(player.distanceToSqr(cart) > 64))
                cart.setRadioVolumePercent(payload.volumePercent());
        });
        registrar.playToServer(OpenEngineControlsPayload.TYPE, OpenEngineControlsPayload.STREAM_CODEC, (payload, context) -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // The engine is found from the player's current vehicle rather than from an id in the
            // payload, and a dead engine gets no menu.
            if (player.getVehicle() instanceof EngineCartEntity engine && engine.isAlive())
                player.openMenu(engine);
        });
        registrar.playToServer(UpdateTrackLayerPayload.TYPE, UpdateTrackLayerPayload.STREAM_CODEC, (payload, context) -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            Entity e = player.level().getEntity(payload.entityId());
            if (!(e instanceof TrackLayerCartEntity cart)) return;
            // A player who has this cart's TrackLayerCartMenu open may act from any distance.
            // Otherwise 256 limits them to 16 blocks.
            boolean controllingThisCart = player.containerMenu instanceof TrackLayerCartMenu menu && menu.trackLayer.getId() == cart.getId();
            if (!controllingThisCart && player.distanceToSqr(cart) > 256) return;
            // Settings are applied on every accepted packet before the action is examined, so an
            // action value matching none of the branches still updates the settings.
            cart.setTrackSettings(payload.targetY(), payload.forwardPerDrop(), payload.torchSpacing(),
                    payload.bridgeWidth(), payload.drillDelayTicks(), payload.followTerrain());
            // Actions: start, stop, mount, forward, reverse, turn left, turn right
            if (payload.action() == UpdateTrackLayerPayload.GO) cart.setRunning(true, player);
            else if (payload.action() == UpdateTrackLayerPayload.STOP) cart.setRunning(false, player);
            else if (payload.action() == UpdateTrackLayerPayload.RIDE) {
                // startRiding is skipped when the player already shares a vehicle with the cart.
                if (!player.isPassengerOfSameVehicle(cart)) player.startRiding(cart);
            } else if (payload.action() == UpdateTrackLayerPayload.FORWARD) {
                cart.setReversed(false);
            } else if (payload.action() == UpdateTrackLayerPayload.REVERSE) {
                cart.setReversed(true);
            } else if (payload.action() == UpdateTrackLayerPayload.TURN_LEFT) {
                cart.queueTurnLeft();
            } else if (payload.action() == UpdateTrackLayerPayload.TURN_RIGHT) {
                cart.queueTurnRight();
            }
        });
        registrar.playToServer(TrackWandUsePayload.TYPE, TrackWandUsePayload.STREAM_CODEC, (payload, context) -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // The wand use is queued with enqueueWork, while the handlers above act inline.
            context.enqueueWork(() ->
                    TrackWandItem.handleNetworkUse(player, payload));
        });
        registrar.playToClient(TrackPaintUpdatePayload.TYPE, TrackPaintUpdatePayload.STREAM_CODEC, TrackPaintUpdatePayload::handleClient);
        registrar.playToClient(SyncTrackSegmentsPayload.TYPE, SyncTrackSegmentsPayload.STREAM_CODEC, SyncTrackSegmentsPayload::handleClient);
    }

    /** Returns the trimmed URL if it is an http(s) URL with a host, "" for blank input, otherwise null. */
    private static String sanitize(String value) {
        if (value == null) return null;
        String s = value.trim();
        // The 512-character limit applies to the trimmed string and is checked before any parsing.
        if (s.length() > 512) return null;
        if (s.isEmpty()) return "";
        try {
            URI uri = URI.create(s);
            String scheme = uri.getScheme();
            if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) return null;
            return uri.getHost() == null ? null : s;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
