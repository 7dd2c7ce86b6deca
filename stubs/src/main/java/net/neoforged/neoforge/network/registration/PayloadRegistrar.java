// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar (not the loader's code): keeps each payload's codec and handler, by id, for PacketDistributor.
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Unlike NeoForge's registrar, this stub has no playBidirectional, versioned, optional or
 * configuration-phase methods, so each payload id is registered for one direction only.
 */
public class PayloadRegistrar {
    /** A registered payload: toServer means a client sends it and the server handles it. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toServer, String version) {}

    private static final Map<ResourceLocation, Registration<?>> REGISTERED = new LinkedHashMap<>();

    /**
     * Only stored here, and no connection compares it, whereas NeoForge checks versions with the
     * other side.
     */
    private final String version;

    public PayloadRegistrar(String version) { this.version = version; }

    public String version() { return version; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, true, version));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, false, version));
    }

    private PayloadRegistrar add(Registration<?> registration) {
        ResourceLocation id = registration.type().id();
        synchronized (REGISTERED) {
            if (REGISTERED.putIfAbsent(id, registration) != null) {
                throw new IllegalStateException("Payload " + id + " is already registered");
            }
        }
        return this;
    }

    /** Host: every registered payload, by id, in registration order. */
    public static Map<ResourceLocation, Registration<?>> registered() {
        synchronized (REGISTERED) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(REGISTERED));
        }
    }
}
