// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState (not the game's code): the fluid in a block space; EMPTY unless a block says otherwise.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState("empty", false);

    private final String name;
    private final boolean source;

    /** A fluid by name (for example "water"), source or flowing. */
    public FluidState(String name, boolean source) {
        this.name = name;
        this.source = source;
    }

    public boolean isEmpty() { return this == EMPTY; }

    public boolean isSource() { return source; }

    public String name() { return name; }

    @Override public String toString() { return "Fluid{" + name + (source ? ",source" : "") + "}"; }
}
