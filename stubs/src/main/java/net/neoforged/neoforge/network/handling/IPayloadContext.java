// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext (not the loader's code): what a payload handler gets besides the payload.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The player on the receiving side: the sending client's server player, or the local client player. */
    Player player();

    /** Runs the work on the receiving side's main thread; in the stand-in everything runs on one thread, so it runs at once. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
