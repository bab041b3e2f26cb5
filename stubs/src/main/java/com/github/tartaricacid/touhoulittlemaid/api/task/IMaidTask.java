// Stand-in for Touhou Little Maid's IMaidTask: a maid work mode with uid, icon, brain tasks and config screen.
package com.github.tartaricacid.touhoulittlemaid.api.task;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.datafixers.util.Pair;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.item.ItemStack;

public interface IMaidTask {
    ResourceLocation getUid();

    ItemStack getIcon();

    @Nullable
    SoundEvent getAmbientSound(EntityMaid maid);

    List<Pair<Integer, BehaviorControl<? super EntityMaid>>> createBrainTasks(EntityMaid maid);

    /** The task's display name, translated from "task.<namespace>.<path>". */
    default Component getName() {
        return Component.translatable("task." + getUid().getNamespace() + "." + getUid().getPath());
    }

    default boolean isEnable(EntityMaid maid) {
        return true;
    }

    @Nullable
    default MenuProvider getTaskConfigGuiProvider(EntityMaid maid) {
        return null;
    }
}
