/*
 * Sets up the mod when the loader constructs it. It declares the mod's blocks, items, entity
 * types, block entity types, menus, creative tab and recipe-condition codec as deferred registry
 * entries, then wires them and the game-event handlers into the loader. The static fields only
 * queue suppliers. Nothing is built until the constructor attaches each DeferredRegister to the
 * mod bus and the registry events run those suppliers. Entries reach one another through holders,
 * so block entities and block items read their blocks, and cart items read their entity types,
 * only when their own supplier or lambda runs.
 */
package com.zalletec.rangestrains;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;
import com.zalletec.rangestrains.block.CartEmptySensorBlock;
import com.zalletec.rangestrains.block.CrossingRailBlock;
import com.zalletec.rangestrains.block.FreightStorageBlock;
import com.zalletec.rangestrains.block.JunctionRailBlock;
import com.zalletec.rangestrains.block.StationRailBlock;
import com.zalletec.rangestrains.block.SupplyHopperBlock;
import com.zalletec.rangestrains.block.SupplySensorBlock;
import com.zalletec.rangestrains.block.TrackSelectionBlock;
import com.zalletec.rangestrains.block.TrackTieBlock;
import com.zalletec.rangestrains.block.entity.CartEmptySensorBlockEntity;
import com.zalletec.rangestrains.block.entity.FreightStorageBlockEntity;
import com.zalletec.rangestrains.block.entity.StationRailBlockEntity;
import com.zalletec.rangestrains.block.entity.SupplyHopperBlockEntity;
import com.zalletec.rangestrains.block.entity.SupplySensorBlockEntity;
import com.zalletec.rangestrains.block.entity.TrafficControlBlockEntity;
import com.zalletec.rangestrains.condition.ChunkLoaderCraftableCondition;
import com.zalletec.rangestrains.entity.ChunkLoaderCartEntity;
import com.zalletec.rangestrains.entity.EngineCartEntity;
import com.zalletec.rangestrains.entity.MusicCartEntity;
import com.zalletec.rangestrains.entity.SupplyCartEntity;
import com.zalletec.rangestrains.entity.TrackLayerCartEntity;
import com.zalletec.rangestrains.item.CustomCartItem;
import com.zalletec.rangestrains.item.TrackCartPlacementHandler;
import com.zalletec.rangestrains.item.TrackWandItem;
import com.zalletec.rangestrains.item.TrackWandServerEvents;
import com.zalletec.rangestrains.menu.ChunkLoaderCartMenu;
import com.zalletec.rangestrains.menu.EngineCartMenu;
import com.zalletec.rangestrains.menu.FreightStorageMenu;
import com.zalletec.rangestrains.menu.StationRailMenu;
import com.zalletec.rangestrains.menu.SupplyHopperMenu;
import com.zalletec.rangestrains.menu.TrackLayerCartMenu;
import com.zalletec.rangestrains.network.TrainNetwork;
import com.zalletec.rangestrains.track.FlatTrackCartHandler;
import com.zalletec.rangestrains.track.TrackSelectionInstaller;
import com.zalletec.rangestrains.track.TrackSyncHandler;
import com.zalletec.rangestrains.train.CouplingHandler;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.slf4j.Logger;

/**
 * The annotation value is the same MODID constant, so the loader and every register below use one
 * namespace.
 */
@Mod(RangesTrains.MODID)
public class RangesTrains {
    /**
     * Every register below and every entity build string is built from this namespace, so changing
     * it changes the id of each entry in the class.
     */
    public static final String MODID = "rangestrains";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Entries added to any of these registers are only queued; each one is created after
     * register(modBus) in the constructor subscribes its register to the registry event.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(
            Registries.ENTITY_TYPE, MODID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(
            Registries.BLOCK_ENTITY_TYPE, MODID);
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, MODID);
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(
            Registries.CREATIVE_MODE_TAB, MODID);
    /**
     * This register holds codecs for data-driven load conditions, so JSON data can name a
     * condition type and have it decoded.
     */
    public static final DeferredRegister<MapCodec<? extends ICondition>> CONDITION_CODECS = DeferredRegister.create(
            NeoForgeRegistries.Keys.CONDITION_CODECS, MODID);
    /**
     * Stores ChunkLoaderCraftableCondition.CODEC under the path chunk_loader_craftable, letting
     * data that names rangestrains:chunk_loader_craftable as its condition type be decoded into
     * that condition.
     */
    public static final Supplier<MapCodec<ChunkLoaderCraftableCondition>> CHUNK_LOADER_CRAFTABLE_CONDITION =
            CONDITION_CODECS.register("chunk_loader_craftable", () -> ChunkLoaderCraftableCondition.CODEC);

    /**
     * Every cart type here gets the same settings. The 0.98 by 0.7 block bounds match the vanilla
     * minecart size. A client tracking range of 10 chunks decides how far away clients see it. An
     * update interval of 1 sends its movement to clients every tick. The string given to build is
     * MODID joined to the same path used as the register name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EngineCartEntity>> ENGINE_CART =
            ENTITY_TYPES.register("engine_cart", () -> EntityType.Builder
                    .<EngineCartEntity>of(EngineCartEntity::new, MobCategory.MISC)
                    .sized(0.98F, 0.7F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build(MODID + ":engine_cart"));
    public static final DeferredHolder<EntityType<?>, EntityType<MusicCartEntity>> MUSIC_CART =
            ENTITY_TYPES.register("music_cart", () -> EntityType.Builder
                    .<MusicCartEntity>of(MusicCartEntity::new, MobCategory.MISC)
                    .sized(0.98F, 0.7F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build(MODID + ":music_cart"));
    public static final DeferredHolder<EntityType<?>, EntityType<TrackLayerCartEntity>> TRACK_LAYER_CART =
            ENTITY_TYPES.register("track_layer_cart", () -> EntityType.Builder
                    .<TrackLayerCartEntity>of(TrackLayerCartEntity::new, MobCategory.MISC)
                    .sized(0.98F, 0.7F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build(MODID + ":track_layer_cart"));
    /**
     * The builder settings match the other carts; only the constructor reference and the id
     * differ, so a size change meant for all carts must be made in each of the five entries.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ChunkLoaderCartEntity>> CHUNK_LOADER_CART =
            ENTITY_TYPES.register("chunk_loader_cart", () -> EntityType.Builder
                    .<ChunkLoaderCartEntity>of(ChunkLoaderCartEntity::new, MobCategory.MISC)
                    .sized(0.98F, 0.7F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build(MODID + ":chunk_loader_cart"));
    public static final DeferredHolder<EntityType<?>, EntityType<SupplyCartEntity>> SUPPLY_CART =
            ENTITY_TYPES.register("supply_cart", () -> EntityType.Builder
                    .<SupplyCartEntity>of(SupplyCartEntity::new, MobCategory.MISC)
                    .sized(0.98F, 0.7F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build(MODID + ":supply_cart"));

    /**
     * The rail blocks copy all vanilla rail properties first. noCollission then lets carts and
     * other entities pass through. strength(0.7F) sets both hardness and blast resistance to 0.7.
     */
    public static final DeferredHolder<Block, StationRailBlock> STATION_RAIL =
            BLOCKS.register("station_rail", () -> new StationRailBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.RAIL).noCollission().strength(0.7F)));
    public static final DeferredHolder<Block, JunctionRailBlock> JUNCTION_RAIL =
            BLOCKS.register("junction_rail", () -> new JunctionRailBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.RAIL).noCollission().strength(0.7F)));
    public static final DeferredHolder<Block, CrossingRailBlock> CROSSING_RAIL =
            BLOCKS.register("crossing_rail", () -> new CrossingRailBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.RAIL).noCollission().strength(0.7F)));
    /**
     * Each of these blocks copies a vanilla block's full properties and then overrides only the
     * strength, so it keeps the copied block's sound, map colour and tool needs.
     */
    public static final DeferredHolder<Block, FreightStorageBlock> FREIGHT_STORAGE =
            BLOCKS.register("freight_storage", () -> new FreightStorageBlock(BlockBehaviour.Properties
                    .ofFullCopy(Blocks.BARREL).strength(2.5F)));
    public static final DeferredHolder<Block, SupplySensorBlock> SUPPLY_SENSOR =
            BLOCKS.register("supply_sensor", () -> new SupplySensorBlock(BlockBehaviour.Properties
                    .ofFullCopy(Blocks.OBSERVER).strength(2.0F)));
    public static final DeferredHolder<Block, CartEmptySensorBlock> CART_EMPTY_SENSOR =
            BLOCKS.register("cart_empty_sensor", () -> new CartEmptySensorBlock(BlockBehaviour.Properties
                    .ofFullCopy(Blocks.OBSERVER).strength(2.0F)));
    public static final DeferredHolder<Block, SupplyHopperBlock> SUPPLY_HOPPER =
            BLOCKS.register("supply_hopper", () -> new SupplyHopperBlock(BlockBehaviour.Properties
                    .ofFullCopy(Blocks.HOPPER).strength(3.0F)));
    /**
     * Properties.of() starts from defaults and copies no vanilla block. A hardness of -1 makes the
     * block unbreakable by mining, as with bedrock. replaceable lets an ordinary block placement
     * overwrite it. noCollission with noOcclusion means it neither stops movement nor hides the
     * faces of neighbouring blocks.
     */
    public static final DeferredHolder<Block, TrackSelectionBlock> TRACK_SELECTION =
            BLOCKS.register("track_selection", () -> new TrackSelectionBlock(BlockBehaviour.Properties.of()
                    .noCollission().noOcclusion().replaceable().strength(-1.0F)));
    /**
     * noOcclusion keeps the tie from culling the faces of adjacent blocks, even though its other
     * properties come from oak planks.
     */
    public static final DeferredHolder<Block, TrackTieBlock> TRACK_TIE =
            BLOCKS.register("track_tie", () -> new TrackTieBlock(BlockBehaviour.Properties
                    .ofFullCopy(Blocks.OAK_PLANKS).noOcclusion().strength(0.5F)));

    /**
     * Each block entity type lists the only blocks allowed to carry it. build(null) attaches no
     * data-fixer type. STATION_RAIL.get() runs only when this supplier runs, which happens after
     * the block registry is filled.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StationRailBlockEntity>>
            STATION_RAIL_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register("station_rail",
            () -> BlockEntityType.Builder.of(StationRailBlockEntity::new, STATION_RAIL.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FreightStorageBlockEntity>>
            FREIGHT_STORAGE_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register("freight_storage",
            () -> BlockEntityType.Builder.of(FreightStorageBlockEntity::new, FREIGHT_STORAGE.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SupplySensorBlockEntity>>
            SUPPLY_SENSOR_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register("supply_sensor",
            () -> BlockEntityType.Builder.of(SupplySensorBlockEntity::new, SUPPLY_SENSOR.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CartEmptySensorBlockEntity>>
            CART_EMPTY_SENSOR_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register("cart_empty_sensor",
            () -> BlockEntityType.Builder.of(CartEmptySensorBlockEntity::new, CART_EMPTY_SENSOR.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SupplyHopperBlockEntity>>
            SUPPLY_HOPPER_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register("supply_hopper",
            () -> BlockEntityType.Builder.of(SupplyHopperBlockEntity::new, SUPPLY_HOPPER.get()).build(null));
    /**
     * A single traffic-control block entity type is valid on both the junction rail and the
     * crossing rail, so a TrafficControlBlockEntity may be found at either block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TrafficControlBlockEntity>>
            TRAFFIC_CONTROL_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register("traffic_control",
            () -> BlockEntityType.Builder.of(TrafficControlBlockEntity::new,
                    JUNCTION_RAIL.get(), CROSSING_RAIL.get()).build(null));

    /**
     * Items with durability must stack to 1. The wrench takes 384 points of damage and the track
     * wand 512 before they break.
     */
    public static final DeferredItem<Item> WRENCH = ITEMS.register("wrench", () -> new Item(
            new Item.Properties().durability(384).stacksTo(1)));
    public static final DeferredItem<Item> TRACK_WAND = ITEMS.register("track_wand", () -> new TrackWandItem(
            new Item.Properties().durability(512).stacksTo(1).rarity(Rarity.UNCOMMON)));
    /**
     * Each block item calls get() on its block inside the supplier. This works because NeoForge
     * fires block registration before item registration.
     */
    public static final DeferredItem<BlockItem> TRACK_TIE_ITEM =
            ITEMS.register("track_tie", () -> new BlockItem(TRACK_TIE.get(), new Item.Properties()));
    public static final DeferredItem<BlockItem> STATION_RAIL_ITEM =
            ITEMS.register("station_rail", () -> new BlockItem(STATION_RAIL.get(), new Item.Properties()));
    public static final DeferredItem<BlockItem> JUNCTION_RAIL_ITEM =
            ITEMS.register("junction_rail", () -> new BlockItem(JUNCTION_RAIL.get(), new Item.Properties()));
    public static final DeferredItem<BlockItem> CROSSING_RAIL_ITEM =
            ITEMS.register("crossing_rail", () -> new BlockItem(CROSSING_RAIL.get(), new Item.Properties()));
    public static final DeferredItem<BlockItem> FREIGHT_STORAGE_ITEM =
            ITEMS.register("freight_storage", () -> new BlockItem(FREIGHT_STORAGE.get(), new Item.Properties()));
    public static final DeferredItem<BlockItem> SUPPLY_SENSOR_ITEM =
            ITEMS.register("supply_sensor", () -> new BlockItem(SUPPLY_SENSOR.get(), new Item.Properties()));
    public static final DeferredItem<BlockItem> CART_EMPTY_SENSOR_ITEM =
            ITEMS.register("cart_empty_sensor", () -> new BlockItem(CART_EMPTY_SENSOR.get(), new Item.Properties()));
    public static final DeferredItem<BlockItem> SUPPLY_HOPPER_ITEM =
            ITEMS.register("supply_hopper", () -> new BlockItem(SUPPLY_HOPPER.get(), new Item.Properties()));
    /**
     * A plain item with no behaviour of its own, limited to one per stack.
     */
    public static final DeferredItem<Item> DRILL_5X5_UPGRADE = ITEMS.register("drill_5x5_upgrade",
            () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

    /**
     * Cart items receive a lambda for their entity type rather than the type itself, so the holder
     * is resolved only when that lambda is called and not while the item is built.
     */
    public static final DeferredItem<CustomCartItem> ENGINE_CART_ITEM =
            ITEMS.register("engine_cart", () -> new CustomCartItem(() -> ENGINE_CART.get(),
                    new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<CustomCartItem> MUSIC_CART_ITEM =
            ITEMS.register("music_cart", () -> new CustomCartItem(() -> MUSIC_CART.get(),
                    new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<CustomCartItem> TRACK_LAYER_CART_ITEM =
            ITEMS.register("track_layer_cart", () -> new CustomCartItem(() -> TRACK_LAYER_CART.get(),
                    new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    public static final DeferredItem<CustomCartItem> CHUNK_LOADER_CART_ITEM =
            ITEMS.register("chunk_loader_cart", () -> new CustomCartItem(() -> CHUNK_LOADER_CART.get(),
                    new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    public static final DeferredItem<CustomCartItem> SUPPLY_CART_ITEM =
            ITEMS.register("supply_cart", () -> new CustomCartItem(() -> SUPPLY_CART.get(),
                    new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

    /**
     * IMenuTypeExtension.create takes a factory that also receives the extra data buffer sent when
     * a menu is opened. Each menu constructor here must therefore accept the window id, the player
     * inventory and that buffer.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<EngineCartMenu>> ENGINE_MENU =
            MENUS.register("engine_cart", () -> IMenuTypeExtension.create(EngineCartMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<TrackLayerCartMenu>> TRACK_LAYER_MENU =
            MENUS.register("track_layer_cart", () -> IMenuTypeExtension.create(TrackLayerCartMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<ChunkLoaderCartMenu>> CHUNK_LOADER_MENU =
            MENUS.register("chunk_loader_cart", () -> IMenuTypeExtension.create(ChunkLoaderCartMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<FreightStorageMenu>> FREIGHT_STORAGE_MENU =
            MENUS.register("freight_storage", () -> IMenuTypeExtension.create(FreightStorageMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<StationRailMenu>> STATION_RAIL_MENU =
            MENUS.register("station_rail", () -> IMenuTypeExtension.create(StationRailMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<SupplyHopperMenu>> SUPPLY_HOPPER_MENU =
            MENUS.register("supply_hopper", () -> IMenuTypeExtension.create(SupplyHopperMenu::new));

    /**
     * The title is a translation key that the language files resolve. The icon is a supplier, so
     * ENGINE_CART_ITEM is read only when the tab is first drawn, after items exist.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TRAINS_TAB = TABS.register("ranges_trains",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.rangestrains"))
                    .icon(() -> ENGINE_CART_ITEM.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // The tab lists items in the order they are accepted here, so reordering
                        // these calls reorders the tab.
                        output.accept(WRENCH.get());
                        output.accept(TRACK_WAND.get());
                        output.accept(STATION_RAIL_ITEM.get());
                        output.accept(JUNCTION_RAIL_ITEM.get());
                        output.accept(CROSSING_RAIL_ITEM.get());
                        output.accept(FREIGHT_STORAGE_ITEM.get());
                        output.accept(SUPPLY_SENSOR_ITEM.get());
                        output.accept(CART_EMPTY_SENSOR_ITEM.get());
                        output.accept(SUPPLY_HOPPER_ITEM.get());
                        output.accept(DRILL_5X5_UPGRADE.get());
                        output.accept(ENGINE_CART_ITEM.get());
                        output.accept(TRACK_LAYER_CART_ITEM.get());
                        output.accept(MUSIC_CART_ITEM.get());
                        output.accept(CHUNK_LOADER_CART_ITEM.get());
                        output.accept(SUPPLY_CART_ITEM.get());
                    })
                    .build());

    /**
     * NeoForge calls this constructor once when loading the mod and passes in the mod's own event
     * bus and container.
     */
    public RangesTrains(IEventBus modBus, ModContainer container) {
        // Attaching each register to the mod bus is what makes its queued suppliers run. A
        // register left out here would leave its holders unbound, and calling get() on them would
        // throw.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
        MENUS.register(modBus);
        TABS.register(modBus);
        CONDITION_CODECS.register(modBus);

        // TrainNetwork.register is added as a mod-bus listener; its event type is taken from that
        // method's parameter type.
        modBus.addListener(TrainNetwork::register);
        // These handlers go on the game bus, not the mod bus. Registering an instance subscribes
        // its non-static @SubscribeEvent methods, and each handler is created once here and shared
        // for the whole session.
        NeoForge.EVENT_BUS.register(new CouplingHandler());
        NeoForge.EVENT_BUS.register(new FlatTrackCartHandler());
        NeoForge.EVENT_BUS.register(new TrackCartPlacementHandler());
        NeoForge.EVENT_BUS.register(new TrackSelectionInstaller());
        NeoForge.EVENT_BUS.register(new TrackSyncHandler());
        NeoForge.EVENT_BUS.register(new TrackWandServerEvents());
        // FMLEnvironment.dist is the physical side. This branch runs on a client, including
        // singleplayer with its integrated server, and is skipped on a dedicated server, where
        // client-only classes must not be loaded.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            TrackWandClientBootstrap.install();
        }
        // Config.SPEC is registered as a common config, which the loader reads on both client and
        // server.
        container.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        LOGGER.info("Range's Trains initialized");
    }
}
