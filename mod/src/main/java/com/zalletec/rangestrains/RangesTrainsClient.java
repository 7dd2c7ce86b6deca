/*
 * Client-only entry point for the mod. The constructor adds the config screen, the flat track
 * renderer and two game-bus listeners. The static methods answer mod-bus registration events for
 * entity renderers, menu screens and the engine key mapping. During play, clicking a music cart
 * opens its screen locally without asking the server. Each tick advances radio audio and turns
 * presses of the engine key into a server request while the player rides an engine cart.
 */
package com.zalletec.rangestrains;

import com.mojang.blaze3d.platform.InputConstants;
import com.zalletec.rangestrains.client.ChunkLoaderCartScreen;
import com.zalletec.rangestrains.client.EngineCartScreen;
import com.zalletec.rangestrains.client.FlatTrackRenderer;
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

@Mod(value = "rangestrains", dist = Dist.CLIENT)
@EventBusSubscriber(modid = "rangestrains", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class RangesTrainsClient {
    /**
     * Keyboard binding with G as its default. It is registered in registerKeys and drained in
     * clientTick; players can rebind it.
     */
    private static final KeyMapping OPEN_ENGINE_CONTROLS = new KeyMapping(
            "key.rangestrains.open_engine_controls",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_G,
            "key.categories.rangestrains"
    );

    /**
     * Reports the binding currently in force, so on-screen text names a rebound key rather than G.
     */
    public static Component getOpenEngineControlsKeyName() {
        return OPEN_ENGINE_CONTROLS.getTranslatedKeyMessage();
    }

    public RangesTrainsClient(ModContainer container) {
        RangesTrains.LOGGER.info("[TrackWand 1.2.0] Client entrypoint constructed; registering gameplay input listener");
        // The factory builds a ConfigurationScreen from this container, returning to the given
        // parent screen when closed.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (mc, parent) -> new ConfigurationScreen(container, parent));
        // register scans the FlatTrackRenderer instance for its @SubscribeEvent methods, unlike
        // addListener below, which takes a single method reference.
        NeoForge.EVENT_BUS.register(new FlatTrackRenderer());
        NeoForge.EVENT_BUS.addListener(this::interactMusicCart);
        NeoForge.EVENT_BUS.addListener(this::clientTick);
    }

    @SubscribeEvent
    static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The engine, music, chunk loader and supply carts reuse the vanilla minecart renderer and
        // model layer; only the track layer cart has its own renderer.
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
        // Binds each menu type to the screen constructor the client uses when the server opens
        // that menu.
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
     * The guards run in order: client side only, a music cart target, and the main hand only,
     * because the event fires once per hand. A wrench in the main hand skips this path so the
     * normal interaction goes ahead.
     */
    private void interactMusicCart(PlayerInteractEvent.EntityInteract event) {
        if (!event.getEntity().level().isClientSide())
            return;
        if (!(event.getTarget() instanceof MusicCartEntity cart))
            return;
        if (event.getHand() != InteractionHand.MAIN_HAND)
            return;
        if (event.getEntity().getMainHandItem().is(RangesTrains.WRENCH.get()))
            return;
        // Cancelling with SUCCESS marks the interaction as handled, so normal processing of the
        // click stops before the screen opens.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        Minecraft.getInstance().setScreen(new MusicCartScreen(cart));
    }

    /**
     * Runs after every client tick; the radio audio is ticked even when no player or level is
     * present.
     */
    private void clientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        RadioAudioManager.tick(mc);
        // consumeClick returns true once per queued press, so the loop drains every press even
        // when the conditions fail. Presses made while a screen is open are therefore dropped
        // rather than firing later.
        while (OPEN_ENGINE_CONTROLS.consumeClick()) {
            if (mc.player != null && mc.screen == null && mc.player.getVehicle() instanceof EngineCartEntity) {
                // One payload is sent for each qualifying press; the server handles what opens.
                PacketDistributor.sendToServer(new OpenEngineControlsPayload(1));
            }
        }
    }
}
