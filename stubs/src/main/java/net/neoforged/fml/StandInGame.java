// Stand-in host (not the game's or loader's code): a single-player session as the game starts it: the integrated server with
// its levels and one logged-in player, the local client linked to it, game ticks, the player's right-clicks on both sides, and save/load.
package net.neoforged.fml;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerListener;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class StandInGame {
    /** How far (blocks) the client sees the server's entities. */
    public static final double VIEW_RANGE = 128.0;
    public final StandInLauncher.Loaded loaded;
    public final GameProfile profile;
    public MinecraftServer server;
    public ServerPlayer player;
    public final Minecraft mc = Minecraft.getInstance();

    private StandInGame(StandInLauncher.Loaded loaded, GameProfile profile) { this.loaded = loaded; this.profile = profile; }

    /** Loads the mod on the client side (integrated server + local client), makes a fresh world and logs the player in at 0.5, 64, 0.5. */
    public static StandInGame start() {
        StandInGame game = new StandInGame(StandInLauncher.start(Dist.CLIENT), new GameProfile(UUID.randomUUID(), "Dev"));
        game.server = new MinecraftServer();
        game.login(game.server.overworld(), new Vec3(0.5, 64, 0.5), null);
        return game;
    }

    /** The player's server level, the nether, the local player and its level. */
    public ServerLevel level() { return player.serverLevel(); }
    public ServerLevel nether() { return server.getLevel(Level.NETHER); }
    public LocalPlayer clientPlayer() { return mc.player; }
    public ClientLevel clientLevel() { return mc.level; }
    /** The client's copy of a server entity (same id), or null when the client does not see it. */
    public Entity clientCopy(Entity serverEntity) { return mc.level.getEntity(serverEntity.getId()); }

    private void login(ServerLevel level, Vec3 pos, ServerPlayer previous) {
        player = new ServerPlayer(server, level, profile);
        player.setPos(pos);
        if (previous != null) for (int i = 0; i < previous.getInventory().getContainerSize(); i++)
            player.getInventory().setItem(i, previous.getInventory().getItem(i).copy());
        level.addFreshEntity(player);
        server.getPlayerList().add(player);
        mc.setScreen(null);
        mc.gameMode = new MultiPlayerGameMode(player);
        joinClient(level);
        PacketDistributor.connect(player, mc.player);
        ServerPlayer.clientMenuHook = this::openClientMenu;
        ServerPlayer.clientMessageHook = (p, text, actionBar) -> { if (p == player && mc.player != null) mc.player.displayClientMessage(text, actionBar); };
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        syncClient();
    }

    /** The client enters the server player's dimension: a new ClientLevel with the local player under the server player's id. */
    private void joinClient(ServerLevel level) {
        mc.level = new ClientLevel(level.dimension());
        if (mc.player == null || mc.player.getGameProfile() != profile) mc.player = new LocalPlayer(mc.level, profile);
        mc.player.setId(player.getId());
        mc.player.setPos(player.position());
        mc.level.addFreshEntity(mc.player);
    }

    /** clientMenuHook: the client menu from the menu type's factory and the extra data, kept in step by the server menu's broadcasts; its screen opens. */
    private void openClientMenu(ServerPlayer who, AbstractContainerMenu serverMenu, net.minecraft.network.chat.Component title,
                                net.minecraft.network.RegistryFriendlyByteBuf extraData) {
        if (who != player || mc.player == null) return;
        AbstractContainerMenu clientMenu = serverMenu.getType().create(serverMenu.containerId, mc.player.getInventory(), extraData);
        serverMenu.addSlotListener(new ContainerListener() {
            @Override public void slotChanged(AbstractContainerMenu menu, int slot, ItemStack stack) { clientMenu.setItem(slot, 0, stack); }
            @Override public void dataChanged(AbstractContainerMenu menu, int index, int value) { clientMenu.setData(index, value); }
        });
        if (MenuScreens.open(serverMenu.getType(), clientMenu, title) == null) mc.player.containerMenu = clientMenu;
    }

    /** One game tick: the server (every level: entities, block entities, tick events; the player's open menu broadcasts), then the client. */
    public void tick() { server.tickServer(); syncClient(); mc.tick(); }

    public void tick(int n) { for (int i = 0; i < n; i++) tick(); }

    /** Draws one frame (RenderLevelStageEvent and the screen), recorded by the stand-in renderer. */
    public Object render(float partialTick) { return mc.gameRenderer.render(partialTick); }

    /** What the server sends the client each tick: block changes, nearby entities, the inventory, game time, a closed menu. */
    public void syncClient() {
        ClientLevel client = mc.level;
        ServerLevel level = level();
        Map<BlockPos, BlockState> serverBlocks = level.storedBlocks();
        for (BlockPos pos : List.copyOf(client.storedBlocks().keySet())) if (!serverBlocks.containsKey(pos)) client.setBlock(pos, level.getBlockState(pos), 0);
        serverBlocks.forEach((pos, state) -> { if (client.getBlockState(pos) != state) client.setBlock(pos, state, 0); });
        client.setGameTime(level.getGameTime());
        client.syncFrom(level, player, mc.player, VIEW_RANGE);
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!ItemStack.matches(stack, mc.player.getInventory().getItem(i))) mc.player.getInventory().setItem(i, stack.copy());
        }
        mc.player.getInventory().selected = player.getInventory().selected;
        mc.player.setShiftKeyDown(player.isShiftKeyDown());
        AbstractContainerMenu open = mc.player.containerMenu;
        if (open != null && (player.containerMenu == null || player.containerMenu.containerId != open.containerId)) mc.player.clientSideCloseContainer();
    }

    /** Puts the stack in the main hand (server; the client copy follows). */
    public void give(ItemStack stack) { give(InteractionHand.MAIN_HAND, stack); }

    public void give(InteractionHand hand, ItemStack stack) { player.setItemInHand(hand, stack); syncClient(); }

    public void setSneaking(boolean sneaking) { player.setShiftKeyDown(sneaking); mc.player.setShiftKeyDown(sneaking); }

    // ---- the player's right-clicks: the client acts, then the server acts on what the client sent ----

    /** Right-click on a block face, hand by hand as the game tries them (main, then off hand unless the client used the click); answers the server's result. */
    public InteractionResult useItemOn(BlockPos pos, Direction face) {
        InteractionResult r = useItemOn(pos, face, InteractionHand.MAIN_HAND);
        return clientDone ? r : useItemOn(pos, face, InteractionHand.OFF_HAND);
    }

    /** Whether the client's last click was used up (or failed), so the game tries no other hand. */
    private boolean clientDone;

    public InteractionResult useItemOn(BlockPos pos, Direction face, InteractionHand hand) {
        // The hit lies on that face of the block's outline as the client sees it (a full cube when it has none), as the pick finds it.
        var shape = mc.level.getBlockState(pos).getShape(mc.level, pos);
        net.minecraft.world.phys.AABB box = shape.isEmpty() ? new net.minecraft.world.phys.AABB(0, 0, 0, 1, 1, 1) : shape.bounds();
        Vec3 at = box.getCenter().add(pos.getX() + face.getStepX() * box.getXsize() / 2, pos.getY() + face.getStepY() * box.getYsize() / 2,
                pos.getZ() + face.getStepZ() * box.getZsize() / 2);
        BlockHitResult hit = new BlockHitResult(at, face, pos, false);
        ItemStack held = mc.player.getItemInHand(hand);
        InteractionResult client = useItemOn(mc.player, mc.level, hand, hit);
        InteractionResult result = useItemOn(player, level(), hand, hit);
        clientDone = client.consumesAction() || client == InteractionResult.FAIL;
        // A click on a block that did nothing goes on to use the held item in the air.
        return clientDone || held.isEmpty() ? result : useItem(hand);
    }

    /** One side's block click: RightClickBlock, then (unless sneaking with an item) the block with the item, the block without one (main hand), then the item's useOn. */
    private static InteractionResult useItemOn(Player p, Level level, InteractionHand hand, BlockHitResult hit) {
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, hand, hit.getBlockPos(), hit));
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = p.getItemInHand(hand);
        BlockState state = level.getBlockState(hit.getBlockPos());
        boolean bypass = p.isShiftKeyDown() && !(p.getMainHandItem().isEmpty() && p.getOffhandItem().isEmpty());
        if (!bypass) {
            ItemInteractionResult withItem = state.useItemOn(stack, level, p, hand, hit);
            if (withItem.consumesAction()) return withItem.result();
            if (withItem == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult without = state.useWithoutItem(level, p, hit);
                if (without.consumesAction()) return without;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult r = stack.getItem().useOn(new UseOnContext(level, p, hand, stack, hit));
        if (p.hasInfiniteMaterials()) stack.setCount(count);
        return r;
    }

    /** Right-click on an entity, main hand then off hand unless the main hand's click was used. */
    public InteractionResult interactEntity(Entity target) {
        InteractionResult r = interactEntity(target, InteractionHand.MAIN_HAND);
        return clientDone ? r : interactEntity(target, InteractionHand.OFF_HAND);
    }

    /** EntityInteract on the client (for the client copy, when the client sees it), then on the server; unless cancelled, entity.interact. */
    public InteractionResult interactEntity(Entity target, InteractionHand hand) {
        Entity copy = clientCopy(target);
        InteractionResult client = copy == null ? InteractionResult.PASS : interact(mc.player, copy, hand);
        clientDone = client.consumesAction();
        return interact(player, target, hand);
    }

    private static InteractionResult interact(Player p, Entity target, InteractionHand hand) {
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, hand, target));
        if (event.isCanceled()) return event.getCancellationResult();
        if (p.isSpectator()) return InteractionResult.PASS;
        ItemStack stack = p.getItemInHand(hand);
        int count = stack.getCount();
        InteractionResult r = target.interact(p, hand);
        if (r.consumesAction() && p.hasInfiniteMaterials() && !stack.isEmpty()) stack.setCount(count);
        return r;
    }

    /** Right-click in the air: RightClickItem, then Item.use, on the client and then the server; the hand gets the returned stack. */
    public InteractionResult useItem(InteractionHand hand) {
        clientDone = use(mc.player, hand).consumesAction();
        return use(player, hand);
    }

    private static InteractionResult use(Player p, InteractionHand hand) {
        if (p.getItemInHand(hand).isEmpty()) return InteractionResult.PASS;
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = p.getItemInHand(hand);
        InteractionResultHolder<ItemStack> r = stack.getItem().use(p.level(), p, hand);
        if (r.getObject() != stack) p.setItemInHand(hand, r.getObject());
        return r.getResult();
    }

    /** Moves the player to another level (same position unless given), the client follows; posts PlayerChangedDimensionEvent. */
    public void changeDimension(ServerLevel to) { changeDimension(to, player.position()); }

    public void changeDimension(ServerLevel to, Vec3 pos) {
        ServerLevel from = moveTo(to, pos);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, from.dimension(), to.dimension()));
    }

    /** Respawns the player in a level (after dying, or leaving the End), the client follows; as in the game this posts PlayerRespawnEvent, not a dimension change. */
    public void respawn(ServerLevel to) {
        moveTo(to, player.position());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
    }

    /** Moves the player and its client to a level; answers the level it left. */
    private ServerLevel moveTo(ServerLevel to, Vec3 pos) {
        ServerLevel from = level();
        player.setRemoved(Entity.RemovalReason.CHANGED_DIMENSION);
        from.getAllEntities(); // the old level lets the player go
        player.unsetRemoved();
        player.setPos(pos);
        to.addFreshEntity(player);
        mc.setScreen(null);
        joinClient(to);
        syncClient();
        return from;
    }

    /** Every level as a chunk store would keep it: blocks, block entities, entities (not players), saved data and game time. */
    public CompoundTag save() {
        CompoundTag all = new CompoundTag();
        for (ServerLevel level : server.getAllLevels()) all.put(level.dimension().location().toString(), StandInSave.saveLevel(level));
        return all;
    }

    /** Saves, then starts a fresh server from the save (as after a restart) and logs the player in again where it stood, with its inventory. */
    public void restart() {
        CompoundTag saved = save();
        ServerPlayer previous = player;
        server.getPlayerList().remove(previous);
        server = new MinecraftServer();
        for (ServerLevel level : server.getAllLevels()) StandInSave.loadLevel(level, saved.getCompound(level.dimension().location().toString()));
        mc.player = null;
        login(server.getLevel(previous.level().dimension()), previous.position(), previous);
    }
}
