// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge (not the loader's code): the game event bus, a real bus from the served net.neoforged:bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    /** Mod-bus events (IModBusEvent) are refused here, as they are on the game's bus. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
            .classChecker(type -> {
                if (IModBusEvent.class.isAssignableFrom(type)) {
                    throw new IllegalArgumentException(type + " is a mod bus event and cannot be used on NeoForge.EVENT_BUS");
                }
            })
            .build();

    private NeoForge() {}
}
