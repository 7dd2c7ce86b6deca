// Stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType (not the game's code): a particle with no options, known by name.
package net.minecraft.core.particles;

public record SimpleParticleType(String name) implements ParticleOptions {}
