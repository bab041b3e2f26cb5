// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.NetworkRegistry: the registered payload
// types per direction (to server, to client), each with its codec and handler.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Entry<?>> TO_SERVER = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Entry<?>> TO_CLIENT = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toServer) {
        Map<ResourceLocation, Entry<?>> table = toServer ? TO_SERVER : TO_CLIENT;
        if (table.putIfAbsent(type.id(), new Entry<>(codec, handler)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " registered twice");
        }
    }

    /** The entry for this payload's type in one direction, or null when nobody registered it. */
    public static Entry<?> find(CustomPacketPayload payload, boolean toServer) {
        return (toServer ? TO_SERVER : TO_CLIENT).get(payload.type().id());
    }

    public record Entry<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
    }
}
