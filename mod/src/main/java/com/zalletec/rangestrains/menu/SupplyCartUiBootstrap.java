/*
 * Registers the supply cart menu type under the id rangestrains:supply_cart_role when the registry
 * event fires. The created type is stored in a public static field so other code can open menus
 * with it.
 */
package com.zalletec.rangestrains.menu;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "rangestrains")
public final class SupplyCartUiBootstrap {

    /**
     * Stays null until the registry event runs the supplier below, so reading it earlier gives
     * null.
     */
    public static MenuType<SupplyCartMenu> MENU_TYPE;

    private SupplyCartUiBootstrap() {}

    @SubscribeEvent
    public static void registerMenu(RegisterEvent event) {
        event.register(Registries.MENU, ResourceLocation.fromNamespaceAndPath("rangestrains", "supply_cart_role"), () -> {
            MENU_TYPE = IMenuTypeExtension.create(SupplyCartMenu::new);
            return MENU_TYPE;
        });
    }
}
