// Stand-in for NeoForge's net.neoforged.neoforge.registries.NeoForgeRegistries (not the loader's code): NeoForge's own registries, findable through BuiltInRegistries.byKey.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.conditions.ICondition;

/**
 * Holds only the condition-codec registry; NeoForge's class also declares others, such as
 * FLUID_TYPES and ATTACHMENT_TYPES.
 */
public final class NeoForgeRegistries {
    public static final Registry<MapCodec<? extends ICondition>> CONDITION_SERIALIZERS =
            BuiltInRegistries.add(new Registry<>(Keys.CONDITION_CODECS));

    private NeoForgeRegistries() {}

    public static final class Keys {
        public static final ResourceKey<Registry<MapCodec<? extends ICondition>>> CONDITION_CODECS =
                ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", "condition_codecs"));

        private Keys() {}
    }
}
