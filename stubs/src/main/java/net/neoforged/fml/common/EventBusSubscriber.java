// Stand-in for FML's net.neoforged.fml.common.EventBusSubscriber (not the loader's code): StandInLauncher subscribes the static @SubscribeEvent methods of such classes.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    /** The physical sides on which the class is subscribed. */
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    String modid() default "";

    /** MOD puts every method on the mod bus; GAME puts mod-bus events (IModBusEvent) on the mod bus, the rest on NeoForge.EVENT_BUS. */
    Bus bus() default Bus.GAME;

    enum Bus { GAME, MOD }
}
