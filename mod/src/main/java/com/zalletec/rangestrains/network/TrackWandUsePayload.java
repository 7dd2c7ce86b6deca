/*
 * Client-to-server record for one use of the track wand: a block position, whether that position
 * counts as a target, whether it is a rail, and the hand used. TrainNetwork passes the decoded
 * record to TrackWandItem.handleNetworkUse.
 */
package com.zalletec.rangestrains.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;

public record TrackWandUsePayload(
        BlockPos target,
        boolean hasTarget,
        boolean railTarget,
        InteractionHand hand
) implements CustomPacketPayload {

    public static final Type<TrackWandUsePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("rangestrains", "track_wand_use"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TrackWandUsePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // The position is written every time, before both flags, so read consumes
                        // the same fixed layout whatever hasTarget says.
                        buf.writeBlockPos(p.target());
                        buf.writeBoolean(p.hasTarget());
                        buf.writeBoolean(p.railTarget());
                        // The hand travels as one boolean: true for OFF_HAND and false for
                        // anything else, which read turns back into MAIN_HAND.
                        buf.writeBoolean(p.hand() == InteractionHand.OFF_HAND);
                    },
                    buf -> new TrackWandUsePayload(
                            buf.readBlockPos(),
                            buf.readBoolean(),
                            buf.readBoolean(),
                            buf.readBoolean() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND)
            );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
