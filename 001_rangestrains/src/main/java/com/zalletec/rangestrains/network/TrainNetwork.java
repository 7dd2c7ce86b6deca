package com.zalletec.rangestrains.network;

import com.zalletec.rangestrains.entity.EngineCartEntity;
import com.zalletec.rangestrains.entity.MusicCartEntity;
import com.zalletec.rangestrains.entity.TrackLayerCartEntity;
import com.zalletec.rangestrains.menu.TrackLayerCartMenu;

import java.net.URI;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class TrainNetwork {

    private TrainNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Client and server must use the same protocol version string, "5", or the connection is
        // refused. All handlers re-check the entity type on the server because the entity id comes
        // from the client.
        PayloadRegistrar registrar = event.registrar("5");
        registrar.playToServer(UpdateRadioPayload.TYPE, UpdateRadioPayload.STREAM_CODEC, (payload, context) -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            var entity = player.level().getEntity(payload.entityId());
            if (!(entity instanceof MusicCartEntity cart) || player.distanceToSqr(cart) > 64.0) return;
            String url = sanitize(payload.url());
            // A malformed URL is rejected only when starting playback. A bad URL sent with a stop
            // request is stored as an empty string.
            if (payload.playing() && url == null) {
                player.displayClientMessage(Component.literal("Radio URL must start with http:// or https://"), true);
                return;
            }
            cart.setRadio(url == null ? "" : url, payload.playing());
        });
        registrar.playToServer(UpdateRadioVolumePayload.TYPE, UpdateRadioVolumePayload.STREAM_CODEC, (payload, context) -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            var entity = player.level().getEntity(payload.entityId());
            if (!(entity instanceof MusicCartEntity cart) || player.distanceToSqr(cart) > 64.0) return;
            cart.setRadioVolumePercent(payload.volumePercent());
        });
        registrar.playToServer(OpenEngineControlsPayload.TYPE, OpenEngineControlsPayload.STREAM_CODEC, (payload, context) -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            Entity vehicle = player.getVehicle();
            if (vehicle instanceof EngineCartEntity engine && engine.isAlive()) {
                player.openMenu(engine);
            }
        });
        registrar.playToServer(UpdateTrackLayerPayload.TYPE, UpdateTrackLayerPayload.STREAM_CODEC, (payload, context) -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            var entity = player.level().getEntity(payload.entityId());
            if (!(entity instanceof TrackLayerCartEntity cart)) return;
            // The player may be up to 16 blocks away (256 is 16 squared), or at any distance while
            // this cart's menu is open, for example while riding it. Settings are applied before
            // the action, so GO uses the new values. APPLY and unknown actions only store
            // settings.
            boolean controllingThisCart = player.containerMenu instanceof TrackLayerCartMenu menu
                    && menu.trackLayer.getId() == cart.getId();
            if (!controllingThisCart && player.distanceToSqr(cart) > 256.0) return;
            cart.setTrackSettings(payload.targetY(), payload.forwardPerDrop(), payload.torchSpacing(), payload.bridgeWidth(), payload.drillDelayTicks(), payload.followTerrain());
            if (payload.action() == UpdateTrackLayerPayload.GO) {
                cart.setRunning(true, player);
            } else if (payload.action() == UpdateTrackLayerPayload.STOP) {
                cart.setRunning(false, player);
            } else if (payload.action() == UpdateTrackLayerPayload.RIDE) {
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
    }

    /**
     * Returns null for input that is invalid, over 512 characters, or lacks a host. Blank input
     * returns "". Otherwise the trimmed http or https URL is returned unchanged.
     */
    private static String sanitize(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        if (trimmed.length() > 512) return null;
        if (trimmed.isEmpty()) return "";
        try {
            URI uri = URI.create(trimmed);
            String scheme = uri.getScheme();
            if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) return null;
            return uri.getHost() == null ? null : trimmed;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
