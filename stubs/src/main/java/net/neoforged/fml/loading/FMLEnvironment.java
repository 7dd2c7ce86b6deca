// Stand-in for FML's net.neoforged.fml.loading.FMLEnvironment (not the loader's code): the physical side, set by StandInLauncher.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The running physical side; StandInLauncher sets it before the mod is constructed. */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {}
}
