// Stand-in for Touhou Little Maid's main maid screen (the GUI a player opens on their maid): its task list shows
// each task's name and, for a task that has a config screen, a config button that asks the server (TLM's
// OpenTaskConfigPackage) to open it. TLM's client binds it to the main container's menu type.
package com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid;

import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.github.tartaricacid.touhoulittlemaid.inventory.container.MaidMainContainer;
import com.github.tartaricacid.touhoulittlemaid.network.message.OpenTaskConfigPackage;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class MaidMainContainerGui extends AbstractMaidContainerGui<MaidMainContainer> {
    private static final int TASK_ROW = 22;
    private final Map<ResourceLocation, Button> taskConfigButtons = new LinkedHashMap<>();

    public MaidMainContainerGui(MaidMainContainer menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /** TLM's client screen registration for its maid menus. */
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(MaidMainContainer.TYPE, MaidMainContainerGui::new);
    }

    @Override
    protected void initAdditionWidgets() {
        taskConfigButtons.clear();
        if (maid == null) {
            return;
        }
        List<IMaidTask> tasks = TaskManager.getTaskIndex();
        for (int i = 0; i < tasks.size(); i++) {
            IMaidTask task = tasks.get(i);
            if (task.getTaskConfigGuiProvider(maid) == null) {
                continue;
            }
            ResourceLocation uid = task.getUid();
            Button config = Button.builder(Component.literal("..."), ignored -> PacketDistributor.sendToServer(
                    new OpenTaskConfigPackage(maid.getId(), uid)))
                    .bounds(leftPos + 140, topPos + 34 + i * TASK_ROW, 20, 20).build();
            taskConfigButtons.put(uid, addRenderableWidget(config));
        }
    }

    @Override
    protected void renderAddition(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        List<IMaidTask> tasks = TaskManager.getTaskIndex();
        for (int i = 0; i < tasks.size(); i++) {
            graphics.drawString(font, tasks.get(i).getName(), leftPos + 10, topPos + 40 + i * TASK_ROW, 0x404040,
                    false);
        }
    }

    /** The config buttons of the task list, by task uid. */
    public Map<ResourceLocation, Button> taskConfigButtons() {
        return Collections.unmodifiableMap(taskConfigButtons);
    }
}
