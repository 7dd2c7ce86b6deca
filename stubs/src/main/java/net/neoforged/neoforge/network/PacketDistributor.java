// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor (not the loader's code): sends a payload through its
// STREAM_CODEC (encode, then decode) to the other side's registered handler. There is no real connection: the host links one
// server player to the local client player with connect(); a payload for any other player, or sent with no link, is encoded
// and decoded but only recorded, not handled.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    /** One payload sent: toServer, the target player (server side; null toward the server), the decoded copy, and whether a handler ran. */
    public record Sent(boolean toServer, ServerPlayer target, CustomPacketPayload payload, boolean handled) {}

    private static final List<Sent> SENT = new ArrayList<>();
    private static ServerPlayer linkedServerPlayer;
    private static Player linkedClientPlayer;

    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(true, null, payload);
        for (CustomPacketPayload p : payloads) send(true, null, p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(false, player, payload);
        for (CustomPacketPayload p : payloads) send(false, player, p);
    }

    /** Host: the local client is logged in as serverPlayer and plays as clientPlayer. */
    public static void connect(ServerPlayer serverPlayer, Player clientPlayer) {
        linkedServerPlayer = serverPlayer;
        linkedClientPlayer = clientPlayer;
    }

    public static void disconnect() { connect(null, null); }

    /** Host: every payload sent so far, oldest first. */
    public static List<Sent> sent() { return List.copyOf(SENT); }

    public static void clearSent() { SENT.clear(); }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void send(boolean toServer, ServerPlayer target, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<T> reg = (PayloadRegistrar.Registration<T>) PayloadRegistrar.registered().get(payload.type().id());
        if (reg == null || reg.toServer() != toServer) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to be sent "
                    + (toServer ? "to the server" : "to a client"));
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        ((StreamCodec<RegistryFriendlyByteBuf, T>) reg.codec()).encode(buf, (T) payload);
        T received = ((StreamCodec<RegistryFriendlyByteBuf, T>) reg.codec()).decode(buf);
        Player receiver = toServer ? linkedServerPlayer
                : (target != null && target == linkedServerPlayer ? linkedClientPlayer : null);
        SENT.add(new Sent(toServer, target, received, receiver != null));
        if (receiver != null) reg.handler().handle(received, new Context(receiver));
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }
    }
}
