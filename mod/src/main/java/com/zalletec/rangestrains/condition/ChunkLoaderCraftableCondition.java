/*
 * Recipe-loading condition that passes only while the chunk loader cart craftable config option is
 * enabled. A single stateless instance serialises through a unit codec, so the condition carries
 * no fields, and test reads the config value each time it is evaluated.
 */
package com.zalletec.rangestrains.condition;

import com.mojang.serialization.MapCodec;
import com.zalletec.rangestrains.Config;

import net.neoforged.neoforge.common.conditions.ICondition;

public final class ChunkLoaderCraftableCondition implements ICondition {
    public static final ChunkLoaderCraftableCondition INSTANCE = new ChunkLoaderCraftableCondition();
    public static final MapCodec<ChunkLoaderCraftableCondition> CODEC = MapCodec.unit(INSTANCE);

    private ChunkLoaderCraftableCondition() {}

    @Override
    public boolean test(IContext context) {
        return Config.CHUNK_LOADER_CART_CRAFTABLE.get();
    }

    @Override
    public MapCodec<? extends ICondition> codec() {
        return CODEC;
    }
}
