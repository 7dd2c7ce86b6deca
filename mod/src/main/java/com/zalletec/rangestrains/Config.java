/*
 * Declares the mod's NeoForge config spec for trains, the Track Layer, the Chunk Loader Cart and
 * the Music Cart radio, all built once in the static initializer. Other code reads values through
 * the static handles' get(). Two helpers clamp or convert raw values before use.
 */
package com.zalletec.rangestrains;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class Config {

    /**
     * Serves as the maxTrainCars default, as its upper bound in the spec, and as the clamp ceiling
     * in maxTrainCars().
     */
    public static final int HARD_MAX_TRAIN_CARS = 32;
    /**
     * A configured value equal to this is never returned by maxTrainCars().
     */
    private static final int LEGACY_DEFAULT_TRAIN_CARS = 10;

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.IntValue MAX_TRAIN_CARS;
    public static final ModConfigSpec.DoubleValue ENGINE_SPEED;
    public static final ModConfigSpec.DoubleValue COUPLING_DISTANCE;
    public static final ModConfigSpec.DoubleValue TRACK_LAYER_DRILL_DELAY_SECONDS;
    public static final ModConfigSpec.DoubleValue RADIO_HEARING_RANGE;
    public static final ModConfigSpec.BooleanValue CHUNK_LOADER_CART_CRAFTABLE;
    public static final ModConfigSpec.BooleanValue CHUNK_LOADER_CART_ENABLED;
    public static final ModConfigSpec.IntValue CHUNK_LOADER_RADIUS;

    static {
        // Each push opens a named section and the matching pop closes it. Without the pop, later
        // keys would nest inside the previous section.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.push("train");
        MAX_TRAIN_CARS = builder
                .comment("Maximum carts in one coupled train, including the engine cart.")
                .defineInRange("maxTrainCars", HARD_MAX_TRAIN_CARS, 2, HARD_MAX_TRAIN_CARS);
        ENGINE_SPEED = builder
                .comment("Target engine speed in blocks per tick. Vanilla rail speed is normally capped around 0.4.")
                .defineInRange("engineSpeed", 0.4D, 0.1D, 0.6D);
        COUPLING_DISTANCE = builder
                .comment("Preferred spacing between coupled minecarts.")
                .defineInRange("couplingDistance", 1.35D, 0.9D, 2.5D);
        builder.pop();

        builder.push("trackLayer");
        TRACK_LAYER_DRILL_DELAY_SECONDS = builder
                .comment(
                        "Server-controlled delay in seconds between Track Layer drilling steps.",
                        "Players cannot override this from the cart UI. 0 disables the delay; 0.25 = 5 ticks, 0.5 = 10 ticks, 1 = 20 ticks."
                )
                .defineInRange("drillDelaySeconds", 0.25D, 0.0D, 10.0D);
        builder.pop();

        builder.push("chunkLoader");
        CHUNK_LOADER_CART_CRAFTABLE = builder
                .comment("Whether the Chunk Loader Cart recipe is loaded. Requires a datapack/recipe reload after changing while a world is running.")
                .define("craftable", true);
        CHUNK_LOADER_CART_ENABLED = builder
                .comment("Master switch for Chunk Loader Cart chunk loading. The cart item can still exist when this is false.")
                .define("enabled", true);
        CHUNK_LOADER_RADIUS = builder
                .comment("Chunk radius forced around an enabled Chunk Loader Cart. 0 = its current chunk only, 1 = 3x3 chunks.")
                .defineInRange("radius", 1, 0, 2);
        builder.pop();

        builder.push("radio");
        RADIO_HEARING_RANGE = builder
                .comment("Maximum distance in blocks at which a Music Cart can be heard.")
                .defineInRange("hearingRange", 48.0D, 8.0D, 128.0D);
        builder.pop();

        // Must come after every define so that all of them are part of the built spec.
        SPEC = builder.build();
    }

    public static int maxTrainCars() {
        // The value is clamped to 2..32 before the legacy check, so a configured 10 returns 32
        // while 5 returns 5.
        int configured = Math.max(2, Math.min(HARD_MAX_TRAIN_CARS, MAX_TRAIN_CARS.get()));
        // The old default value is treated as unset and mapped to the hard maximum.
        return configured == LEGACY_DEFAULT_TRAIN_CARS ? HARD_MAX_TRAIN_CARS : configured;
    }

    public static int trackLayerDrillDelayTicks() {
        // Converts seconds to ticks at 20 per second, rounded and clamped to 0..200. For example,
        // 0.25 gives 5 and 0.26 gives 5 (5.2 rounded), while the 10.0 maximum gives 200.
        return Math.max(0, Math.min(200, (int) Math.round(TRACK_LAYER_DRILL_DELAY_SECONDS.get() * 20.0D)));
    }

    /**
     * The class holds only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private Config() {
    }
}
