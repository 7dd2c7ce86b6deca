// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache (not the game's code): every chunk is present;
// it only records the region tickets added and removed, so a run can read which chunks are held.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    /** One region ticket: its kind, centre chunk, distance, owner value and whether it forces ticking. */
    public record Ticket(TicketType<?> type, ChunkPos pos, int distance, Object value, boolean forceTicks) {}

    private final ServerLevel level;
    private final Set<Ticket> tickets = new LinkedHashSet<>();

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    public ServerLevel getLevel() { return level; }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        addRegionTicket(type, pos, distance, value, false);
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {
        tickets.add(new Ticket(type, pos, distance, value, forceTicks));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        removeRegionTicket(type, pos, distance, value, false);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {
        tickets.remove(new Ticket(type, pos, distance, value, forceTicks));
    }

    /** The tickets held now, oldest first. */
    public List<Ticket> getTickets() { return new ArrayList<>(tickets); }

    /** The centre chunks of the tickets held now. */
    public Set<ChunkPos> getTicketChunks() {
        Set<ChunkPos> out = new LinkedHashSet<>();
        for (Ticket t : tickets) out.add(t.pos());
        return out;
    }

    public boolean hasTicketAt(ChunkPos pos) {
        for (Ticket t : tickets) if (t.pos().equals(pos)) return true;
        return false;
    }
}
