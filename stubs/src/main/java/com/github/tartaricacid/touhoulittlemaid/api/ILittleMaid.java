// Stand-in for Touhou Little Maid's ILittleMaid: extension hooks, each a no-op unless overridden.
package com.github.tartaricacid.touhoulittlemaid.api;

import com.github.tartaricacid.touhoulittlemaid.ai.agent.tool.ToolRegister;
import com.github.tartaricacid.touhoulittlemaid.entity.data.TaskDataRegister;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;

public interface ILittleMaid {
    default void registerTaskData(TaskDataRegister register) {
    }

    default void addMaidTask(TaskManager manager) {
    }

    default void registerAITool(ToolRegister register) {
    }
}
