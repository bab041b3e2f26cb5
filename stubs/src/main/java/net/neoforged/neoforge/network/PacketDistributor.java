// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: a loopback connection in one JVM.
// Each payload is encoded with its registered StreamCodec into a RegistryFriendlyByteBuf over a netty buffer,
// decoded again and handed to the other side's handler. Payloads nobody registered (the host's own) are kept
// in the receiving server player's list.
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Only the integrated singleplayer server of Minecraft.getInstance() is reachable, while
        // NeoForge sends through the client's connection to any server.
        Player clientPlayer = Minecraft.getInstance().player;
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        if (clientPlayer == null || server == null) {
            throw new IllegalStateException("No connection to a server");
        }
        ServerPlayer serverPlayer = server.getPlayerList().getPlayer(clientPlayer.getUUID());
        if (serverPlayer == null) {
            throw new IllegalStateException("The client player is not on the server");
        }
        deliver(payload, true, serverPlayer, serverPlayer);
        for (CustomPacketPayload extra : payloads) {
            deliver(extra, true, serverPlayer, serverPlayer);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Every call goes to the local client player, whichever player is passed, and that player
        // is used only to keep payloads that nobody registered for the client.
        deliver(payload, false, Minecraft.getInstance().player, player);
        for (CustomPacketPayload extra : payloads) {
            deliver(extra, false, Minecraft.getInstance().player, player);
        }
    }

    private static void deliver(CustomPacketPayload payload, boolean toServer, Player receiver, ServerPlayer serverSide) {
        NetworkRegistry.Entry<?> entry = NetworkRegistry.find(payload, toServer);
        if (entry == null) {
            serverSide.getUnhandledPayloads().add(payload);
            return;
        }
        handle(entry, payload, receiver);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(NetworkRegistry.Entry<T> entry,
            CustomPacketPayload payload, Player receiver) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), receiver.level().registryAccess());
        try {
            entry.codec().encode(buffer, (T) payload);
            T decoded = entry.codec().decode(buffer);
            if (buffer.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left "
                        + buffer.readableBytes() + " bytes unread");
            }
            // The handler runs right here on the sending thread before the send returns, while
            // NeoForge queues the packet and handles it later on the receiving side.
            entry.handler().handle(decoded, new LoopbackContext(receiver));
        } finally {
            buffer.release();
        }
    }

    private record LoopbackContext(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
