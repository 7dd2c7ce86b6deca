/*
 * Streams internet radio for music cart entities near the local player and mixes it by distance.
 * Each call to tick finds playing carts within the configured hearing range. It computes a volume
 * from distance, the sound options and the cart's volume percent (or a short-lived local
 * override). It then starts, restarts or retunes one RadioPlayer per cart UUID, and stops players
 * for carts it no longer finds. Each RadioPlayer runs a daemon thread that resolves playlists,
 * opens an HTTP connection and sniffs MP3 or Ogg Vorbis. That thread decodes frames and writes
 * volume-scaled 16-bit PCM to a SourceDataLine, sharing volume, state and error text with the
 * caller through atomic and volatile fields.
 */
package com.zalletec.rangestrains.client;

import com.zalletec.rangestrains.Config;
import com.zalletec.rangestrains.RangesTrains;
import com.zalletec.rangestrains.entity.MusicCartEntity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.PointerBuffer;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Holds only static state and methods; the private constructor keeps it from being instantiated.
 */
public final class RadioAudioManager {
    /**
     * Maps each cart UUID to its one live player. Neither map is synchronized, so the static
     * methods are meant to be called from a single thread; only the player objects' own fields are
     * shared with playback threads.
     */
    private static final Map<UUID, RadioPlayer> PLAYERS = new HashMap<>();
    /**
     * Lets a volume the user just chose be heard at once, before the cart itself reports that
     * percent; tick drops an entry after two seconds or as soon as the cart's percent matches it.
     */
    private static final Map<UUID, LocalVolumeOverride> LOCAL_VOLUME_OVERRIDES = new HashMap<>();

    /**
     * Reported to callers through getPlaybackState; STOPPED is also returned for a cart that has
     * no player.
     */
    public enum PlaybackState {
        STOPPED,
        CONNECTING,
        PLAYING,
        ERROR
    }

    /**
     * expiresAtNanos is a System.nanoTime deadline, so it is only compared with other nanoTime
     * readings.
     */
    private record LocalVolumeOverride(int volumePercent, long expiresAtNanos) {
    }

    private RadioAudioManager() {
    }

    /**
     * Example: with range 32 and distance 16, attenuation is 0.5 and squares to 0.25; with records
     * 1.0, master 0.8 and a cart at 50%, the volume is 0.25 × 1.0 × 0.8 × 0.5 = 0.1. With no level
     * or player, everything is stopped and the override map is cleared.
     */
    public static void tick(Minecraft mc) {
        if (mc.level == null || mc.player == null) {
            stopAll();
            return;
        }

        double range = Config.RADIO_HEARING_RANGE.get();
        Set<UUID> seen = new HashSet<>();
        // The search box is padded by 16 beyond the range, and the exact distance test below does
        // the real filtering. A cart inside the box but past the range is left out of seen, so its
        // player is stopped at the end.
        for (MusicCartEntity cart : mc.level.getEntitiesOfClass(MusicCartEntity.class, mc.player.getBoundingBox().inflate(range + 16.0))) {
            if (!cart.isRadioPlaying() || cart.getRadioUrl().isBlank()) {
                continue;
            }
            double distance = mc.player.distanceTo(cart);
            if (distance > range) {
                continue;
            }
            seen.add(cart.getUUID());
            float records = mc.options.getSoundSourceVolume(SoundSource.RECORDS);
            float master = mc.options.getSoundSourceVolume(SoundSource.MASTER);
            // Linear falloff to zero at the hearing range; squared below for a steeper curve.
            float attenuation = (float) Math.max(0.0, 1.0 - (distance / range));
            LocalVolumeOverride localOverride = LOCAL_VOLUME_OVERRIDES.get(cart.getUUID());
            // An override ends when it expires or when the cart already reports the same percent,
            // so the cart's own value takes over again.
            if (localOverride != null && (System.nanoTime() >= localOverride.expiresAtNanos()
                    || cart.getRadioVolumePercent() == localOverride.volumePercent())) {
                LOCAL_VOLUME_OVERRIDES.remove(cart.getUUID());
                localOverride = null;
            }
            int effectiveVolumePercent = localOverride != null ? localOverride.volumePercent() : cart.getRadioVolumePercent();
            float cartVolume = effectiveVolumePercent / 100.0F;
            float volume = attenuation * attenuation * records * master * cartVolume;
            RadioPlayer player = PLAYERS.get(cart.getUUID());
            // A changed URL gets a fresh player. The old one is stopped first so its thread exits
            // and its connection is closed rather than two streams playing at once.
            if (player == null || !player.url.equals(cart.getRadioUrl())) {
                if (player != null) {
                    player.stop();
                }
                // The numeric entity id is kept so setLocalCartVolume can look the cart up in the
                // level later.
                player = new RadioPlayer(cart.getId(), cart.getRadioUrl());
                PLAYERS.put(cart.getUUID(), player);
                player.start();
            }
            // Set on every call; the decoding thread reads it once per decoded frame, so a change
            // is heard from the next frame on.
            player.volume.set(volume);
        }
        // Stops and removes players for carts not seen this call: carts that stopped playing, got
        // a blank URL, moved out of range or left the level.
        PLAYERS.entrySet().removeIf(entry -> {
            if (!seen.contains(entry.getKey())) {
                entry.getValue().stop();
                return true;
            }
            return false;
        });
    }

    /**
     * Values are clamped to 0–100 (150 becomes 100, −5 becomes 0) and kept as an override for
     * 2,000,000,000 ns, which is two seconds. If the cart has a player, its volume is recomputed
     * with the same formula as tick, so the change is heard before the next tick.
     */
    public static void setLocalCartVolume(UUID cartId, int volumePercent) {
        int clamped = Math.max(0, Math.min(100, volumePercent));
        LOCAL_VOLUME_OVERRIDES.put(cartId, new LocalVolumeOverride(clamped, System.nanoTime() + 2_000_000_000L));
        RadioPlayer player = PLAYERS.get(cartId);
        Minecraft mc = Minecraft.getInstance();
        if (player == null || mc.level == null || mc.player == null) {
            return;
        }
        // If the entity is gone or is not a music cart, only the override is stored, and tick
        // applies it if the cart is seen again.
        if (!(mc.level.getEntity(player.entityId) instanceof MusicCartEntity cart)) {
            return;
        }
        double range = Config.RADIO_HEARING_RANGE.get();
        double distance = mc.player.distanceTo(cart);
        // Past the range the stream is muted rather than stopped; the next tick stops it because
        // the cart is no longer counted as seen.
        if (distance > range) {
            player.volume.set(0.0F);
            return;
        }
        float records = mc.options.getSoundSourceVolume(SoundSource.RECORDS);
        float master = mc.options.getSoundSourceVolume(SoundSource.MASTER);
        float attenuation = (float) Math.max(0.0, 1.0 - (distance / range));
        player.volume.set(attenuation * attenuation * records * master * (clamped / 100.0F));
    }

    public static PlaybackState getPlaybackState(UUID cartId) {
        RadioPlayer player = PLAYERS.get(cartId);
        return player == null ? PlaybackState.STOPPED : player.state;
    }

    /**
     * Null when the cart has no player or its player has no current error.
     */
    public static String getPlaybackError(UUID cartId) {
        RadioPlayer player = PLAYERS.get(cartId);
        return player == null ? null : player.errorMessage;
    }

    /**
     * Overrides are cleared too, so a stale volume does not carry over to a later session.
     */
    public static void stopAll() {
        PLAYERS.values().forEach(RadioPlayer::stop);
        PLAYERS.clear();
        LOCAL_VOLUME_OVERRIDES.clear();
    }

    /**
     * The two decoders a stream can be routed to; everything not recognised as Ogg falls through
     * to MP3.
     */
    private enum StreamFormat {
        MP3,
        OGG_VORBIS
    }

    /**
     * Marks a format that will never play. run() treats it as final and stops retrying, unlike
     * ordinary IOExceptions.
     */
    private static final class UnsupportedAudioException extends IOException {
        private UnsupportedAudioException(String message) {
            super(message);
        }
    }

    /**
     * Plays one cart's stream on its own thread. running, volume, state, errorMessage and
     * activeConnection are the fields read or written from both the manager's thread and the
     * playback thread.
     */
    private static final class RadioPlayer {
        /**
         * OGG_READ_CHUNK caps each read and sets the free space refillOggBuffer keeps,
         * OGG_INITIAL_BUFFER sizes both the first Ogg buffer and the input buffer, and
         * OGG_MAX_HEADER_BUFFER caps growth while Vorbis headers are still incomplete.
         */
        private static final int OGG_READ_CHUNK = 16 * 1024;
        private static final int OGG_INITIAL_BUFFER = 64 * 1024;
        private static final int OGG_MAX_HEADER_BUFFER = 1024 * 1024;

        private final int entityId;
        private final String url;
        /**
         * Cleared only by stop; every loop in the playback thread checks it, so clearing it ends
         * playback at the next check.
         */
        private final AtomicBoolean running = new AtomicBoolean(true);
        /**
         * Written by the manager, read by the playback thread for each frame and clamped to 0–1
         * before use.
         */
        private final AtomicReference<Float> volume = new AtomicReference<>(1.0F);
        private Thread thread;
        /**
         * Published so stop can disconnect the connection the playback thread is currently reading
         * from.
         */
        private volatile HttpURLConnection activeConnection;
        private volatile PlaybackState state = PlaybackState.CONNECTING;
        private volatile String errorMessage;

        private RadioPlayer(int entityId, String url) {
            this.entityId = entityId;
            this.url = url;
        }

        /**
         * Meant to be called once after construction. The thread is a daemon so it never keeps the
         * JVM alive.
         */
        void start() {
            this.state = PlaybackState.CONNECTING;
            this.thread = new Thread(this::run, "RangesTrains-Radio");
            this.thread.setDaemon(true);
            this.thread.start();
        }

        /**
         * The order matters: the flag is cleared first, so any exception caused by the disconnect
         * or the interrupt is ignored by run() instead of being reported as an error. The
         * interrupt also cuts short the sleeps between retries.
         */
        void stop() {
            this.running.set(false);
            this.state = PlaybackState.STOPPED;
            HttpURLConnection connection = this.activeConnection;
            if (connection != null) {
                connection.disconnect();
            }
            if (this.thread != null) {
                this.thread.interrupt();
            }
        }

        /**
         * Loops until stopped: resolve the URL, then play. A stream that simply ends returns
         * normally and is reconnected at once. Catching Throwable keeps any decoder failure from
         * ending the thread.
         */
        private void run() {
            while (this.running.get()) {
                try {
                    this.state = PlaybackState.CONNECTING;
                    this.errorMessage = null;
                    String streamUrl = resolvePlaylist(url);
                    playStream(streamUrl);
                } catch (UnsupportedAudioException ex) {
                    // When running is already false, the exception came from stop tearing down the
                    // connection, so no error is reported.
                    if (this.running.get()) {
                        this.state = PlaybackState.ERROR;
                        this.errorMessage = ex.getMessage();
                        RangesTrains.LOGGER.warn("Unsupported radio stream: {} ({})", this.url, ex.getMessage());
                        // An unsupported format is not retried: the thread idles here in ERROR so
                        // the message stays visible until stop is called.
                        while (this.running.get()) {
                            sleep(1000L);
                        }
                    }
                } catch (Throwable ex) {
                    if (this.running.get()) {
                        // Any other failure is reported and the stream is retried after a pause.
                        this.state = PlaybackState.ERROR;
                        this.errorMessage = "Stream error - retrying";
                        RangesTrains.LOGGER.warn("Radio stream failed: {} ({})", this.url, ex.toString());
                        sleep(4000L);
                    }
                }
            }
            this.state = PlaybackState.STOPPED;
        }

        /**
         * The URL path is checked before connecting and the content type right after. The first
         * four bytes are then peeked with mark/reset so the chosen decoder still reads the stream
         * from its first byte. If fewer than four bytes arrive, the signature test fails and
         * detection falls back to the header and path.
         */
        private void playStream(String streamUrl) throws Exception {
            rejectKnownUnsupportedFormat(streamUrl);
            HttpURLConnection connection = open(streamUrl);
            this.activeConnection = connection;
            try {
                String contentType = connection.getContentType();
                rejectKnownUnsupportedContentType(contentType);
                // The input buffer is sized to OGG_INITIAL_BUFFER, well above the 16-byte mark
                // limit, so reset after the 4-byte peek is valid.
                try (BufferedInputStream raw = new BufferedInputStream(connection.getInputStream(), OGG_INITIAL_BUFFER)) {
                    raw.mark(16);
                    byte[] signature = raw.readNBytes(4);
                    raw.reset();
                    StreamFormat format = detectFormat(streamUrl, contentType, signature);
                    if (format == StreamFormat.OGG_VORBIS) {
                        playOggVorbis(raw);
                    } else {
                        playMp3(raw);
                    }
                }
            } finally {
                // The field is cleared before disconnecting so a later stop does not act on a
                // finished connection.
                this.activeConnection = null;
                connection.disconnect();
            }
        }

        /**
         * Each MP3 frame is decoded to 16-bit samples, scaled by the current volume and written as
         * signed little-endian bytes. Example: sample 20000 at volume 0.5 becomes 10000 (0x2710),
         * written as 0x10 then 0x27. The line is reopened whenever a frame's sample rate or
         * channel count differs from the current one.
         */
        private void playMp3(InputStream raw) throws Exception {
            Bitstream bitstream = new Bitstream(raw);
            Decoder decoder = new Decoder();
            SourceDataLine line = null;
            AudioFormat currentFormat = null;
            try {
                while (this.running.get()) {
                    Header header = bitstream.readFrame();
                    // A null header means the bitstream has ended; returning lets run() reconnect.
                    if (header == null) {
                        break;
                    }
                    try {
                        SampleBuffer decoded = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                        AudioFormat format = new AudioFormat(
                                decoded.getSampleFrequency(),
                                16,
                                decoded.getChannelCount(),
                                true,
                                false
                        );
                        // PLAYING is set only once a line is actually open, so callers see
                        // CONNECTING until the first frame decodes.
                        if (line == null || currentFormat == null || !sameFormat(currentFormat, format)) {
                            closeLine(line);
                            line = openLine(format);
                            currentFormat = format;
                            this.state = PlaybackState.PLAYING;
                        }
                        short[] pcm = decoded.getBuffer();
                        int samples = decoded.getBufferLength();
                        // Two bytes per 16-bit sample; the array is allocated fresh for each
                        // frame.
                        byte[] bytes = new byte[samples * 2];
                        float v = clampVolume(this.volume.get());
                        int out = 0;
                        for (int i = 0; i < samples; i++) {
                            int scaled = Math.round(pcm[i] * v);
                            if (scaled > Short.MAX_VALUE) {
                                scaled = Short.MAX_VALUE;
                            }
                            if (scaled < Short.MIN_VALUE) {
                                scaled = Short.MIN_VALUE;
                            }
                            bytes[out++] = (byte) (scaled & 0xff);
                            bytes[out++] = (byte) ((scaled >>> 8) & 0xff);
                        }
                        // Writing to a SourceDataLine blocks while its 64 KiB buffer is full,
                        // which paces decoding to the playback rate.
                        line.write(bytes, 0, bytes.length);
                    } finally {
                        // closeFrame runs even when decoding throws, so the bitstream can move
                        // past the frame.
                        bitstream.closeFrame();
                    }
                }
            } finally {
                try {
                    bitstream.close();
                } catch (Throwable ignored) {
                }
                closeLine(line);
            }
        }

        /**
         * Works in two phases. First, buffered bytes grow until stb_vorbis can open a push-data
         * decoder from the headers, up to 1 MiB. Then frames are decoded one at a time, each call
         * consuming some bytes and possibly yielding planar float samples that are interleaved
         * into 16-bit PCM. encoded stays in read mode: position to limit are the bytes not yet
         * consumed.
         */
        private void playOggVorbis(InputStream raw) throws Exception {
            ByteBuffer encoded = ByteBuffer.allocateDirect(OGG_INITIAL_BUFFER);
            // Starts empty in read mode, so the first refill sees no leftover bytes to keep.
            encoded.limit(0);
            long decoder = 0L;
            SourceDataLine line = null;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // These MemoryStack buffers, and the info struct below, are freed when the try
                // block exits.
                IntBuffer consumed = stack.mallocInt(1);
                IntBuffer openError = stack.mallocInt(1);
                while (this.running.get() && decoder == 0L) {
                    encoded = refillOggBuffer(raw, encoded, true);
                    if (!encoded.hasRemaining()) {
                        throw new IOException("Ogg stream ended before Vorbis headers were complete");
                    }
                    consumed.put(0, 0);
                    openError.put(0, 0);
                    // slice() hands the decoder only the unconsumed bytes, starting at the current
                    // position.
                    decoder = STBVorbis.stb_vorbis_open_pushdata(encoded.slice(), consumed, openError, null);
                    if (decoder == 0L) {
                        int error = openError.get(0);
                        if (error == STBVorbis.VORBIS_need_more_data) {
                            // Once less than a chunk is free in the 1 MiB buffer, refill can add no
                            // more bytes, so an incomplete header ends the attempt as an ordinary
                            // stream error.
                            if (encoded.remaining() > OGG_MAX_HEADER_BUFFER - OGG_READ_CHUNK) {
                                throw new IOException("Vorbis headers exceeded 1 MiB");
                            }
                            continue;
                        }
                        // Any other open error ends the stream as unsupported; the buffered bytes
                        // are searched for the Opus header tag to give a more specific message.
                        if (containsAscii(encoded, "OpusHead")) {
                            throw new UnsupportedAudioException("Ogg Opus unsupported - Vorbis is supported");
                        }
                        throw new UnsupportedAudioException("Ogg stream is not valid Vorbis");
                    }
                    // The consumed count is checked against the bytes actually supplied before it
                    // moves the position.
                    int used = consumed.get(0);
                    if (used < 0 || used > encoded.remaining()) {
                        throw new IOException("Vorbis decoder returned an invalid header byte count");
                    }
                    encoded.position(encoded.position() + used);
                    break;
                }
                // Reached without a decoder only when stop was called during the header phase,
                // which returns quietly.
                if (!this.running.get() || decoder == 0L) {
                    return;
                }

                STBVorbisInfo info = STBVorbisInfo.malloc(stack);
                STBVorbis.stb_vorbis_get_info(decoder, info);
                int channels = info.channels();
                int sampleRate = info.sample_rate();
                // Limits channels to 1–8, the same bound applied to each decoded frame below.
                if (channels <= 0 || channels > 8 || sampleRate <= 0) {
                    throw new IOException("Vorbis stream reported an invalid audio format");
                }

                // One line serves the whole stream; unlike the MP3 path, the format is not
                // re-checked per frame.
                line = openLine(new AudioFormat(sampleRate, 16, channels, true, false));
                this.state = PlaybackState.PLAYING;
                IntBuffer decodedChannels = stack.mallocInt(1);
                IntBuffer decodedSamples = stack.mallocInt(1);
                PointerBuffer output = stack.mallocPointer(1);
                // Grows only when a frame needs more room and is reused otherwise; required bytes,
                // not the array length, are written.
                byte[] pcmBytes = new byte[0];

                while (this.running.get()) {
                    if (!encoded.hasRemaining()) {
                        encoded = refillOggBuffer(raw, encoded, false);
                        if (!encoded.hasRemaining()) break;
                    }
                    decodedChannels.put(0, channels);
                    decodedSamples.put(0, 0);
                    output.put(0, 0L);
                    int used = STBVorbis.stb_vorbis_decode_frame_pushdata(
                            decoder, encoded.slice(), decodedChannels, output, decodedSamples);
                    if (used < 0 || used > encoded.remaining()) {
                        throw new IOException("Vorbis decoder returned an invalid stream byte count");
                    }
                    if (used > 0) {
                        encoded.position(encoded.position() + used);
                    }

                    int sampleCount = decodedSamples.get(0);
                    int frameChannels = decodedChannels.get(0);
                    if (sampleCount > 0) {
                        if (frameChannels <= 0 || frameChannels > 8 || output.get(0) == 0L) {
                            throw new IOException("Vorbis decoder returned invalid PCM output");
                        }
                        // Example: 1024 samples × 2 channels × 2 bytes = 4096 bytes.
                        int required = sampleCount * frameChannels * 2;
                        if (pcmBytes.length < required) {
                            pcmBytes = new byte[required];
                        }
                        // output holds one native float-array pointer per channel; they are
                        // wrapped in place and read directly rather than copied first.
                        PointerBuffer channelPointers = MemoryUtil.memPointerBuffer(output.get(0), frameChannels);
                        FloatBuffer[] pcm = new FloatBuffer[frameChannels];
                        for (int channel = 0; channel < frameChannels; channel++) {
                            long pointer = channelPointers.get(channel);
                            if (pointer == 0L) {
                                throw new IOException("Vorbis decoder returned an empty channel buffer");
                            }
                            pcm[channel] = MemoryUtil.memFloatBuffer(pointer, sampleCount);
                        }
                        float v = clampVolume(this.volume.get());
                        int out = 0;
                        for (int sample = 0; sample < sampleCount; sample++) {
                            for (int channel = 0; channel < frameChannels; channel++) {
                                float decoded = pcm[channel].get(sample);
                                // Decoded floats nominally span −1 to 1. Example: 0.5 × 32767 ×
                                // 0.8 = 13106.8, which rounds to 13107; the clamps keep samples
                                // beyond ±1 within the short range.
                                int scaled = Math.round(decoded * 32767.0F * v);
                                if (scaled > Short.MAX_VALUE) {
                                    scaled = Short.MAX_VALUE;
                                }
                                if (scaled < Short.MIN_VALUE) {
                                    scaled = Short.MIN_VALUE;
                                }
                                pcmBytes[out++] = (byte) (scaled & 0xff);
                                pcmBytes[out++] = (byte) ((scaled >>> 8) & 0xff);
                            }
                        }
                        line.write(pcmBytes, 0, required);
                    }

                    // Nothing consumed and nothing produced means the decoder needs more bytes
                    // than are buffered. The refill appends to the unconsumed bytes instead of
                    // discarding them, and an empty result means the stream ended.
                    if (used == 0 && sampleCount == 0) {
                        encoded = refillOggBuffer(raw, encoded, false);
                        if (!encoded.hasRemaining()) break;
                    }
                }
            } finally {
                // Both the line and the native decoder are released on every exit path, including
                // exceptions and stop.
                closeLine(line);
                if (decoder != 0L) {
                    try {
                        STBVorbis.stb_vorbis_close(decoder);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        /**
         * Makes room for at least one chunk after the unread bytes, by compacting or by allocating
         * a larger direct buffer, and then does one read. Example for the playing phase: capacity
         * 64 KiB with 60 KiB unread leaves 4 KiB free. The cap is then max(65536, 61440 + 16384) =
         * 77824, and the buffer grows to 77824 bytes, leaving exactly 16 KiB free.
         */
        private static ByteBuffer refillOggBuffer(InputStream input, ByteBuffer buffer, boolean opening) throws IOException {
            int remaining = buffer.remaining();
            if (buffer.capacity() - remaining < OGG_READ_CHUNK) {
                int maxCapacity = opening ? OGG_MAX_HEADER_BUFFER : Math.max(OGG_INITIAL_BUFFER, remaining + OGG_READ_CHUNK);
                int target = buffer.capacity();
                while (target - remaining < OGG_READ_CHUNK && target < maxCapacity) {
                    target = Math.min(maxCapacity, target * 2);
                }
                // While opening, a buffer that cannot grow past 1 MiB is returned unchanged with
                // no read, and the caller's size check then ends the attempt.
                if (target <= buffer.capacity() && buffer.capacity() - remaining < OGG_READ_CHUNK) {
                    if (opening) {
                        return buffer;
                    }
                    target = remaining + OGG_READ_CHUNK;
                }
                ByteBuffer grown = ByteBuffer.allocateDirect(target);
                // Copies the unread bytes to the front of the new buffer, leaving it in write mode
                // just after them.
                grown.put(buffer);
                buffer = grown;
            } else {
                // compact moves the unread bytes to the front and switches to write mode, freeing
                // the consumed space at the end.
                buffer.compact();
            }
            // A read may return fewer bytes than asked, or -1 at end of stream; on -1 nothing is
            // appended, and the unread bytes, which can no longer complete a page, are dropped, so
            // the caller sees an empty buffer.
            byte[] temp = new byte[Math.min(OGG_READ_CHUNK, buffer.remaining())];
            int read = input.read(temp);
            if (read > 0) {
                buffer.put(temp, 0, read);
            }
            // Back to read mode: position 0, limit after the kept bytes plus whatever was just
            // read.
            buffer.flip();
            if (read < 0) buffer.position(buffer.limit());
            return buffer;
        }

        /**
         * Uses absolute gets from position up to limit, so the buffer's position is left
         * unchanged.
         */
        private static boolean containsAscii(ByteBuffer buffer, String value) {
            byte[] needle = value.getBytes(StandardCharsets.US_ASCII);
            for (int i = buffer.position(); i <= buffer.limit() - needle.length; i++) {
                boolean match = true;
                for (int j = 0; j < needle.length; j++) {
                    if (buffer.get(i + j) != needle[j]) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Checks in order: the Ogg page signature in the first bytes, then the content type, then
         * the URL path suffix; anything else is treated as MP3. Example: no content type and a
         * path of "/live" gives MP3, while a stream starting with "OggS" is Ogg whatever its
         * headers say.
         */
        private static StreamFormat detectFormat(String streamUrl, String contentType, byte[] signature)
                throws UnsupportedAudioException {
            if (isOggSignature(signature)) {
                return StreamFormat.OGG_VORBIS;
            }
            String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
            if (type.contains("opus")) {
                throw new UnsupportedAudioException("Ogg Opus unsupported - Vorbis is supported");
            }
            if (type.contains("ogg") || type.contains("vorbis")) {
                return StreamFormat.OGG_VORBIS;
            }
            String path = safePath(streamUrl).toLowerCase(Locale.ROOT);
            if (path.endsWith(".opus")) {
                throw new UnsupportedAudioException("Ogg Opus unsupported - Vorbis is supported");
            }
            if (path.endsWith(".ogg") || path.endsWith(".oga")) {
                return StreamFormat.OGG_VORBIS;
            }
            return StreamFormat.MP3;
        }

        /**
         * "OggS" is the capture pattern that begins every Ogg page.
         */
        private static boolean isOggSignature(byte[] signature) {
            return signature.length >= 4
                    && signature[0] == 'O'
                    && signature[1] == 'g'
                    && signature[2] == 'g'
                    && signature[3] == 'S';
        }

        /**
         * Only the parsed path is tested, so a query string does not hide the suffix:
         * "/stream.aac?x=1" still has the path "/stream.aac" and is rejected before any connection
         * is made.
         */
        private static void rejectKnownUnsupportedFormat(String streamUrl) throws UnsupportedAudioException {
            String path = safePath(streamUrl).toLowerCase(Locale.ROOT);
            if (path.endsWith(".opus")) {
                throw new UnsupportedAudioException("Ogg Opus unsupported - Vorbis is supported");
            }
            if (path.endsWith(".aac") || path.endsWith(".m4a") || path.endsWith(".mp4")) {
                throw new UnsupportedAudioException("AAC unsupported - use MP3 or Ogg/Vorbis");
            }
        }

        /**
         * A missing content type is let through, and detection then relies on the bytes and the
         * path.
         */
        private static void rejectKnownUnsupportedContentType(String contentType) throws UnsupportedAudioException {
            if (contentType == null) {
                return;
            }
            String lower = contentType.toLowerCase(Locale.ROOT);
            if (lower.contains("opus")) {
                throw new UnsupportedAudioException("Ogg Opus unsupported - Vorbis is supported");
            }
            if (lower.contains("aac") || lower.contains("mp4")) {
                throw new UnsupportedAudioException("AAC unsupported - use MP3 or Ogg/Vorbis");
            }
        }

        /**
         * Returns an empty string when the URL cannot be parsed or has no path, so callers' suffix
         * tests simply fail.
         */
        private static String safePath(String streamUrl) {
            try {
                String path = URI.create(streamUrl).getPath();
                return path == null ? "" : path;
            } catch (IllegalArgumentException ex) {
                return "";
            }
        }

        /**
         * Opens with a 64 KiB buffer and starts the line immediately, so writes begin playing at
         * once.
         */
        private static SourceDataLine openLine(AudioFormat format) throws Exception {
            DataLine.Info lineInfo = new DataLine.Info(SourceDataLine.class, format);
            SourceDataLine line = (SourceDataLine) AudioSystem.getLine(lineInfo);
            line.open(format, 64 * 1024);
            line.start();
            return line;
        }

        /**
         * Each step is guarded separately so a failure in stop or flush does not skip close; a
         * null line is ignored.
         */
        private static void closeLine(SourceDataLine line) {
            if (line == null) {
                return;
            }
            try {
                line.stop();
            } catch (Throwable ignored) {
            }
            try {
                line.flush();
            } catch (Throwable ignored) {
            }
            try {
                line.close();
            } catch (Throwable ignored) {
            }
        }

        /**
         * Compares the fields that decide whether the open line can take the new frame's bytes.
         */
        private static boolean sameFormat(AudioFormat a, AudioFormat b) {
            return a.getSampleRate() == b.getSampleRate()
                    && a.getSampleSizeInBits() == b.getSampleSizeInBits()
                    && a.getChannels() == b.getChannels()
                    && a.isBigEndian() == b.isBigEndian()
                    && a.getEncoding().equals(b.getEncoding());
        }

        private static float clampVolume(float value) {
            return Math.max(0.0F, Math.min(1.0F, value));
        }

        /**
         * The read timeout makes a stalled stream throw after 15 seconds, so run() reports an
         * error and reconnects. Icy-MetaData 0 asks a SHOUTcast/Icecast server not to interleave
         * title metadata with the audio bytes. A status of 400 or above becomes an IOException and
         * is retried.
         */
        private static HttpURLConnection open(String value) throws IOException {
            URL url = URI.create(value).toURL();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "RangesTrains/1.0 Minecraft");
            connection.setRequestProperty("Icy-MetaData", "0");
            connection.connect();
            if (connection.getResponseCode() >= 400) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            return connection;
        }

        private static String resolvePlaylist(String input) throws IOException {
            String lower = input.toLowerCase(Locale.ROOT);
            if (!lower.endsWith(".m3u") && !lower.endsWith(".m3u8") && !lower.endsWith(".pls")) {
                return input;
            }
            HttpURLConnection connection = open(input);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("File") && line.contains("=")) {
                        line = line.substring(line.indexOf('=') + 1).trim();
                    }
                    if (line.startsWith("http://") || line.startsWith("https://")) {
                        return line;
                    }
                }
            } finally {
                connection.disconnect();
            }
            throw new IOException("Playlist did not contain an HTTP stream");
        }

        /**
         * Restores the interrupt flag after an interrupted sleep so the thread's interrupted
         * status is not lost; the surrounding loops then end because stop has cleared running.
         */
        private static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
