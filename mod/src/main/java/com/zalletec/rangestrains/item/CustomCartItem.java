/*
 * Makes an item that spawns a minecart entity of a supplied type, either on a vanilla rail block
 * through useOn or at a given point of a flat-track segment through placeOnCurve. Both paths
 * create the entity from the supplier on the server and position it. Engine carts then get an
 * initial cardinal heading, and track-layer carts get an owner and a track height, before the cart
 * is added to the level. placeOnCurve leaves the stack alone for its caller to consume, while
 * useOn shrinks it by one on both sides once a rail was clicked.
 */
package com.zalletec.rangestrains.item;

import com.zalletec.rangestrains.entity.EngineCartEntity;
import com.zalletec.rangestrains.entity.TrackLayerCartEntity;
import com.zalletec.rangestrains.track.FlatTrackCartHandler;
import com.zalletec.rangestrains.track.FlatTrackSegment;
import com.zalletec.rangestrains.track.TrackCartGeometry;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

public class CustomCartItem extends Item {

    /**
     * Resolved with get() at every placement, so the entity type is looked up at use time rather
     * than at construction.
     */
    private final Supplier<? extends EntityType<? extends AbstractMinecart>> type;

    public CustomCartItem(Supplier<? extends EntityType<? extends AbstractMinecart>> type,
                          Properties properties) {
        super(properties);
        this.type = type;
    }

    /** Spawns the cart on a flat-track curve. Server-side only. */
    public boolean placeOnCurve(ServerLevel level,
                                net.minecraft.world.entity.player.Player player,
                                ItemStack stack,
                                Vec3 origin,
                                Vec3 tangent,
                                float yaw,
                                FlatTrackSegment segment) {
        // A null from create ends placement with false, nothing spawned and the segment untouched.
        AbstractMinecart cart = type.get().create(level);
        if (cart == null) {
            return false;
        }

        cart.setPos(origin.x, origin.y, origin.z);
        cart.setYRot(yaw);
        cart.yRotO = yaw;
        // With gravity off the cart stays at the computed track origin instead of being pulled
        // down.
        cart.setNoGravity(true);

        if (cart instanceof EngineCartEntity engine) {
            Direction facing = player.getDirection();
            // Snap the track tangent to a cardinal direction; if the player is facing the wrong way
            // relative to the track tangent, flip it 180°.
            Direction heading = Math.abs(tangent.x) > Math.abs(tangent.z)
                    ? (tangent.x >= 0 ? Direction.EAST : Direction.WEST)
                    : (tangent.z >= 0 ? Direction.SOUTH : Direction.NORTH);
            // Example: tangent (0.6, 0, -0.8) gives NORTH because |z| > |x| and z < 0; a player
            // facing SOUTH has step z = +1, so the dot is -0.8 and the heading flips to SOUTH.
            double dotForward = facing.getStepX() * tangent.x + facing.getStepZ() * tangent.z;
            if (dotForward < 0) {
                heading = heading.getOpposite();
            }
            engine.initializeHeading(heading);
        }
        if (cart instanceof TrackLayerCartEntity trackLayer) {
            trackLayer.setClaimOwner(player);
            // Only the track Y changes, taken as the floored origin height; the other settings are
            // read back and passed unchanged.
            trackLayer.setTrackSettings(
                    net.minecraft.core.BlockPos.containing(origin).getY(),
                    trackLayer.getForwardPerDrop(),
                    trackLayer.getTorchSpacing(),
                    trackLayer.getBridgeWidth());
        }

        // If the level rejects the entity, the segment is not marked and the caller sees false.
        if (!level.addFreshEntity(cart)) {
            return false;
        }
        // Marking happens only after a successful add, so the handler never tracks a cart missing
        // from the level.
        FlatTrackCartHandler.markPlaced(cart, segment);
        return true;
    }

    /**
     * Right-clicking anywhere on a rail block places this cart on the rail tile.
     * For engine carts the initial heading is the player's horizontal facing if it runs along the rail.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);

        // Non-rail blocks fail without consuming the item.
        if (!BaseRailBlock.isRail(state)) {
            return InteractionResult.FAIL;
        }

        ItemStack stack = context.getItemInHand();

        if (level instanceof ServerLevel serverLevel) {
            // Queried with no cart only to decide the vertical offset; ascending rails lift the
            // cart by half a block.
            RailShape shape = ((BaseRailBlock) state.getBlock()).getRailDirection(state, level, pos, null);
            double yOffset = shape.isAscending() ? 0.5D : 0.0D;

            AbstractMinecart cart = type.get().create(serverLevel);
            if (cart != null) {
                // Centres the cart in the rail block on X and Z, with its height from the shared
                // cart-origin constant plus the slope offset.
                cart.setPos(pos.getX() + 0.5D, pos.getY() + TrackCartGeometry.VANILLA_CART_ORIGIN_IN_BLOCK + yOffset, pos.getZ() + 0.5D);

                if (cart instanceof EngineCartEntity engine) {
                    // Keep the player's facing when it runs along the rail, otherwise default to south/east.
                    Direction facing = context.getHorizontalDirection();
                    Direction initialHeading = facing;
                    
                    BaseRailBlock railBlock = (BaseRailBlock) state.getBlock();
                    // Queried again with the created cart passed in; the heading choice below uses
                    // this result rather than the one above.
                    RailShape actualShape = railBlock.getRailDirection(state, level, pos, cart);
                    if (actualShape == RailShape.NORTH_SOUTH || actualShape == RailShape.ASCENDING_NORTH || actualShape == RailShape.ASCENDING_SOUTH) {
                        // Example: on a north-south rail a player facing NORTH keeps NORTH, one
                        // facing WEST gets SOUTH; curved shapes match neither branch and keep the
                        // raw facing.
                        initialHeading = facing.getAxis() == Direction.Axis.Z ? facing : Direction.SOUTH;
                    } else if (actualShape == RailShape.EAST_WEST || actualShape == RailShape.ASCENDING_EAST || actualShape == RailShape.ASCENDING_WEST) {
                        initialHeading = facing.getAxis() == Direction.Axis.X ? facing : Direction.EAST;
                    }
                    engine.initializeHeading(initialHeading);
                }
                if (cart instanceof TrackLayerCartEntity trackLayer) {
                    trackLayer.setClaimOwner(context.getPlayer());
                    // Uses the clicked rail's block Y as the track height.
                    trackLayer.setTrackSettings(pos.getY(), trackLayer.getForwardPerDrop(), trackLayer.getTorchSpacing(), trackLayer.getBridgeWidth());
                }
                serverLevel.addFreshEntity(cart);
                // The place event is reported at the clicked rail position with the player and
                // rail state as context.
                serverLevel.gameEvent(GameEvent.ENTITY_PLACE, pos,
                        GameEvent.Context.of(context.getPlayer(), state));
            }
        }

        // Runs on client and server alike whenever a rail was clicked.
        stack.shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
