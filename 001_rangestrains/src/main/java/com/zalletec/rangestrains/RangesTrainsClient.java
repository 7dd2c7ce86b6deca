package com.zalletec.rangestrains;

import com.mojang.blaze3d.platform.InputConstants;
import com.zalletec.rangestrains.client.ChunkLoaderCartScreen;
import com.zalletec.rangestrains.client.EngineCartScreen;
import com.zalletec.rangestrains.client.FreightStorageScreen;
import com.zalletec.rangestrains.client.MusicCartScreen;
import com.zalletec.rangestrains.client.RadioAudioManager;
import com.zalletec.rangestrains.client.StationRailScreen;
import com.zalletec.rangestrains.client.SupplyHopperScreen;
import com.zalletec.rangestrains.client.TrackLayerCartRenderer;
import com.zalletec.rangestrains.client.TrackLayerCartScreen;
import com.zalletec.rangestrains.entity.EngineCartEntity;
import com.zalletec.rangestrains.entity.MusicCartEntity;
import com.zalletec.rangestrains.network.OpenEngineControlsPayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.MinecartRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Client-only entry point: the mod loader builds this class only on the client, and the static
 * subscriber methods below run on the mod event bus.
 */
@Mod(value = "rangestrains", dist = Dist.CLIENT)
@EventBusSubscriber(modid = "rangestrains", value = Dist.CLIENT)
public class RangesTrainsClient {
    /**
     * Defaults to G; players can rebind it, so show it through getOpenEngineControlsKeyName rather
     * than hard-coding the letter.
     */
    private static final KeyMapping OPEN_ENGINE_CONTROLS = new KeyMapping(
            "key.rangestrains.open_engine_controls",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G,
            "key.categories.rangestrains");

    /**
     * Returns the key's current binding as display text, so messages stay correct after a rebind.
     */
    public static Component getOpenEngineControlsKeyName() {
        return OPEN_ENGINE_CONTROLS.getTranslatedKeyMessage();
    }

    public RangesTrainsClient(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (mc, parent) -> new ConfigurationScreen(container, parent));
        // Interaction and tick listeners go on the game event bus, not the mod bus, which is why
        // they are added here rather than marked @SubscribeEvent.
        NeoForge.EVENT_BUS.addListener(this::interactMusicCart);
        NeoForge.EVENT_BUS.addListener(this::clientTick);
    }

    @SubscribeEvent
    static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Every cart except the track layer draws with the vanilla minecart model.
        event.registerEntityRenderer(RangesTrains.ENGINE_CART.get(),
                ctx -> new MinecartRenderer(ctx, ModelLayers.MINECART));
        event.registerEntityRenderer(RangesTrains.TRACK_LAYER_CART.get(), TrackLayerCartRenderer::new);
        event.registerEntityRenderer(RangesTrains.MUSIC_CART.get(),
                ctx -> new MinecartRenderer(ctx, ModelLayers.MINECART));
        event.registerEntityRenderer(RangesTrains.CHUNK_LOADER_CART.get(),
                ctx -> new MinecartRenderer(ctx, ModelLayers.MINECART));
        event.registerEntityRenderer(RangesTrains.SUPPLY_CART.get(),
                ctx -> new MinecartRenderer(ctx, ModelLayers.MINECART));
    }

    @SubscribeEvent
    static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(RangesTrains.ENGINE_MENU.get(),
                (menu, inventory, title) -> new EngineCartScreen(menu, inventory, title));
        event.register(RangesTrains.TRACK_LAYER_MENU.get(),
                (menu, inventory, title) -> new TrackLayerCartScreen(menu, inventory, title));
        event.register(RangesTrains.CHUNK_LOADER_MENU.get(),
                (menu, inventory, title) -> new ChunkLoaderCartScreen(menu, inventory, title));
        event.register(RangesTrains.FREIGHT_STORAGE_MENU.get(),
                (menu, inventory, title) -> new FreightStorageScreen(menu, inventory, title));
        event.register(RangesTrains.STATION_RAIL_MENU.get(),
                (menu, inventory, title) -> new StationRailScreen(menu, inventory, title));
        event.register(RangesTrains.SUPPLY_HOPPER_MENU.get(),
                (menu, inventory, title) -> new SupplyHopperScreen(menu, inventory, title));
    }

    @SubscribeEvent
    static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN_ENGINE_CONTROLS);
    }

    /**
     * Opens the music cart screen on the client. Cancelling with SUCCESS stops the default
     * minecart interaction, so the player is never mounted or sent a server use.
     */
    private void interactMusicCart(PlayerInteractEvent.EntityInteract event) {
        if (!event.getEntity().level().isClientSide()) {
            return;
        }
        if (!(event.getTarget() instanceof MusicCartEntity cart)) {
            return;
        }
        // Only the main hand is handled, so one click opens the screen once even though the event
        // fires once per hand.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // Holding the wrench passes the click through, so the wrench keeps its own behaviour on
        // this cart.
        if (event.getEntity().getMainHandItem().is(RangesTrains.WRENCH.get())) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        Minecraft.getInstance().setScreen(new MusicCartScreen(cart));
    }

    private void clientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Radio audio is updated on every client tick, even when no key is pressed.
        RadioAudioManager.tick(mc);
        // Drains every queued press this tick. Presses that arrive while a screen is open or with
        // no player are thrown away, not saved for later.
        while (OPEN_ENGINE_CONTROLS.consumeClick()) {
            if (mc.player == null || mc.screen != null) {
                continue;
            }
            if (mc.player.getVehicle() instanceof EngineCartEntity) {
                // The client only asks the server to open the controls when riding an engine cart;
                // the server decides whether a menu actually opens.
                PacketDistributor.sendToServer(new OpenEngineControlsPayload(1));
            }
        }
    }
}
