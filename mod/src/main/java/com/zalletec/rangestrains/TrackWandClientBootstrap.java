package com.zalletec.rangestrains;

import net.neoforged.neoforge.common.NeoForge;

/**
 * Registers the track wand client input listener on the game event bus, at most once.
 */
public final class TrackWandClientBootstrap {
    /**
     * Set only after register returns, so a failed install can be retried.
     */
    private static boolean installed;

    private TrackWandClientBootstrap() {
    }

    public static synchronized void install() {
        if (installed) {
            return;
        }
        NeoForge.EVENT_BUS.register(new TrackWandClientInput());
        installed = true;
        RangesTrains.LOGGER.info("[TrackWand 1.2.0] Client input listener installed from MAIN mod entrypoint");
    }
}
