// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf: a FriendlyByteBuf that in the game
// also carries the registry view (payload codecs and menu extra data take this type).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
