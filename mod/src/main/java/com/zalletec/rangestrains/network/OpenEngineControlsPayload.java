/*
 * Carries a single VarInt request value under the id rangestrains:open_engine_controls. The codec
 * writes that one field and reads it back into a new record.
 */
package com.zalletec.rangestrains.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenEngineControlsPayload(int request) implements CustomPacketPayload {

    /**
     * This is the key the payload is registered and dispatched under, and type() returns it so
     * each instance is matched to this codec.
     */
    public static final Type<OpenEngineControlsPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("rangestrains", "open_engine_controls"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenEngineControlsPayload> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> buf.writeVarInt(value.request()),
            buf -> new OpenEngineControlsPayload(buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
