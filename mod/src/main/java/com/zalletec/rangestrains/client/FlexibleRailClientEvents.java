/*
 * Registers FlexibleRailRenderer as the renderer for the flexible rail block entity type on the
 * client side only. NeoForge finds the static handler through the class annotation and calls it
 * during renderer registration, and the private constructor keeps this holder class from being
 * instantiated.
 */
package com.zalletec.rangestrains.client;

import com.zalletec.rangestrains.RangesTrains;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "rangestrains", value = Dist.CLIENT)
public final class FlexibleRailClientEvents {
    private FlexibleRailClientEvents() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(RangesTrains.FLEXIBLE_RAIL_BLOCK_ENTITY.get(), FlexibleRailRenderer::new);
    }
}
