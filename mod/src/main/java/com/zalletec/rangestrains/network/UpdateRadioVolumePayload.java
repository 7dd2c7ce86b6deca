/*
 * Carries an entity id and a volume percentage as two VarInts under the id
 * rangestrains:update_radio_volume, written and read in the same order.
 */
package com.zalletec.rangestrains.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record UpdateRadioVolumePayload(int entityId, int volumePercent) implements CustomPacketPayload {

    public static final Type<UpdateRadioVolumePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("rangestrains", "update_radio_volume"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateRadioVolumePayload> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeVarInt(value.entityId());
                // The codec does not clamp the percentage, so any int, including negatives or
                // values above 100, passes through unchanged.
                buf.writeVarInt(value.volumePercent());
            },
            buf -> new UpdateRadioVolumePayload(buf.readVarInt(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
