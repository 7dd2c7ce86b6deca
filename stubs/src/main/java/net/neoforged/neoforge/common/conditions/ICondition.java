// Stand-in for NeoForge's net.neoforged.neoforge.common.conditions.ICondition (not the loader's code): a data-load condition with its codec.
package net.neoforged.neoforge.common.conditions;

import com.mojang.serialization.MapCodec;

public interface ICondition {
    boolean test(IContext context);

    MapCodec<? extends ICondition> codec();

    /** What a condition may consult while data loads; the mod's condition needs nothing from it. */
    interface IContext {
        IContext EMPTY = new IContext() {};
    }
}
