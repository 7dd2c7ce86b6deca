// Stand-in for Minecraft's net.minecraft.tags.TagKey (not the game's code): the id of a tag in one registry; membership is answered by the holder (e.g. BlockState.is).
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> other) { return registry == other; }

    @Override public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
