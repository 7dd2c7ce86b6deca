// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions (not the game's code): what a level is asked to show as particles.
package net.minecraft.core.particles;

public interface ParticleOptions {
    /** The particle type's id, e.g. "minecraft:happy_villager". */
    String name();
}
