// Stand-in for Minecraft's net.minecraft.world.level.block.FallingBlock (not the game's code): marks blocks that fall (sand, gravel); the stand-in does not make them fall.
package net.minecraft.world.level.block;

public class FallingBlock extends Block {
    public FallingBlock(Properties properties) {
        super(properties);
    }
}
