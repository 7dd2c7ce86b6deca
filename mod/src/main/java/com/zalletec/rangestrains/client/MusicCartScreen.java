/*
 * Non-pausing screen for a music cart that sets a radio stream URL, starts or stops it, and
 * adjusts volume. The cart's id, UUID, URL, volume and playing flag are copied once at
 * construction. Play and Stop send the typed URL and a flag to the server by entity id. Volume
 * steps are clamped, applied locally through RadioAudioManager by UUID and sent to the server.
 * Each tick, movement keys are re-read from the raw keyboard so the player keeps moving while the
 * screen is open, except while typing in the URL box. The status line combines the last Play/Stop
 * click with the local playback state.
 */
package com.zalletec.rangestrains.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.zalletec.rangestrains.entity.MusicCartEntity;
import com.zalletec.rangestrains.network.UpdateRadioPayload;
import com.zalletec.rangestrains.network.UpdateRadioVolumePayload;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class MusicCartScreen extends Screen {
    /**
     * The entity id addresses server packets, while cartId keys the local RadioAudioManager
     * lookups.
     */
    private final int entityId;
    private final UUID cartId;
    private final String initialUrl;
    private int volumePercent;
    /**
     * Holds the last Play/Stop choice, seeded from the cart's playing flag. It decides whether the
     * status can show anything but Stopped.
     */
    private boolean startRequested;
    private EditBox url;
    private Button volumeButton;

    public MusicCartScreen(MusicCartEntity cart) {
        super(Component.literal("Music Cart"));
        this.entityId = cart.getId();
        this.cartId = cart.getUUID();
        this.initialUrl = cart.getRadioUrl();
        this.volumePercent = cart.getRadioVolumePercent();
        this.startRequested = cart.isRadioPlaying();
    }

    @Override
    protected void init() {
        int x = this.width / 2 - 150;
        // Centres the 300-pixel URL box horizontally and places it 50 pixels above the vertical
        // centre.
        int y = this.height / 2 - 50;
        // A resize runs init again; the text typed so far is kept.
        String typed = this.url == null ? this.initialUrl : this.url.getValue();
        this.url = new EditBox(this.font, x, y, 300, 20, Component.literal("Online radio stream URL"));
        this.url.setMaxLength(512);
        this.url.setValue(typed);
        this.addRenderableWidget(this.url);

        this.addRenderableWidget(Button.builder(Component.literal("Play"), b -> sendRadio(true))
                .bounds(this.width / 2 - 105, y + 32, 95, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Stop"), b -> sendRadio(false))
                .bounds(this.width / 2 + 10, y + 32, 95, 20).build());

        this.addRenderableWidget(Button.builder(Component.literal("Vol -"), b -> changeVolume(-10))
                .bounds(this.width / 2 - 105, y + 60, 55, 20).build());
        // A do-nothing, inactive button that serves as the volume readout; changeVolume updates
        // its text.
        this.volumeButton = this.addRenderableWidget(Button.builder(volumeLabel(), b -> {})
                .bounds(this.width / 2 - 45, y + 60, 90, 20).build());
        this.volumeButton.active = false;
        this.addRenderableWidget(Button.builder(Component.literal("Vol +"), b -> changeVolume(10))
                .bounds(this.width / 2 + 50, y + 60, 55, 20).build());
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the screen, which the movement-key syncing
        // depends on.
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        syncMovementKeys();
    }

    private void syncMovementKeys() {
        Minecraft mc = this.minecraft;
        if (mc == null) return;

        // Only when the URL box has focus and accepts input are all movement keys forced up, so
        // typed letters do not move the player.
        boolean typingUrl = this.url != null && this.getFocused() == this.url && this.url.canConsumeInput();
        syncKey(mc, mc.options.keyUp, !typingUrl);
        syncKey(mc, mc.options.keyDown, !typingUrl);
        syncKey(mc, mc.options.keyLeft, !typingUrl);
        syncKey(mc, mc.options.keyRight, !typingUrl);
        syncKey(mc, mc.options.keyJump, !typingUrl);
        syncKey(mc, mc.options.keyShift, !typingUrl);
        syncKey(mc, mc.options.keySprint, !typingUrl);
    }

    private static void syncKey(Minecraft mc, KeyMapping mapping, boolean enabled) {
        if (!enabled) {
            mapping.setDown(false);
            return;
        }
        InputConstants.Key key = mapping.getKey();
        // Only keyboard bindings (KEYSYM) with a known key are polled. Mouse bindings and unbound
        // keys read as released.
        boolean down = key.getType() == InputConstants.Type.KEYSYM
                && key.getValue() != InputConstants.UNKNOWN.getValue()
                && InputConstants.isKeyDown(mc.getWindow().getWindow(), key.getValue());
        mapping.setDown(down);
    }

    @Override
    public void removed() {
        super.removed();
        // Re-reads every key mapping from the real input state on close, so no key forced down or
        // up here stays that way.
        KeyMapping.setAll();
    }

    private Component volumeLabel() {
        return Component.literal("Volume: " + this.volumePercent + "%");
    }

    private void changeVolume(int amount) {
        // Clamped to 0 to 100: 95 + 10 gives 100, and 5 - 10 gives 0.
        this.volumePercent = Math.max(0, Math.min(100, this.volumePercent + amount));
        if (this.volumeButton != null) {
            this.volumeButton.setMessage(volumeLabel());
        }
        // Applied locally before the packet so the local volume change does not wait on the
        // server.
        RadioAudioManager.setLocalCartVolume(this.cartId, this.volumePercent);
        PacketDistributor.sendToServer(new UpdateRadioVolumePayload(this.entityId, this.volumePercent));
    }

    private void sendRadio(boolean playing) {
        this.startRequested = playing;
        // The current text of the URL box is sent with both Play and Stop.
        PacketDistributor.sendToServer(new UpdateRadioPayload(this.entityId, this.url.getValue(), playing));
    }

    private Component statusLabel() {
        RadioAudioManager.PlaybackState state = RadioAudioManager.getPlaybackState(this.cartId);
        // Before any Play, or after Stop, the label reads Stopped whatever the audio manager
        // reports.
        if (!this.startRequested) {
            return Component.literal("Status: Stopped");
        }
        return switch (state) {
            case PLAYING -> Component.literal("Status: Playing");
            case CONNECTING -> Component.literal("Status: Connecting...");
            case ERROR -> {
                String error = RadioAudioManager.getPlaybackError(this.cartId);
                // A null or blank error string falls back to a generic Stream error message.
                yield Component.literal(error == null || error.isBlank() ? "Status: Stream error" : "Status: " + error);
            }
            // Reached only after a Play request, so a STOPPED state here reads as Starting....
            case STOPPED -> this.startRequested ? Component.literal("Status: Starting...") : Component.literal("Status: Stopped");
        };
    }

    private int statusColor() {
        RadioAudioManager.PlaybackState state = RadioAudioManager.getPlaybackState(this.cartId);
        // Grey for stopped. After a Play request the colour is green when playing, yellow while
        // connecting or starting, and red on error.
        if (!this.startRequested) {
            return 0xAAAAAA;
        }
        return switch (state) {
            case PLAYING -> 0x55FF55;
            case CONNECTING -> 0xFFFF55;
            case ERROR -> 0xFF5555;
            case STOPPED -> this.startRequested ? 0xFFFF55 : 0xAAAAAA;
        };
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Without a Minecraft instance, a plain translucent fill replaces the standard background.
        if (this.minecraft == null) {
            graphics.fill(0, 0, this.width, this.height, 0xCC101010);
        } else {
            super.renderBackground(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        int centerY = this.height / 2;
        // Two dark panels: one behind the title, status and format lines, and one behind the hint
        // below the volume row.
        graphics.fill(centerX - 160, centerY - 111, centerX + 160, centerY - 54, 0xEE161616);
        graphics.fill(centerX - 160, centerY + 34, centerX + 160, centerY + 54, 0xEE161616);

        graphics.drawCenteredString(this.font, this.title, centerX, centerY - 96, 0xFFFFFFFF);
        // statusColor returns plain RGB, so it is ORed with 0xFF000000 to make it fully opaque.
        graphics.drawCenteredString(this.font, statusLabel(), centerX, centerY - 82, 0xFF000000 | statusColor());
        graphics.drawCenteredString(this.font, Component.literal("MP3 + Ogg/Vorbis streams (.m3u/.pls links supported)"), centerX, centerY - 68, 0xFFDDDDDD);
        graphics.drawCenteredString(this.font, Component.literal("World + movement stay active; click URL to type"), centerX, centerY + 40, 0xFFCCCCCC);
    }
}
