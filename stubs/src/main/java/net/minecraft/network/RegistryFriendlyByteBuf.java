// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf (not the game's code): the byte buffer that play payloads are written to.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf() {}

    public RegistryFriendlyByteBuf(byte[] bytes) { super(bytes); }

    public RegistryFriendlyByteBuf(FriendlyByteBuf source) { super(source); }
}
