// Stand-in for Touhou Little Maid's TaskManager: keeps maid tasks by uid, with a built-in idle task.
package com.github.tartaricacid.touhoulittlemaid.entity.task;

import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.item.ItemStack;

public final class TaskManager {
    private static final IMaidTask IDLE = new IMaidTask() {
        private final ResourceLocation uid = ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "idle");

        @Override
        public ResourceLocation getUid() {
            return uid;
        }

        @Override
        public ItemStack getIcon() {
            return ItemStack.EMPTY;
        }

        @Override
        public SoundEvent getAmbientSound(EntityMaid maid) {
            return null;
        }

        @Override
        public List<Pair<Integer, BehaviorControl<? super EntityMaid>>> createBrainTasks(EntityMaid maid) {
            return List.of();
        }
    };
    private static final Map<ResourceLocation, IMaidTask> TASKS = new LinkedHashMap<>();

    static {
        // Only the idle task is built in here, unlike Touhou Little Maid, whose own TaskManager
        // also registers its built-in work modes, such as attack and farming.
        TASKS.put(IDLE.getUid(), IDLE);
    }

    public void add(IMaidTask task) {
        synchronized (TASKS) {
            TASKS.put(task.getUid(), task);
        }
    }

    public static List<IMaidTask> getTaskIndex() {
        synchronized (TASKS) {
            return new ArrayList<>(TASKS.values());
        }
    }

    public static Optional<IMaidTask> findTask(ResourceLocation uid) {
        synchronized (TASKS) {
            return Optional.ofNullable(TASKS.get(uid));
        }
    }

    public static IMaidTask getIdleTask() {
        return IDLE;
    }
}
