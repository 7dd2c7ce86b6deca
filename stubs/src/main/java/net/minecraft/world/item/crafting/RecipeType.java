// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeType (not the game's code): a named recipe kind;
// only the ones the mod names (for fuel burn times).
package net.minecraft.world.item.crafting;

public interface RecipeType<T> {
    RecipeType<?> SMELTING = simple("smelting");

    static <T> RecipeType<T> simple(String name) {
        return new RecipeType<>() {
            @Override
            public String toString() { return name; }
        };
    }
}
