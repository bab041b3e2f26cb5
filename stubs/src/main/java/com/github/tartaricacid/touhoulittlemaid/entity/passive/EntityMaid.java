// Stand-in for Touhou Little Maid's EntityMaid: a maid mob with owner, sitting/begging poses, home mode (the
// restriction area is Mob's), current task, inventory, chat bubbles, AI chat, and per-maid task data (saved and synced
// through each TaskDataKey). Its tick posts MaidTickEvent on the game bus.
package com.github.tartaricacid.touhoulittlemaid.entity.passive;

import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.MaidAIChatManager;
import com.github.tartaricacid.touhoulittlemaid.api.entity.data.TaskDataKey;
import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.ChatBubbleManager;
import com.github.tartaricacid.touhoulittlemaid.entity.data.TaskDataRegister;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.github.tartaricacid.touhoulittlemaid.inventory.container.MaidMainContainer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * This stub's maid extends Mob and keeps its owner UUID in its own field, which it also writes to
 * and reads from save data; Touhou Little Maid's real maid is a TamableAnimal, which gets its
 * owner handling from that vanilla base class.
 */
public class EntityMaid extends Mob {
    private static final int MAID_INVENTORY_SLOTS = 6;

    @Nullable
    private UUID ownerUUID;
    private boolean sitting;
    private boolean begging;
    private boolean homeMode;
    private IMaidTask task = TaskManager.getIdleTask();
    private final ItemStackHandler maidInv = new ItemStackHandler(MAID_INVENTORY_SLOTS);
    private final ChatBubbleManager chatBubbleManager = new ChatBubbleManager();
    private final MaidAIChatManager aiChatManager = new MaidAIChatManager(this);
    private final Map<ResourceLocation, Object> taskData = new HashMap<>();
    private final Map<ResourceLocation, CompoundTag> syncedTaskData = new HashMap<>();

    public EntityMaid(Level level) {
        super(level);
    }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new MaidTickEvent(this));
        chatBubbleManager.tick();
        super.tick();
    }

    @Nullable
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(@Nullable UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    public boolean isOwnedBy(LivingEntity entity) {
        return entity != null && ownerUUID != null && ownerUUID.equals(entity.getUUID());
    }

    /** What a player's interaction with the maid does: opens her own GUI for her owner; others get nothing. */
    public void openMaidGui(ServerPlayer player) {
        if (isOwnedBy(player) && isAlive()) {
            player.openMenu(MaidMainContainer.provider(this), buffer -> buffer.writeInt(getId()));
        }
    }

    @Nullable
    public LivingEntity getOwner() {
        if (ownerUUID == null || !(level() instanceof ServerLevel serverLevel)) {
            return null;
        }
        return serverLevel.getServer().getPlayerList().getPlayer(ownerUUID);
    }

    public boolean isMaidInSittingPose() {
        return sitting;
    }

    public void setInSittingPose(boolean sitting) {
        this.sitting = sitting;
    }

    public void setBegging(boolean begging) {
        this.begging = begging;
    }

    public boolean isHomeModeEnable() {
        return homeMode;
    }

    public void setHomeModeEnable(boolean homeMode) {
        this.homeMode = homeMode;
    }

    /** The brain may walk the maid only while she neither sits nor rides. */
    public boolean canBrainMoving() {
        return !sitting && !isPassenger();
    }

    public IMaidTask getTask() {
        return task;
    }

    public void setTask(IMaidTask task) {
        this.task = task;
    }

    public ItemStackHandler getMaidInv() {
        return maidInv;
    }

    public ChatBubbleManager getChatBubbleManager() {
        return chatBubbleManager;
    }

    public MaidAIChatManager getAiChatManager() {
        return aiChatManager;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getData(TaskDataKey<T> key) {
        return (T) taskData.get(key.getKey());
    }

    /** Stores the value and keeps the tag its sync form would send to clients (see getSyncTag). */
    public <T> void setAndSyncData(TaskDataKey<T> key, T value) {
        taskData.put(key.getKey(), value);
        syncedTaskData.put(key.getKey(), key.writeSyncData(value));
    }

    /** The last sync tag written for a key, or null. */
    @Nullable
    public CompoundTag getSyncTag(TaskDataKey<?> key) {
        CompoundTag tag = syncedTaskData.get(key.getKey());
        return tag == null ? null : tag.copy();
    }

    public void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) {
            tag.putUUID("Owner", ownerUUID);
        }
        tag.putBoolean("Sitting", sitting);
        tag.putBoolean("Begging", begging);
        tag.putBoolean("HomeMode", homeMode);
        tag.putFloat("RestrictRadius", getRestrictRadius());
        tag.putInt("RestrictX", getRestrictCenter().getX());
        tag.putInt("RestrictY", getRestrictCenter().getY());
        tag.putInt("RestrictZ", getRestrictCenter().getZ());
        tag.putString("Task", task.getUid().toString());
        CompoundTag data = new CompoundTag();
        for (TaskDataKey<?> key : TaskDataRegister.getKeys().values()) {
            if (taskData.containsKey(key.getKey())) {
                data.put(key.getKey().toString(), writeSave(key));
            }
        }
        tag.put("TaskData", data);
    }

    public void readAdditionalSaveData(CompoundTag tag) {
        ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        sitting = tag.getBoolean("Sitting");
        begging = tag.getBoolean("Begging");
        homeMode = tag.getBoolean("HomeMode");
        if (tag.contains("RestrictRadius")) {
            restrictTo(new BlockPos(tag.getInt("RestrictX"), tag.getInt("RestrictY"), tag.getInt("RestrictZ")),
                    Math.round(tag.getFloat("RestrictRadius")));
        }
        ResourceLocation taskId = ResourceLocation.tryParse(tag.getString("Task"));
        task = taskId == null ? TaskManager.getIdleTask()
                : TaskManager.findTask(taskId).orElse(TaskManager.getIdleTask());
        CompoundTag data = tag.getCompound("TaskData");
        for (TaskDataKey<?> key : TaskDataRegister.getKeys().values()) {
            String name = key.getKey().toString();
            if (data.contains(name)) {
                readSave(key, data.getCompound(name));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T> CompoundTag writeSave(TaskDataKey<T> key) {
        return key.writeSaveData((T) taskData.get(key.getKey()));
    }

    private <T> void readSave(TaskDataKey<T> key, CompoundTag tag) {
        setAndSyncData(key, key.readSaveData(tag));
    }
}
