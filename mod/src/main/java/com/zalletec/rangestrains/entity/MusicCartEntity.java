/*
 * Defines a minecart whose radio settings (URL, playing flag and volume percent) are kept in
 * synched entity data, so server and clients read the same values, and are written to and read
 * back from the save tag. Both setters normalize their input before storing, and loading goes
 * through those setters, so saved values pass the same checks. Right-clicking is consumed unless
 * the player holds the wrench. The cart refuses passengers and drops its own item.
 */
package com.zalletec.rangestrains.entity;

import com.zalletec.rangestrains.RangesTrains;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A minecart that carries an internet-radio URL. It shows a jukebox as its display block and takes no passengers. */
public class MusicCartEntity extends Minecart {
    /**
     * Each accessor is registered against this class and must get a default in defineSynchedData
     * before any get or set.
     */
    private static final EntityDataAccessor<String> RADIO_URL = SynchedEntityData.defineId(MusicCartEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> PLAYING = SynchedEntityData.defineId(MusicCartEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> VOLUME_PERCENT = SynchedEntityData.defineId(MusicCartEntity.class, EntityDataSerializers.INT);

    public MusicCartEntity(EntityType<? extends MusicCartEntity> type, Level level) { super(type, level); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults are an empty URL, not playing and full volume.
        builder.define(RADIO_URL, "");
        builder.define(PLAYING, false);
        builder.define(VOLUME_PERCENT, 100);
    }

    public String getRadioUrl() { return entityData.get(RADIO_URL); }
    public boolean isRadioPlaying() { return entityData.get(PLAYING); }
    public int getRadioVolumePercent() { return entityData.get(VOLUME_PERCENT); }
    /**
     * A null URL is stored as an empty string, and playing is forced false when the URL is null or
     * blank; for example, setRadio("  ", true) stores "  " with playing false.
     */
    public void setRadio(String url, boolean playing) { entityData.set(RADIO_URL, url == null ? "" : url); entityData.set(PLAYING, playing && url != null && !url.isBlank()); }
    /**
     * Clamps to 0..100, so 150 is stored as 100 and -5 as 0.
     */
    public void setRadioVolumePercent(int volumePercent) { entityData.set(VOLUME_PERCENT, Math.max(0, Math.min(100, volumePercent))); }

    @Override public InteractionResult interact(Player player, InteractionHand hand) {
        // PASS with the wrench leaves the click unconsumed here, so handling elsewhere can act on
        // it.
        if (player.getItemInHand(hand).is(RangesTrains.WRENCH.get())) return InteractionResult.PASS;
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server; no cart state
        // changes.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override protected Item getDropItem() { return RangesTrains.MUSIC_CART_ITEM.get(); }
    @Override public BlockState getDefaultDisplayBlockState() { return Blocks.JUKEBOX.defaultBlockState(); }
    @Override public int getDefaultDisplayOffset() { return 8; }
    @Override protected boolean canAddPassenger(Entity passenger) { return false; }
    @Override protected boolean couldAcceptPassenger() { return false; }
    @Override public AbstractMinecart.Type getMinecartType() { return AbstractMinecart.Type.RIDEABLE; }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putString("RadioUrl", getRadioUrl()); tag.putBoolean("RadioPlaying", isRadioPlaying()); tag.putInt("RadioVolumePercent", getRadioVolumePercent()); }
    /**
     * A missing volume key falls back to 100 rather than getInt's 0. setRadio re-applies the blank
     * check, so a saved playing flag with an empty URL loads as not playing.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); setRadio(tag.getString("RadioUrl"), tag.getBoolean("RadioPlaying")); setRadioVolumePercent(tag.contains("RadioVolumePercent") ? tag.getInt("RadioVolumePercent") : 100); }
}
