// Stand-in for Touhou Little Maid's LLMCallback: the chat turn a tool answers into; keeps tool results readable.
package com.github.tartaricacid.touhoulittlemaid.ai.manager.entity;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.ArrayList;
import java.util.List;

public class LLMCallback {
    public record ToolResult(String callId, String content) {
    }

    private final EntityMaid maid;
    private final List<ToolResult> toolResults = new ArrayList<>();

    public LLMCallback(EntityMaid maid) {
        this.maid = maid;
    }

    public EntityMaid getMaid() {
        return maid;
    }

    public LLMCallback addToolResult(String content, String callId) {
        synchronized (toolResults) {
            toolResults.add(new ToolResult(callId, content));
        }
        return this;
    }

    public List<ToolResult> getToolResults() {
        synchronized (toolResults) {
            return List.copyOf(toolResults);
        }
    }
}
