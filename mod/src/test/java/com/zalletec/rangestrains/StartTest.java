/*
 * Boots the mod once on the client through StandInLauncher and checks everything it registered.
 * Entity types, blocks, menus and condition codecs are checked by exact ids in order; block
 * entities, items, creative tab entries, payloads, screens and renderers are checked by count. It
 * also checks that each game-bus handler is registered once, and checks the config, the key
 * mapping and the config screen. A second launch in a fresh loader on the dedicated server is
 * checked through its text report, which must have the same entity and payload counts and no key
 * mappings.
 */
package com.zalletec.rangestrains;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalletec.rangestrains.client.FlatTrackRenderer;
import com.zalletec.rangestrains.item.TrackCartPlacementHandler;
import com.zalletec.rangestrains.item.TrackWandServerEvents;
import com.zalletec.rangestrains.track.FlatTrackCartHandler;
import com.zalletec.rangestrains.track.TrackSelectionInstaller;
import com.zalletec.rangestrains.track.TrackSyncHandler;
import com.zalletec.rangestrains.train.CouplingHandler;
import java.util.List;
import java.util.Map;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.StandInLauncher;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

/** Jobs S1 and S2: the mod loads in the stand-in host as the game starts it. */
class StartTest {
    /**
     * Drops each entry's namespace so lists compare by path alone, for example "wrench" rather
     * than a namespaced id.
     */
    private static List<String> ids(Map<ResourceLocation, List<ResourceLocation>> registered, String registry) {
        return registered.get(ResourceLocation.parse(registry)).stream().map(ResourceLocation::getPath).toList();
    }

    @Test
    void serverAndClientStartRegisterEverything() throws Exception {
        StandInLauncher.Loaded loaded = StandInLauncher.start(Dist.CLIENT);
        Map<ResourceLocation, List<ResourceLocation>> reg = loaded.registered();
        // List equality is order-sensitive, so this also pins the order in which entity types are
        // registered.
        assertEquals(List.of("engine_cart", "music_cart", "track_layer_cart", "chunk_loader_cart", "supply_cart"),
                ids(reg, "minecraft:entity_type"));
        assertEquals(List.of("station_rail", "junction_rail", "crossing_rail", "freight_storage", "supply_sensor",
                "cart_empty_sensor", "supply_hopper", "track_selection", "track_tie"), ids(reg, "minecraft:block"));
        assertEquals(6, ids(reg, "minecraft:block_entity_type").size());
        assertEquals(16, ids(reg, "minecraft:item").size());
        // Only a subset is named here; the full item count is pinned by the line above.
        assertTrue(ids(reg, "minecraft:item").containsAll(List.of("wrench", "track_wand", "drill_5x5_upgrade",
                "supply_hopper", "engine_cart", "supply_cart")));
        assertEquals(List.of("engine_cart", "track_layer_cart", "chunk_loader_cart", "freight_storage", "station_rail",
                "supply_hopper", "supply_cart_role"), ids(reg, "minecraft:menu"));
        assertEquals(List.of("chunk_loader_craftable"), ids(reg, "neoforge:condition_codecs"));
        CreativeModeTab tab = RangesTrains.TRAINS_TAB.get();
        // The tab's display items stay empty until buildContents runs; 15 shown against 16
        // registered items means one item is kept off the tab.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
        assertEquals(15, tab.getDisplayItems().size());

        assertEquals(7, loaded.payloads().size());
        // Each registered payload registrar must declare protocol version "6".
        PayloadRegistrar.registered().values().forEach(r -> assertEquals("6", r.version()));
        List<Object> listeners = loaded.gameBusListeners();
        for (Class<?> handler : List.of(CouplingHandler.class, FlatTrackCartHandler.class, TrackCartPlacementHandler.class,
                TrackSelectionInstaller.class, TrackSyncHandler.class, TrackWandServerEvents.class, FlatTrackRenderer.class)) {
            // Exactly one instance is required, which fails on both a missing and a doubled
            // registration; the simple class name labels the failure.
            assertEquals(1, listeners.stream().filter(handler::isInstance).count(), handler.getSimpleName());
        }
        // The wand's client input listener only appears after this explicit install, so the
        // listener list is read again afterwards.
        TrackWandClientBootstrap.install();
        assertEquals(1, loaded.gameBusListeners().stream().filter(TrackWandClientInput.class::isInstance).count());
        assertEquals(1, loaded.container().getConfigs().size());
        assertEquals(32, Config.MAX_TRAIN_CARS.get());

        // The first key mapping registered is the engine controls key, bound to G.
        KeyMapping key = loaded.keyMappings().get(0);
        assertEquals("key.rangestrains.open_engine_controls", key.getName());
        assertEquals("G", key.getKey().getDisplayName().getString());
        assertEquals(7, loaded.screens().size());
        assertEquals(5, loaded.renderers().size());
        assertTrue(loaded.container().getCustomExtension(IConfigScreenFactory.class).isPresent());

        String server = StandInLauncher.reportInFreshLoader(Dist.DEDICATED_SERVER);
        // The server report must not mention key mappings, since those are client-only.
        assertTrue(server.contains("minecraft:entity_type: 5") && server.contains("payloads: 7")
                && !server.contains("key mappings"), server);
    }
}
