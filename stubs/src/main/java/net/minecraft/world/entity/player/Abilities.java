// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities (not the game's code): a player's ability flags.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    /** Creative: blocks and items are not used up. */
    public boolean instabuild;
    public boolean mayBuild = true;
}
