package com.zalletec.rangestrains.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;
import com.zalletec.rangestrains.Config;
import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.client.MusicCartScreen;
import com.zalletec.rangestrains.client.RadioAudioManager;
import com.zalletec.rangestrains.client.RadioAudioManager.PlaybackState;
import com.zalletec.rangestrains.entity.MusicCartEntity;
import com.zalletec.rangestrains.network.UpdateRadioVolumePayload;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.StandInGame;
import net.neoforged.fml.StandInMixerProvider;
import net.neoforged.fml.StandInMixerProvider.Speaker;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Job C4: the music cart's screen sets the radio on the server; the client streams it to the sound line. */
class MusicCartTest {
    private static HttpServer http;
    private static String base;
    private static final AtomicInteger cutRequests = new AtomicInteger();
    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "radio-fixture-server");
        t.setDaemon(true);
        return t;
    });
    private StandInGame game;

    @BeforeAll
    static void serve() throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(pool);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = null;
            if (path.equals("/list.m3u")) body = ("#EXTM3U\n#EXTINF:-1,Tone\n" + base + "/tone.ogg\n").getBytes(StandardCharsets.UTF_8);
            else if (path.equals("/big-comment.ogg")) body = bigCommentOgg();
            else if (path.equals("/cut.ogg")) try (InputStream in = MusicCartTest.class.getResourceAsStream("/radio/tone.ogg")) {
                body = Arrays.copyOf(in.readAllBytes(), 4000); // a stream that ends inside its audio page
                cutRequests.incrementAndGet();
            }
            else try (InputStream in = MusicCartTest.class.getResourceAsStream("/radio" + path)) { if (in != null) body = in.readAllBytes(); }
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            boolean live = !path.endsWith(".m3u") && !path.equals("/cut.ogg");
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : live ? "audio/ogg" : "audio/x-mpegurl");
            ex.sendResponseHeaders(200, live ? 0 : body.length);
            // A live station: the clip repeats until the listener hangs up (at most 30 s).
            try (OutputStream out = ex.getResponseBody()) {
                long end = System.nanoTime() + 30_000_000_000L;
                if (path.equals("/big-comment.ogg")) {
                    // A short first burst, as networks send them: the listener's 16 KiB reads then never add up to exactly 1 MiB.
                    out.write(body, 0, 1000);
                    out.flush();
                    Thread.sleep(200);
                    out.write(body, 1000, body.length - 1000);
                }
                do {
                    out.write(body);
                    out.flush();
                } while (live && System.nanoTime() < end);
            } catch (IOException | InterruptedException e) {
                // the listener hung up, or the server stopped
            }
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @AfterEach
    void stopAudio() {
        game = null; // no more client ticks, which would start the players again
        RadioAudioManager.stopAll();
        waitFor(() -> radioThreads() == 0, "radio threads to end");
    }

    @AfterAll
    static void unserve() {
        http.stop(0);
        pool.shutdownNow();
    }

    private static long radioThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("RangesTrains-Radio") && t.isAlive()).count();
    }

    private void waitFor(BooleanSupplier done, String what) {
        for (int i = 0; i < 1000; i++) {
            if (done.getAsBoolean()) return;
            if (game != null) game.tick();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out waiting for " + what);
    }

    /** A music cart placed on a rail 3 blocks east of the player, and its screen opened by right-clicking it. */
    private MusicCartEntity placeCart() {
        game = StandInGame.start();
        BlockPos rail = new BlockPos(3, 64, 0);
        game.level().setBlockAndUpdate(rail.below(), Blocks.STONE.defaultBlockState());
        game.level().setBlockAndUpdate(rail, Blocks.RAIL.defaultBlockState());
        game.give(new ItemStack(RangesTrains.MUSIC_CART_ITEM.get()));
        game.useItemOn(rail, Direction.UP);
        game.give(ItemStack.EMPTY);
        game.tick();
        return game.level().getEntitiesOfClass(MusicCartEntity.class, new AABB(rail).inflate(2)).get(0);
    }

    private MusicCartScreen open(MusicCartEntity cart) {
        game.interactEntity(cart);
        return (MusicCartScreen) game.mc.screen;
    }

    private static void click(MusicCartScreen screen, int widget) {
        AbstractWidget w = screen.children().get(widget);
        assertTrue(screen.mouseClicked(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0));
    }

    /** Clicks the URL field, clears it, types the text and presses Play (widget 1) or Stop (2). */
    private void send(MusicCartScreen screen, String url, int button) {
        click(screen, 0);
        for (int i = ((EditBox) screen.children().get(0)).getValue().length(); i > 0; i--) screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        for (char c : url.toCharArray()) screen.charTyped(c, 0);
        click(screen, button);
        game.tick();
    }

    /** Waits until the cart plays into a line opened after the first n lines that has taken at least min bytes; returns it. */
    private Speaker playing(MusicCartEntity cart, int n, long min) {
        BooleanSupplier found = () -> state(cart) == PlaybackState.PLAYING
                && StandInMixerProvider.lines().stream().skip(n).anyMatch(l -> l.bytesWritten() >= min);
        waitFor(found, "playback");
        return StandInMixerProvider.lines().stream().skip(n).filter(l -> l.bytesWritten() >= min).findFirst().orElseThrow();
    }

    /** The loudest sample the line takes over the next bytes (one clip: 0.34 s, 15 KB), after what it took before is dropped. */
    private long peakOfNext(Speaker line, long bytes) {
        line.takePeak();
        long from = line.bytesWritten() + 4096; // a frame decoded before may still be on its way
        waitFor(() -> line.bytesWritten() >= from, "bytes");
        line.takePeak();
        long to = line.bytesWritten() + bytes;
        waitFor(() -> line.bytesWritten() >= to, "bytes");
        return line.takePeak();
    }

    /** The strings the open screen draws in a frame. */
    private List<String> status() { return ((GameRenderer.Frame) game.render(0)).gui().strings(); }

    private PlaybackState state(MusicCartEntity cart) { return RadioAudioManager.getPlaybackState(cart.getUUID()); }

    /**
     * tone.ogg with a 1.2 MB user comment in its comment header, as large embedded artwork makes: the pages are
     * parsed, the comment and setup headers re-paged with new lacing, and the pages after them renumbered.
     */
    private static byte[] bigCommentOgg() throws IOException {
        byte[] ogg;
        try (InputStream in = MusicCartTest.class.getResourceAsStream("/radio/tone.ogg")) { ogg = in.readAllBytes(); }
        ByteBuffer fields = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
        ByteArrayOutputStream out = new ByteArrayOutputStream(), packet = new ByteArrayOutputStream();
        List<byte[]> headers = new ArrayList<>();
        int serial = fields.getInt(14), sequence = 0;
        for (int at = 0; at < ogg.length; ) {
            byte[] lacing = Arrays.copyOfRange(ogg, at + 27, at + 27 + (ogg[at + 26] & 0xff));
            int from = at + 27 + lacing.length;
            if (at == 0 || headers.size() == 2) { // the identification header alone on the first page, then the audio pages
                at = from + page(out, ogg[at + 5], fields.getLong(at + 6), serial, sequence++, lacing, ogg, from);
                continue;
            }
            for (byte value : lacing) { // the comment and setup headers, packet by packet: a packet ends at a value under 255
                packet.write(ogg, from, value & 0xff);
                from += value & 0xff;
                if (value != (byte) 255) { headers.add(packet.toByteArray()); packet.reset(); }
            }
            at = from;
            if (headers.size() < 2) continue;
            // The comment header: "\3vorbis", vendor length and vendor, comment count, each comment's length and text, framing bit.
            byte[] comment = headers.get(0), art = ("METADATA_BLOCK_PICTURE=" + "A".repeat(1_200_000)).getBytes(StandardCharsets.US_ASCII);
            ByteBuffer bigger = ByteBuffer.allocate(comment.length + 4 + art.length).order(ByteOrder.LITTLE_ENDIAN)
                    .put(comment, 0, comment.length - 1).putInt(art.length).put(art).put(comment[comment.length - 1]);
            int count = 11 + bigger.getInt(7);
            bigger.putInt(count, bigger.getInt(count) + 1);
            ByteArrayOutputStream values = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
            for (byte[] header : List.of(bigger.array(), headers.get(1))) {
                for (int left = header.length; left >= 0; left -= 255) values.write(Math.min(left, 255));
                data.writeBytes(header);
            }
            byte[] all = values.toByteArray(), body = data.toByteArray();
            for (int first = 0, offset = 0; first < all.length; first += 255) { // at most 255 lacing values a page
                byte[] part = Arrays.copyOfRange(all, first, Math.min(first + 255, all.length));
                boolean packetEnds = false;
                for (byte value : part) packetEnds |= value != (byte) 255;
                // Continued (flag 1) when the page before ended inside a packet; granule -1 when no packet ends on it.
                offset += page(out, first > 0 && all[first - 1] == (byte) 255 ? 1 : 0, packetEnds ? 0 : -1, serial, sequence++, part, body, offset);
            }
        }
        return out.toByteArray();
    }

    /** Writes an Ogg page over the bytes of data from offset that its lacing values add up to, with its CRC-32 (polynomial 0x04C11DB7, initial 0, not reflected); returns their count. */
    private static int page(ByteArrayOutputStream out, int flags, long granule, int serial, int sequence, byte[] lacing, byte[] data, int offset) {
        int size = 0;
        for (byte value : lacing) size += value & 0xff;
        ByteBuffer page = ByteBuffer.allocate(27 + lacing.length + size).order(ByteOrder.LITTLE_ENDIAN).put("OggS".getBytes(StandardCharsets.US_ASCII))
                .put((byte) 0).put((byte) flags).putLong(granule).putInt(serial).putInt(sequence).putInt(0).put((byte) lacing.length).put(lacing).put(data, offset, size);
        int crc = 0;
        for (byte b : page.array()) {
            crc ^= (b & 0xff) << 24;
            for (int bit = 0; bit < 8; bit++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        out.writeBytes(page.putInt(22, crc).array());
        return size;
    }

    @Test
    void mp3PlaysThroughTheScreenScaledByDistanceAndVolumeAndStops() {
        MusicCartEntity cart = placeCart();
        MusicCartScreen screen = open(cart);
        int before = StandInMixerProvider.lines().size();
        send(screen, base + "/tone.mp3", 1);
        assertEquals(base + "/tone.mp3", cart.getRadioUrl());
        assertTrue(cart.isRadioPlaying());
        Speaker line = playing(cart, before, 1);
        assertTrue(status().contains("Status: Playing"), status().toString());
        assertEquals(22050f, line.getFormat().getSampleRate());
        assertEquals(1, line.getFormat().getChannels());
        double range = Config.RADIO_HEARING_RANGE.get();
        double d1 = game.mc.player.distanceTo(game.clientCopy(cart));
        long p1 = peakOfNext(line, 16000);
        assertTrue(p1 > 1000, "peak " + p1);

        // Vol - five times (100 -> 50), record volume at half, and 20 blocks further away: the same line gets quieter.
        try {
            for (int i = 0; i < 5; i++) click(screen, 3);
            assertEquals("Volume: 50%", screen.children().get(4).getMessage().getString());
            game.mc.options.setSoundSourceVolume(SoundSource.RECORDS, 0.5F);
            game.player.setPos(game.player.getX() - 20, game.player.getY(), game.player.getZ());
            game.tick();
            assertEquals(50, cart.getRadioVolumePercent());
            double d2 = game.mc.player.distanceTo(game.clientCopy(cart));
            double scale = Math.pow((1 - d2 / range) / (1 - d1 / range), 2) * 0.5 * 0.5;
            assertEquals(p1 * scale, peakOfNext(line, 16000), 1.5);
            assertEquals(1, StandInMixerProvider.lines().size() - before);
        } finally {
            game.mc.options.setSoundSourceVolume(SoundSource.RECORDS, 1.0F);
        }

        // Walking out of hearing range stops the player; coming back starts it again; Stop stops it.
        game.player.setPos(cart.getX() - range - 5, game.player.getY(), game.player.getZ());
        waitFor(() -> state(cart) == PlaybackState.STOPPED && radioThreads() == 0, "out of range to stop");
        assertFalse(line.isOpen());
        game.player.setPos(0.5, 64, 0.5);
        playing(cart, before + 1, 1);
        send(screen, base + "/tone.mp3", 2);
        assertFalse(cart.isRadioPlaying());
        waitFor(() -> state(cart) == PlaybackState.STOPPED && radioThreads() == 0, "Stop to stop");
    }

    @Test
    void oggVorbisPlays() {
        MusicCartEntity cart = placeCart();
        int before = StandInMixerProvider.lines().size();
        MusicCartScreen screen = open(cart);
        send(screen, base + "/tone.ogg", 1);
        Speaker line = playing(cart, before, 26000); // 0.3 s of 22050 Hz stereo
        assertEquals(2, line.getFormat().getChannels());
        assertTrue(line.takePeak() > 1000);
        // A station that hangs up inside a page ends the playback, and the stream is fetched again.
        send(screen, base + "/cut.ogg", 1);
        waitFor(() -> cutRequests.get() >= 2, "the cut stream fetched again");
    }

    @Test
    void m3uPlaylistIsFollowed() {
        MusicCartEntity cart = placeCart();
        int before = StandInMixerProvider.lines().size();
        send(open(cart), base + "/list.m3u", 1);
        assertEquals(2, playing(cart, before, 1).getFormat().getChannels()); // the Ogg the playlist names
    }

    @Test
    void badUrlsDistantPlayersAndUnsupportedFormatsAreRefused() {
        MusicCartEntity cart = placeCart();
        MusicCartScreen screen = open(cart);
        String ok = base + "/tone.mp3";
        send(screen, ok, 2);
        assertEquals(ok, cart.getRadioUrl());
        for (String bad : List.of("ftp://x", "http:x")) {
            send(screen, bad, 1);
            assertEquals(ok, cart.getRadioUrl());
            assertFalse(cart.isRadioPlaying());
        }
        List<Component> bar = game.mc.player.actionBarMessages();
        assertEquals(2, bar.stream().filter(c -> c.getString().equals("Radio URL must start with http:// or https://")).count());
        // The field takes at most 512 characters: 600 typed are cut to 512.
        String longUrl = base + "/" + "a".repeat(600);
        send(screen, longUrl, 2);
        assertEquals(longUrl.substring(0, 512), cart.getRadioUrl());
        // The server clamps a raw volume to 0..100.
        PacketDistributor.sendToServer(new UpdateRadioVolumePayload(cart.getId(), 150));
        assertEquals(100, cart.getRadioVolumePercent());
        PacketDistributor.sendToServer(new UpdateRadioVolumePayload(cart.getId(), -5));
        assertEquals(0, cart.getRadioVolumePercent());

        // From 10 blocks away nothing changes.
        game.player.setPos(cart.getX() - 10, cart.getY(), cart.getZ());
        game.tick();
        send(screen, ok, 1);
        click(screen, 5);
        assertEquals(longUrl.substring(0, 512), cart.getRadioUrl());
        assertFalse(cart.isRadioPlaying());
        assertEquals(0, cart.getRadioVolumePercent());

        // Opus is an unsupported format on the client.
        game.player.setPos(0.5, 64, 0.5);
        game.tick();
        send(screen, base + "/tone.opus", 1);
        waitFor(() -> state(cart) == PlaybackState.ERROR, "the Opus error");
        assertTrue(status().contains("Status: Ogg Opus unsupported - Vorbis is supported"), status().toString());

        // Vorbis headers over 1 MiB (a 1.2 MB comment, as large artwork makes) are a stream error, not an endless wait.
        send(screen, base + "/big-comment.ogg", 1);
        waitFor(() -> status().contains("Status: Stream error - retrying"), "the error for headers over 1 MiB");
    }
}
