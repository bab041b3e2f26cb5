// Stand-in for Touhou Little Maid's mod class: loads @LittleMaidExtension classes as TLM does;
// before that it registers TLM's own maid menu type and its task-config packet.
package com.github.tartaricacid.touhoulittlemaid;

import com.github.tartaricacid.touhoulittlemaid.ai.agent.tool.ToolRegister;
import com.github.tartaricacid.touhoulittlemaid.api.ILittleMaid;
import com.github.tartaricacid.touhoulittlemaid.api.LittleMaidExtension;
import com.github.tartaricacid.touhoulittlemaid.entity.data.TaskDataRegister;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.github.tartaricacid.touhoulittlemaid.inventory.container.MaidMainContainer;
import com.github.tartaricacid.touhoulittlemaid.network.message.OpenTaskConfigPackage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class TouhouLittleMaid {
    private TouhouLittleMaid() {
    }

    /**
     * Instantiates each annotated ILittleMaid through its public no-argument constructor, then lets every
     * extension register its task data, its tasks and its AI tools, in that order.
     */
    public static void loadExtensions(List<Class<?>> annotatedClasses) {
        Registry.register(BuiltInRegistries.MENU, ResourceLocation.fromNamespaceAndPath("touhou_little_maid",
                "maid_main_container"), MaidMainContainer.TYPE);
        new PayloadRegistrar().playToServer(OpenTaskConfigPackage.TYPE, OpenTaskConfigPackage.STREAM_CODEC,
                OpenTaskConfigPackage::handle);
        List<ILittleMaid> loaded = new ArrayList<>();
        for (Class<?> type : annotatedClasses) {
            if (!type.isAnnotationPresent(LittleMaidExtension.class) || !ILittleMaid.class.isAssignableFrom(type)) {
                continue;
            }
            try {
                loaded.add((ILittleMaid) type.getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create maid extension " + type.getName(), e);
            }
        }
        TaskDataRegister taskData = new TaskDataRegister();
        loaded.forEach(extension -> extension.registerTaskData(taskData));
        TaskManager tasks = new TaskManager();
        loaded.forEach(extension -> extension.addMaidTask(tasks));
        ToolRegister tools = new ToolRegister();
        loaded.forEach(extension -> extension.registerAITool(tools));
    }
}
