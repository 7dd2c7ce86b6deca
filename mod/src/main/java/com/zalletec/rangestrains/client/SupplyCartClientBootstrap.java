/*
 * Binds SupplyCartScreen to the supply cart menu type on the client only, and registers nothing
 * when that menu type is null.
 */
package com.zalletec.rangestrains.client;

import com.zalletec.rangestrains.menu.SupplyCartUiBootstrap;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "rangestrains", value = Dist.CLIENT)
public final class SupplyCartClientBootstrap {
    private SupplyCartClientBootstrap() {}

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        if (SupplyCartUiBootstrap.MENU_TYPE != null) {
            event.register(SupplyCartUiBootstrap.MENU_TYPE, SupplyCartScreen::new);
        }
    }
}
