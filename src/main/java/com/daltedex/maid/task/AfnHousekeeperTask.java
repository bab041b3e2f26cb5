/*
 * Defines the housekeeper maid task as a single shared instance with a fixed id. It adds no brain
 * behaviours or ambient sound; it supplies an icon and opens the housekeeper config menu for the
 * given maid.
 */
package com.daltedex.maid.task;

import com.daltedex.maid.menu.AfnHousekeeperMenu;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.datafixers.util.Pair;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class AfnHousekeeperTask implements IMaidTask {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("touhou_little_maid_afn", "afn_steward");
    private static final ResourceLocation AFN_MAILBOX = ResourceLocation.fromNamespaceAndPath("create_afn", "mailbox");
    public static final AfnHousekeeperTask INSTANCE = new AfnHousekeeperTask();

    private AfnHousekeeperTask() {
    }

    @Override
    public ResourceLocation getUid() {
        return ID;
    }

    @Override
    public ItemStack getIcon() {
        // The mailbox item comes from another mod, so when the lookup gives null or air the
        // comparator is used as the icon instead.
        Item mailbox = BuiltInRegistries.ITEM.get(AFN_MAILBOX);
        return new ItemStack(mailbox == null || mailbox == Items.AIR ? Items.COMPARATOR : mailbox);
    }

    @Nullable
    @Override
    public SoundEvent getAmbientSound(EntityMaid maid) {
        // Returning null means the task plays no ambient sound of its own.
        return null;
    }

    @Override
    public List<Pair<Integer, BehaviorControl<? super EntityMaid>>> createBrainTasks(EntityMaid maid) {
        // This task registers no brain behaviors.
        return Collections.emptyList();
    }

    public String getMaidActionSummary() {
        // Not an interface override; returns a fixed English description of what the task does.
        return "Control signals and information through configured AFN channels.";
    }

    @Override
    public MenuProvider getTaskConfigGuiProvider(EntityMaid maid) {
        return AfnHousekeeperMenu.provider(maid);
    }
}
