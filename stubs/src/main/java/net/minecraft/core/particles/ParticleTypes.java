// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes (not the game's code): the particle types the mod sends.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType("minecraft:happy_villager");

    private ParticleTypes() {}
}
