// Stand-in for Touhou Little Maid's packet from the task list to the server asking for a task's config screen:
// the server opens task.getTaskConfigGuiProvider(maid) for the maid's owner, with the maid's entity id as the
// menu's extra data.
package com.github.tartaricacid.touhoulittlemaid.network.message;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OpenTaskConfigPackage(int maidEntityId, ResourceLocation taskUid) implements CustomPacketPayload {
    public static final Type<OpenTaskConfigPackage> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "open_task_config"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenTaskConfigPackage> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public OpenTaskConfigPackage decode(RegistryFriendlyByteBuf buffer) {
                    return new OpenTaskConfigPackage(buffer.readVarInt(), buffer.readResourceLocation());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, OpenTaskConfigPackage value) {
                    buffer.writeVarInt(value.maidEntityId);
                    buffer.writeResourceLocation(value.taskUid);
                }
            };

    public static void handle(OpenTaskConfigPackage message, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                    || !(player.level().getEntity(message.maidEntityId) instanceof EntityMaid maid)
                    || !maid.isOwnedBy(player) || !maid.isAlive()) {
                return;
            }
            TaskManager.findTask(message.taskUid).ifPresent(task -> {
                MenuProvider provider = task.getTaskConfigGuiProvider(maid);
                if (provider != null) {
                    player.openMenu(provider, buffer -> buffer.writeInt(maid.getId()));
                }
            });
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
