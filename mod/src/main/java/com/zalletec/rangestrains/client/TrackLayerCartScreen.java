/*
 * Client screen that edits and commands the track-laying cart held by the menu, using four number
 * boxes and eight buttons. Every button press and every keystroke goes through send. send reads
 * the boxes, clamps them, writes the values into the local cart and sends them to the server in an
 * UpdateTrackLayerPayload with an action code. containerTick redraws button labels and enabled
 * state from the cart each tick. renderBg hand-draws the panel, slot frames and work status, and
 * closing or removing the screen sends APPLY so that typed values reach the server.
 */
package com.zalletec.rangestrains.client;

import com.zalletec.rangestrains.menu.TrackLayerCartMenu;
import com.zalletec.rangestrains.network.UpdateTrackLayerPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class TrackLayerCartScreen extends AbstractContainerScreen<TrackLayerCartMenu> {

    private EditBox targetY;
    private EditBox forwardPerDrop;
    private EditBox torchSpacing;
    private EditBox bridgeWidth;
    private Button goButton;
    private Button stopButton;
    private Button rideButton;
    private Button forwardButton;
    private Button reverseButton;
    private Button leftButton;
    private Button rightButton;
    private Button terrainButton;

    /**
     * The 176x249 size sets the centring of leftPos and topPos, and an inventoryLabelY of 157 puts
     * the inventory label just below the status line drawn at y 148.
     */
    public TrackLayerCartScreen(TrackLayerCartMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 176;
        this.imageHeight = 249;
        this.inventoryLabelY = 157;
    }

    @Override
    protected void init() {
        super.init();
        // Each box starts with the cart's current value, and only Target Y accepts a minus sign.
        targetY = integerBox(leftPos + 8, topPos + 19, 48, "Target Y", true, Integer.toString(menu.trackLayer.getTargetY()));
        forwardPerDrop = integerBox(leftPos + 64, topPos + 19, 48, "Grade gap", false, Integer.toString(menu.trackLayer.getForwardPerDrop()));
        torchSpacing = integerBox(leftPos + 120, topPos + 19, 48, "Torch gap", false, Integer.toString(menu.trackLayer.getTorchSpacing()));
        bridgeWidth = integerBox(leftPos + 8, topPos + 45, 48, "Bridge width", false, Integer.toString(menu.trackLayer.getBridgeWidth()));

        goButton = addRenderableWidget(Button.builder(Component.literal("GO"), b -> send(UpdateTrackLayerPayload.GO))
                .bounds(leftPos + 120, topPos + 45, 48, 20)
                .build());
        rideButton = addRenderableWidget(Button.builder(Component.literal("Ride"), b -> send(UpdateTrackLayerPayload.RIDE))
                .bounds(leftPos + 8, topPos + 69, 40, 20)
                .build());
        // Terrain flips follow-terrain on the local cart first, because send copies
        // isFollowTerrain from the cart, so the APPLY that follows carries the flipped flag; the
        // other fields use the same clamps as send.
        terrainButton = addRenderableWidget(Button.builder(Component.literal("Terrain"), b -> {
            menu.trackLayer.setTrackSettings(parse(targetY, menu.trackLayer.getTargetY()),
                    Math.max(1, parse(forwardPerDrop, menu.trackLayer.getForwardPerDrop())),
                    Math.max(0, parse(torchSpacing, menu.trackLayer.getTorchSpacing())),
                    Math.max(1, Math.min(5, parse(bridgeWidth, menu.trackLayer.getBridgeWidth()))),
                    menu.trackLayer.getDrillDelayTicks(),
                    !menu.trackLayer.isFollowTerrain());
            send(UpdateTrackLayerPayload.APPLY);
        }).bounds(leftPos + 52, topPos + 69, 64, 20)
                .build());
        stopButton = addRenderableWidget(Button.builder(Component.literal("STOP"), b -> send(UpdateTrackLayerPayload.STOP))
                .bounds(leftPos + 120, topPos + 69, 48, 20)
                .build());
        forwardButton = addRenderableWidget(Button.builder(Component.literal("FWD"), b -> send(UpdateTrackLayerPayload.FORWARD))
                .bounds(leftPos + 8, topPos + 93, 38, 20)
                .build());
        reverseButton = addRenderableWidget(Button.builder(Component.literal("REV"), b -> send(UpdateTrackLayerPayload.REVERSE))
                .bounds(leftPos + 49, topPos + 93, 38, 20)
                .build());
        leftButton = addRenderableWidget(Button.builder(Component.literal("Left"), b -> send(UpdateTrackLayerPayload.TURN_LEFT))
                .bounds(leftPos + 90, topPos + 93, 38, 20)
                .build());
        rightButton = addRenderableWidget(Button.builder(Component.literal("Right"), b -> send(UpdateTrackLayerPayload.TURN_RIGHT))
                .bounds(leftPos + 131, topPos + 93, 37, 20)
                .build());

        // Each keystroke sends APPLY, which carries the settings without a command, so the cart
        // stays in step while the player types.
        targetY.setResponder(v -> send(UpdateTrackLayerPayload.APPLY));
        forwardPerDrop.setResponder(v -> send(UpdateTrackLayerPayload.APPLY));
        torchSpacing.setResponder(v -> send(UpdateTrackLayerPayload.APPLY));
        bridgeWidth.setResponder(v -> send(UpdateTrackLayerPayload.APPLY));
    }

    /**
     * Box text is capped at 5 characters when signed (for example "-1234") and 3 when unsigned (up
     * to 999). The initial setValue runs before init attaches the responders, so filling the boxes
     * triggers no send while some boxes are still null.
     */
    private EditBox integerBox(int x, int y, int width, String label, boolean signed, String value) {
        EditBox box = new EditBox(font, x, y, width, 18, Component.literal(label));
        box.setFilter(signed ? TrackLayerCartScreen::signedIntegerText : TrackLayerCartScreen::unsignedIntegerText);
        box.setMaxLength(signed ? 5 : 3);
        box.setValue(value);
        addRenderableWidget(box);
        return box;
    }

    /**
     * A lone "-" and the empty string pass, so the player can clear the box or start a negative
     * number; parse then falls back for both.
     */
    private static boolean signedIntegerText(String value) {
        return value.isEmpty() || value.equals("-") || value.matches("-?\\d+");
    }

    private static boolean unsignedIntegerText(String value) {
        return value.isEmpty() || value.matches("\\d+");
    }

    /**
     * Text such as "" or "-" throws NumberFormatException and yields the fallback, which is the
     * cart's current value, so a half-typed box leaves that setting unchanged.
     */
    private int parse(EditBox box, int fallback) {
        try {
            return Integer.parseInt(box.getValue());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Clamps grade gap to at least 1, torch gap to at least 0 and bridge width to 1..5, so typing
     * "9" for width sends 5 and a grade gap of "0" sends 1. Drill delay and the terrain flag
     * cannot be edited here and are copied from the cart. The local cart is updated before the
     * packet goes out, so later fallbacks and containerTick already see the new values.
     */
    private void send(int action) {
        int y = parse(targetY, menu.trackLayer.getTargetY());
        int spacing = Math.max(1, parse(forwardPerDrop, menu.trackLayer.getForwardPerDrop()));
        int torches = Math.max(0, parse(torchSpacing, menu.trackLayer.getTorchSpacing()));
        int width = Math.max(1, Math.min(5, parse(bridgeWidth, menu.trackLayer.getBridgeWidth())));
        int delayTicks = menu.trackLayer.getDrillDelayTicks();
        boolean terrain = menu.trackLayer.isFollowTerrain();
        menu.trackLayer.setTrackSettings(y, spacing, torches, width, delayTicks, terrain);
        PacketDistributor.sendToServer(new UpdateTrackLayerPayload(menu.trackLayer.getId(), y, spacing, torches, width, delayTicks, terrain, action));
    }

    @Override
    public void onClose() {
        send(UpdateTrackLayerPayload.APPLY);
        super.onClose();
    }

    /**
     * removed can run without init having filled the boxes, and parse would dereference a null
     * box, so APPLY is sent only when all four exist.
     */
    @Override
    public void removed() {
        if (targetY != null && forwardPerDrop != null && torchSpacing != null && bridgeWidth != null) send(UpdateTrackLayerPayload.APPLY);
        super.removed();
    }

    /**
     * Null checks cover ticks before init has built the widgets. Brackets mark the current mode:
     * when not reversed, FWD reads "[FWD]" and is disabled while REV is enabled. A negative
     * pendingTurn brackets Left, a positive one brackets Right, and zero brackets neither. Ride is
     * disabled while the player is a passenger of the same vehicle as the cart.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        if (goButton != null) goButton.active = !menu.trackLayer.isRunning();
        if (stopButton != null) stopButton.active = menu.trackLayer.isRunning();
        if (terrainButton != null) terrainButton.setMessage(Component.literal(menu.trackLayer.isFollowTerrain() ? "[Terrain]" : "Terrain"));
        if (forwardButton != null) {
            forwardButton.setMessage(Component.literal(menu.trackLayer.isReversed() ? "FWD" : "[FWD]"));
            forwardButton.active = menu.trackLayer.isReversed();
        }
        if (reverseButton != null) {
            reverseButton.setMessage(Component.literal(menu.trackLayer.isReversed() ? "[REV]" : "REV"));
            reverseButton.active = !menu.trackLayer.isReversed();
        }
        if (leftButton != null) leftButton.setMessage(Component.literal(menu.trackLayer.getPendingTurn() < 0 ? "[Left]" : "Left"));
        if (rightButton != null) rightButton.setMessage(Component.literal(menu.trackLayer.getPendingTurn() > 0 ? "[Right]" : "Right"));
        if (rideButton != null && minecraft != null && minecraft.player != null) {
            boolean riding = minecraft.player.isPassengerOfSameVehicle(menu.trackLayer);
            rideButton.setMessage(Component.literal(riding ? "Riding" : "Ride"));
            rideButton.active = !riding;
        }
    }

    /**
     * Draws the panel from fills instead of a texture: a translucent dark frame with a grey body
     * inset by 7 pixels. All the slot frames sit at y 125. There are three plain ones at x 43, 61
     * and 79 (steps of 18), an upgrade frame at 115 and a bridge frame at 7. Each frame is three
     * nested fills: a black edge, a coloured 1-pixel border and a dark interior.
     */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xDD161616);
        graphics.fill(leftPos + 7, topPos + 7, leftPos + imageWidth - 7, topPos + imageHeight - 7, 0xFF363636);
        graphics.drawString(font, Component.literal("Target Y"), leftPos + 8, topPos + 9, 0xFFFFFFFF, false);
        graphics.drawString(font, Component.literal("Grade gap"), leftPos + 64, topPos + 9, 0xFFDDDDDD, false);
        graphics.drawString(font, Component.literal("Torch gap"), leftPos + 120, topPos + 9, 0xFFDDDDDD, false);
        graphics.drawString(font, Component.literal("Bridge W"), leftPos + 8, topPos + 35, 0xFFDDDDDD, false);
        graphics.drawString(font, Component.literal("Bridge Block"), leftPos + 8, topPos + 116, 0xFFFFFFFF, false);
        graphics.drawString(font, Component.literal("Drill " + menu.trackLayer.getDrillDiameter() + "x" + menu.trackLayer.getDrillDiameter()), leftPos + 105, topPos + 116, 0xFFFFFFFF, false);
        for (int i = 0; i < 3; i++) {
            int x = leftPos + 43 + i * 18;
            int y = topPos + 125;
            graphics.fill(x, y, x + 18, y + 18, 0xFF101010);
            graphics.fill(x + 1, y + 1, x + 17, y + 17, 0xFF8B8B8B);
            graphics.fill(x + 2, y + 2, x + 16, y + 16, 0xFF373737);
        }
        int upgradeX = leftPos + 115;
        int upgradeY = topPos + 125;
        graphics.fill(upgradeX, upgradeY, upgradeX + 18, upgradeY + 18, 0xFF101010);
        graphics.fill(upgradeX + 1, upgradeY + 1, upgradeX + 17, upgradeY + 17, 0xFFC7A94B);
        graphics.fill(upgradeX + 2, upgradeY + 2, upgradeX + 16, upgradeY + 16, 0xFF373737);
        int bridgeX = leftPos + 7;
        int bridgeY = topPos + 125;
        graphics.fill(bridgeX, bridgeY, bridgeX + 18, bridgeY + 18, 0xFF101010);
        graphics.fill(bridgeX + 1, bridgeY + 1, bridgeX + 17, bridgeY + 17, 0xFF6B8E6B);
        graphics.fill(bridgeX + 2, bridgeY + 2, bridgeX + 16, bridgeY + 16, 0xFF373737);
        String status = menu.trackLayer.getWorkStatus();
        // Status text longer than 31 characters is cut to 31 characters plus an ellipsis so it
        // stays inside the panel.
        if (status.length() > 31) status = status.substring(0, 31) + "…";
        graphics.drawString(font, Component.literal(status), leftPos + 8, topPos + 148, 0xFFFFFF55, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn after super.render so they appear above the widgets and slots.
        renderTooltip(graphics, mouseX, mouseY);
    }
}
