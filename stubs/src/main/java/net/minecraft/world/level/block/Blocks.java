// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (not the game's code): only the vanilla blocks the mod names, registered under their minecraft: ids.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().noCollission().replaceable().air()));
    public static final Block RAIL = register("rail", new RailBlock(Properties.of().noCollission().strength(0.7F)));
    /** Stand-in simplification: the special rails are plain rails (no power, any shape). */
    public static final Block POWERED_RAIL = register("powered_rail", new RailBlock(Properties.of().noCollission().strength(0.7F)));
    public static final Block DETECTOR_RAIL = register("detector_rail", new RailBlock(Properties.of().noCollission().strength(0.7F)));
    public static final Block ACTIVATOR_RAIL = register("activator_rail", new RailBlock(Properties.of().noCollission().strength(0.7F)));
    public static final Block TORCH = register("torch", new BaseTorchBlock(Properties.of().noCollission().instabreak().lightLevel(s -> 14)));
    public static final Block SOUL_TORCH = register("soul_torch", new BaseTorchBlock(Properties.of().noCollission().instabreak().lightLevel(s -> 10)));
    /** Powers every neighbour except the block it stands on. */
    public static final Block REDSTONE_TORCH = register("redstone_torch", new BaseTorchBlock(Properties.of().noCollission().instabreak().lightLevel(s -> 7)) {
        @Override
        protected boolean isSignalSource(BlockState state) { return true; }

        @Override
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            // The torch has no lit state and always gives this signal, whereas vanilla's redstone
            // torch turns off when the block it stands on is powered.
            return direction == Direction.UP ? 0 : 15;
        }
    });
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().strength(2.5F).noOcclusion()));
    /** Powers all six neighbours. */
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(Properties.of().strength(5.0F, 6.0F)) {
        @Override
        protected boolean isSignalSource(BlockState state) { return true; }

        @Override
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 15; }
    });
    public static final Block COAL_BLOCK = register("coal_block", new Block(Properties.of().strength(5.0F, 6.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().strength(2.0F, 3.0F)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(Properties.of().strength(5.0F, 6.0F)));
    /**
     * A plain block here, with no facing or powered state, so unlike vanilla it never detects
     * changes or sends pulses.
     */
    public static final Block OBSERVER = register("observer", new Block(Properties.of().strength(3.0F)));
    /**
     * No block entity, so unlike vanilla this barrel holds no items and opens nothing.
     */
    public static final Block BARREL = register("barrel", new Block(Properties.of().strength(2.5F)));
    public static final Block HOPPER = register("hopper", new HopperBlock(Properties.of().strength(3.0F, 4.8F).noOcclusion()));
    public static final Block FURNACE = register("furnace", new FurnaceBlock(Properties.of().strength(3.5F)));
    public static final Block BLAST_FURNACE = register("blast_furnace", new FurnaceBlock(Properties.of().strength(3.5F)));
    public static final Block LODESTONE = register("lodestone", new Block(Properties.of().strength(3.5F)));
    /** Terrain for a run: plain stone and cobblestone. */
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().strength(2.0F, 6.0F)));
    /** Still water: no collision, replaceable, holding a water source (it does not flow in the stand-in). */
    public static final Block WATER = register("water", new Block(Properties.of().noCollission().replaceable().strength(100.0F)) {
        // The block has no level property, so every water block is a source; vanilla water carries
        // levels 0 to 15.
        private final FluidState water = new FluidState("water", true);

        @Override
        protected FluidState getFluidState(BlockState state) { return water; }
    });
    public static final Block JUKEBOX = register("jukebox", new Block(Properties.of().strength(2.0F, 6.0F)));

    private Blocks() {}

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
