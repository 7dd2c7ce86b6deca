/*
 * Looks up the chunk loader cart recipe by id on the server's recipe manager and checks that its
 * result id resolves to the cart item. It then sets the craftable config to false and restarts, to
 * show that the recipe is no longer loaded, and finally restores the config and restarts again to
 * show that the recipe returns.
 */
package com.zalletec.rangestrains.cargo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalletec.rangestrains.Config;
import com.zalletec.rangestrains.RangesTrains;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.StandInGame;
import org.junit.jupiter.api.Test;

/** Job C3: the chunk loader cart recipe loads only while chunkLoader.craftable is true. */
class ChunkLoaderRecipeTest {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(RangesTrains.MODID, "chunk_loader_cart");

    @Test
    void recipeFollowsCraftableConfig() {
        StandInGame game = StandInGame.start();
        Optional<Map<String, Object>> recipe = game.server.getRecipeManager().byKey(ID);
        assertTrue(recipe.isPresent());
        // The recipe comes back as a raw map, so the result item is read as the "id" string inside
        // its "result" entry.
        Object result = ((Map<?, ?>) recipe.get().get("result")).get("id");
        assertEquals(RangesTrains.CHUNK_LOADER_CART_ITEM.get(), BuiltInRegistries.ITEM.get(ResourceLocation.parse((String) result)));
        try {
            Config.CHUNK_LOADER_CART_CRAFTABLE.set(false);
            // The config is only read when recipes load, so each check comes after a restart.
            game.restart();
            assertTrue(game.server.getRecipeManager().byKey(ID).isEmpty());
        } finally {
            // Restored in finally so a failed check cannot leave the recipe switched off for other
            // tests.
            Config.CHUNK_LOADER_CART_CRAFTABLE.set(true);
        }
        game.restart();
        assertTrue(game.server.getRecipeManager().byKey(ID).isPresent());
    }
}
