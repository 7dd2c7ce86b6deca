/*
 * Carries a track layer cart's settings plus an action code under the id
 * rangestrains:update_track_layer. The eight record fields are written in declaration order and
 * read back in that order straight into the constructor, so adding or reordering a field means
 * changing both lambdas together.
 */
package com.zalletec.rangestrains.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record UpdateTrackLayerPayload(int entityId, int targetY, int forwardPerDrop, int torchSpacing, int bridgeWidth, int drillDelayTicks, boolean followTerrain, int action) implements CustomPacketPayload {

    /**
     * Names for the action values 0 through 7 carried in the last field.
     */
    public static final int APPLY = 0;
    public static final int GO = 1;
    public static final int STOP = 2;
    public static final int RIDE = 3;
    public static final int FORWARD = 4;
    public static final int REVERSE = 5;
    public static final int TURN_LEFT = 6;
    public static final int TURN_RIGHT = 7;

    public static final Type<UpdateTrackLayerPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("rangestrains", "update_track_layer"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateTrackLayerPayload> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeVarInt(value.entityId);
                // targetY is the only field written as a fixed four-byte int rather than a VarInt,
                // so the reader must use readInt at the same position. A mismatch on either side
                // would shift every later field.
                buf.writeInt(value.targetY);
                buf.writeVarInt(value.forwardPerDrop);
                buf.writeVarInt(value.torchSpacing);
                buf.writeVarInt(value.bridgeWidth);
                buf.writeVarInt(value.drillDelayTicks);
                buf.writeBoolean(value.followTerrain);
                buf.writeVarInt(value.action);
            },
            buf -> new UpdateTrackLayerPayload(buf.readVarInt(), buf.readInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
