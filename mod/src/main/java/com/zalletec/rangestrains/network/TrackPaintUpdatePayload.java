/*
 * Sends a run of paint colours for one track segment to the client, filling consecutive paint
 * slots starting at index first. The stream holds the segment UUID, first, a count and one byte
 * per colour. read accepts 1 to 512 colours, each between -1 and 15, and handleClient applies them
 * to the matching client-side segment through enqueueWork.
 */
package com.zalletec.rangestrains.network;

import com.zalletec.rangestrains.track.FlatTrackSegment;
import com.zalletec.rangestrains.track.TrackSegmentManager;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TrackPaintUpdatePayload(UUID segmentId, int first, int[] colors) implements CustomPacketPayload {
    public static final Type<TrackPaintUpdatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("rangestrains", "track_paint"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TrackPaintUpdatePayload> STREAM_CODEC =
            StreamCodec.of(TrackPaintUpdatePayload::write, TrackPaintUpdatePayload::read);

    private static void write(RegistryFriendlyByteBuf buf, TrackPaintUpdatePayload packet) {
        buf.writeUUID(packet.segmentId);
        buf.writeVarInt(packet.first);
        buf.writeVarInt(packet.colors.length);
        // Each colour is written as its low byte, and read sign-extends it, so -1 survives the
        // trip.
        for (int color : packet.colors) buf.writeByte(color);
    }

    private static TrackPaintUpdatePayload read(RegistryFriendlyByteBuf buf) {
        UUID id = buf.readUUID();
        int first = buf.readVarInt();
        int count = buf.readVarInt();
        // A count of 0 is rejected as well as anything above 512, so every accepted update carries
        // at least one colour.
        if (count < 1 || count > 512) throw new IllegalArgumentException("Invalid track paint update size " + count);
        int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            colors[i] = buf.readByte();
            if (colors[i] < -1 || colors[i] > 15) throw new IllegalArgumentException("Invalid dye color");
        }
        return new TrackPaintUpdatePayload(id, first, colors);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handleClient(TrackPaintUpdatePayload packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // This is a linear search by UUID, and if no client segment has this id the update is
            // dropped. Example: with first 10 and colors [3, -1], slot 10 is set to 3 and slot 11
            // to -1, then the loop returns.
            for (FlatTrackSegment segment : TrackSegmentManager.clientSegments()) {
                if (!segment.id.equals(packet.segmentId)) continue;
                for (int i = 0; i < packet.colors.length; i++)
                    segment.setPaint(packet.first + i, packet.colors[i]);
                return;
            }
        });
    }
}
