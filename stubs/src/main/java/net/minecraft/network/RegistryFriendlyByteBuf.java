// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf: a FriendlyByteBuf made with the
// registry view, which the stand-in codecs do not need (payload codecs and menu extra data take this type).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registries) {
        super(source);
    }
}
