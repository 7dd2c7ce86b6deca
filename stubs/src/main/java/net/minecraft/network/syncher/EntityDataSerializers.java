// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializers (not the game's code): the serializers for the synced value types in use.
package net.minecraft.network.syncher;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Five serializers with no registered network ids, unlike Minecraft's class, which registers each
 * serializer so it can be looked up by id.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.forValueType(
            StreamCodec.<RegistryFriendlyByteBuf, Byte>of((buf, v) -> buf.writeByte(v), RegistryFriendlyByteBuf::readByte));
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.forValueType(
            StreamCodec.<RegistryFriendlyByteBuf, Integer>of((buf, v) -> buf.writeVarInt(v), RegistryFriendlyByteBuf::readVarInt));
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.forValueType(
            StreamCodec.<RegistryFriendlyByteBuf, Float>of((buf, v) -> buf.writeFloat(v), RegistryFriendlyByteBuf::readFloat));
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.forValueType(
            StreamCodec.<RegistryFriendlyByteBuf, String>of((buf, v) -> buf.writeUtf(v), buf -> buf.readUtf()));
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.forValueType(
            StreamCodec.<RegistryFriendlyByteBuf, Boolean>of((buf, v) -> buf.writeBoolean(v), RegistryFriendlyByteBuf::readBoolean));

    private EntityDataSerializers() {}
}
