// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (not the game's code): a player on the server,
// without a network connection. openMenu makes the server menu (with NeoForge's extra-data buffer) and hands it
// to the host's client hook; the open menu is broadcast every tick; messages are kept for the host to read.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    /**
     * Host hook for the client side: called after a server menu opened, with the title and the extra data
     * written for the client menu (the client helper makes the client menu and screen from them). Null
     * when no local client runs.
     */
    public static MenuOpenHook clientMenuHook;
    /** Host hook for the client side: hears every message shown to a server player (null: none). */
    public static MessageHook clientMessageHook;

    private final MinecraftServer server;
    private GameType gameMode = GameType.SURVIVAL;
    private int containerCounter;
    /** Every message shown to this player (chat and action bar), oldest first. */
    public final List<Message> messages = new ArrayList<>();

    public record Message(Component text, boolean actionBar) {}

    @FunctionalInterface
    public interface MenuOpenHook {
        void menuOpened(ServerPlayer player, AbstractContainerMenu serverMenu, Component title, RegistryFriendlyByteBuf extraData);
    }

    @FunctionalInterface
    public interface MessageHook {
        void messageShown(ServerPlayer player, Component text, boolean actionBar);
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public GameType gameMode() { return gameMode; }

    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        getAbilities().instabuild = mode.isCreative();
        getAbilities().mayBuild = !mode.isBlockPlacingRestricted();
        return true;
    }

    @Override public boolean isCreative() { return gameMode == GameType.CREATIVE; }

    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(new Message(message, actionBar));
        if (clientMessageHook != null) clientMessageHook.messageShown(this, message, actionBar);
    }

    @Override
    public void tick() {
        super.tick();
        if (containerMenu != null) {
            if (!containerMenu.stillValid(this)) closeContainer();
            else containerMenu.broadcastChanges();
        }
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null);
    }

    /**
     * Makes the server menu; the extra data is what extraDataWriter writes, or without one what the
     * provider's writeClientSideData writes.
     */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf extraData = new RegistryFriendlyByteBuf();
        if (extraDataWriter != null) extraDataWriter.accept(extraData);
        else provider.writeClientSideData(menu, extraData);
        containerMenu = menu;
        if (clientMenuHook != null) clientMenuHook.menuOpened(this, menu, provider.getDisplayName(), extraData);
        menu.broadcastChanges();
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        super.closeContainer();
    }
}
