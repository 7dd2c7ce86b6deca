// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelLayers (not the game's code): the model layer names the mod uses.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation MINECART = new ModelLayerLocation(ResourceLocation.withDefaultNamespace("minecart"), "main");
}
