// Stand-in for Minecraft's net.minecraft.world.item.MinecartItem (not the game's code): an item placing a vanilla
// cart of its type on the rail it is used on.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseRailBlock;

public class MinecartItem extends Item {
    private final AbstractMinecart.Type type;

    public MinecartItem(AbstractMinecart.Type type, Properties properties) {
        super(properties);
        this.type = type;
    }

    public AbstractMinecart.Type getType() { return type; }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!BaseRailBlock.isRail(level.getBlockState(pos))) return InteractionResult.FAIL;
        ItemStack stack = context.getItemInHand();
        if (level instanceof ServerLevel server) {
            // Unlike the game, the cart is not lifted half a block on an ascending rail, and no
            // entity-place game event is sent.
            AbstractMinecart cart = AbstractMinecart.createMinecart(server, pos.getX() + 0.5, pos.getY() + 0.0625, pos.getZ() + 0.5,
                    type, stack, context.getPlayer());
            server.addFreshEntity(cart);
        }
        if (context.getPlayer() == null || !context.getPlayer().hasInfiniteMaterials()) stack.shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
