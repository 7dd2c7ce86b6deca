/*
 * Carries an entity id, a URL and a playing flag under the id rangestrains:update_radio. The codec
 * writes the three fields in that order, and the reader consumes them in the same order.
 */
package com.zalletec.rangestrains.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record UpdateRadioPayload(int entityId, String url, boolean playing) implements CustomPacketPayload {

    public static final Type<UpdateRadioPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("rangestrains", "update_radio"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateRadioPayload> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeVarInt(value.entityId());
                // The URL is capped at 512 characters on both write and read. A longer string
                // fails to encode, and a longer incoming one fails to decode rather than being cut
                // short.
                buf.writeUtf(value.url(), 512);
                buf.writeBoolean(value.playing());
            },
            buf -> new UpdateRadioPayload(buf.readVarInt(), buf.readUtf(512), buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
