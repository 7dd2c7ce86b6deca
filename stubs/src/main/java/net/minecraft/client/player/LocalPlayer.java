// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer (not the game's code): the client's own player; keeps the messages shown to it, and closing its menu tells the server side.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final List<Component> chat = new ArrayList<>();
    private final List<Component> actionBar = new ArrayList<>();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
    }

    /** The client mirrors the game mode of its player on the server. */
    @Override
    public boolean isCreative() {
        Minecraft mc = Minecraft.getInstance();
        return mc.gameMode != null && mc.gameMode.serverPlayer().isCreative();
    }

    @Override
    public boolean isSpectator() {
        Minecraft mc = Minecraft.getInstance();
        return mc.gameMode != null && mc.gameMode.serverPlayer().isSpectator();
    }

    @Override
    public void displayClientMessage(Component message, boolean toActionBar) {
        (toActionBar ? actionBar : chat).add(message);
    }

    /** Chat lines shown, oldest first. */
    public List<Component> chatMessages() { return chat; }

    /** Action-bar lines shown, oldest first. */
    public List<Component> actionBarMessages() { return actionBar; }

    @Override
    public void closeContainer() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gameMode != null && containerMenu != null) mc.gameMode.handleContainerClose(containerMenu.containerId);
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }
}
