/*
 * Plugs the mod into TouhouLittleMaid through its extension annotation. The maid mod calls back
 * into this class, and each callback hands one shared singleton to the register it is given: the
 * reference key for maid task data, the housekeeper task, and the AI tools, which
 * AfnMaidTools.registerAll adds in bulk.
 */
package com.daltedex.maid.extension;

import com.daltedex.maid.agent.AfnMaidTools;
import com.daltedex.maid.data.MaidAfnReferenceKey;
import com.daltedex.maid.task.AfnHousekeeperTask;
import com.github.tartaricacid.touhoulittlemaid.ai.agent.tool.ToolRegister;
import com.github.tartaricacid.touhoulittlemaid.api.ILittleMaid;
import com.github.tartaricacid.touhoulittlemaid.api.LittleMaidExtension;
import com.github.tartaricacid.touhoulittlemaid.entity.data.TaskDataRegister;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;

/**
 * 女仆扩展入口：向 TouhouLittleMaid 注册任务数据、管家任务和 AI 工具。
 */
@LittleMaidExtension
@SuppressWarnings("unused")
public final class AfnMaidExtension implements ILittleMaid {
    public AfnMaidExtension() {
    }

    @Override
    public void registerTaskData(TaskDataRegister register) {
        register.register(MaidAfnReferenceKey.INSTANCE);
    }

    @Override
    public void addMaidTask(TaskManager manager) {
        manager.add(AfnHousekeeperTask.INSTANCE);
    }

    @Override
    public void registerAITool(ToolRegister register) {
        AfnMaidTools.registerAll(register);
    }
}
