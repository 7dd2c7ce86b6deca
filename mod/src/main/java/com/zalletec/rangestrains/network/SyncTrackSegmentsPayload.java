/*
 * Carries every flat track segment from the server to the client in one packet. fromManager turns
 * each FlatTrackSegment into a SegData record, and write serialises the list. read rebuilds the
 * list within size limits. handleClient converts the records back into segments on the client's
 * main thread and hands the whole list to TrackSegmentManager.setClientSegments. write and read
 * must keep the same field order, since the stream carries no field tags.
 */
package com.zalletec.rangestrains.network;

import com.zalletec.rangestrains.track.FlatTrackSegment;
import com.zalletec.rangestrains.track.TrackSegmentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client: the full set of flat track segments. */
public record SyncTrackSegmentsPayload(List<SegData> segments) implements CustomPacketPayload {
    public static final Type<SyncTrackSegmentsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("rangestrains", "sync_tracks"));

    /**
     * Wire-level snapshot of one segment. from and toSegment convert between it and
     * FlatTrackSegment, and paint is restored through loadPaint after construction because the
     * constructor takes no paint argument.
     */
    public record SegData(UUID id, Vec3 start, Vec3 startTangent, Vec3 end, Vec3 endTangent,
            int railsPaid, boolean legacy, int[] paint) {
        static SegData from(FlatTrackSegment s) {
            return new SegData(s.id, s.start, s.startTangent, s.end, s.endTangent, s.railsPaid,
                    s.legacy, s.copyPaint());
        }
        FlatTrackSegment toSegment() {
            FlatTrackSegment segment = new FlatTrackSegment(id, start, startTangent, end, endTangent,
                    railsPaid, legacy);
            segment.loadPaint(paint);
            return segment;
        }
    }

    /**
     * Each vector costs three doubles, 24 bytes, and readVec takes them back in the same x, y, z
     * order.
     */
    private static void writeVec(RegistryFriendlyByteBuf b, Vec3 v) { b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z); }
    private static Vec3 readVec(RegistryFriendlyByteBuf b) { return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncTrackSegmentsPayload> STREAM_CODEC =
            StreamCodec.of(SyncTrackSegmentsPayload::write, SyncTrackSegmentsPayload::read);

    private static void write(RegistryFriendlyByteBuf buf, SyncTrackSegmentsPayload p) {
        buf.writeVarInt(p.segments.size());
        for (SegData s : p.segments) {
            // Per segment the stream holds the UUID, then the start, start tangent, end and end
            // tangent as 24-byte vectors: 112 fixed bytes before the varints.
            buf.writeUUID(s.id); writeVec(buf, s.start); writeVec(buf, s.startTangent); writeVec(buf, s.end); writeVec(buf, s.endTangent);
            buf.writeVarInt(s.railsPaid);
            buf.writeBoolean(s.legacy);
            buf.writeVarInt(s.paint.length);
            // Only the low byte of each paint value is written, and readByte sign-extends it on
            // the way back, so -1 round-trips as -1 and 0 to 15 come back unchanged.
            for (int color : s.paint) buf.writeByte(color);
        }
    }
    private static SyncTrackSegmentsPayload read(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // The count is checked before presizing the ArrayList, so a corrupt varint such as
        // 2,000,000 fails here instead of allocating a huge list. A count of 0 yields an empty
        // sync.
        if (n < 0 || n > 65536) throw new IllegalArgumentException("Invalid spline track count: " + n);
        List<SegData> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            UUID id = buf.readUUID();
            Vec3 start = readVec(buf);
            Vec3 startTangent = readVec(buf);
            Vec3 end = readVec(buf);
            Vec3 endTangent = readVec(buf);
            int railsPaid = buf.readVarInt();
            boolean legacy = buf.readBoolean();
            int paintLength = buf.readVarInt();
            // Paint length is capped at 1024 before the int array is allocated. Individual colour
            // bytes are not range-checked in this reader.
            if (paintLength < 0 || paintLength > 1024) throw new IllegalArgumentException("Invalid track paint array length: " + paintLength);
            int[] paint = new int[paintLength];
            for (int j = 0; j < paintLength; j++) paint[j] = buf.readByte();
            list.add(new SegData(id, start, startTangent, end, endTangent, railsPaid, legacy, paint));
        }
        return new SyncTrackSegmentsPayload(list);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handleClient(SyncTrackSegmentsPayload payload, IPayloadContext ctx) {
        // Both the conversion and the swap of the client's segment list are queued with
        // enqueueWork instead of running inline in the handler.
        ctx.enqueueWork(() -> {
            List<FlatTrackSegment> result = new ArrayList<>();
            for (SegData s : payload.segments) result.add(s.toSegment());
            TrackSegmentManager.setClientSegments(result);
        });
    }

    /** Helper to build a sync payload from the manager. */
    public static SyncTrackSegmentsPayload fromManager(TrackSegmentManager mgr) {
        List<SegData> list = new ArrayList<>();
        // The payload is a snapshot of whatever mgr.all() returns at the moment it is built.
        for (FlatTrackSegment s : mgr.all()) list.add(SegData.from(s));
        return new SyncTrackSegmentsPayload(list);
    }
}
