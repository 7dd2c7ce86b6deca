// Stand-in for Minecraft's net.minecraft.core.HolderLookup (not the game's code): access to registries during save/load; here the built-in registries.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    interface Provider {
        /** The one provider the stand-in has: it looks registries up in BuiltInRegistries. */
        Provider BUILT_IN = new Provider() {};

        @SuppressWarnings("unchecked")
        default <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
            return Optional.ofNullable((Registry<T>) BuiltInRegistries.byKey(key));
        }
    }
}
