// Stand-in for Touhou Little Maid's ToolRegister: keeps the AI tools by id (readable), and the host side of a
// tool call: offer the tools whose trigger passes, decode a call's JSON arguments through
// the tool's codec and run it as the maid's chat would.
package com.github.tartaricacid.touhoulittlemaid.ai.agent.tool;

import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.LLMCallback;
import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.LLMClient;
import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.openai.request.ChatCompletion;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public final class ToolRegister {
    private static final Map<String, ITool<?>> TOOLS = new LinkedHashMap<>();
    private static final LLMClient CLIENT = new LLMClient() {
    };

    public void register(ITool<?> tool) {
        synchronized (TOOLS) {
            TOOLS.put(tool.id(), tool);
        }
    }

    public static Map<String, ITool<?>> getTools() {
        synchronized (TOOLS) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(TOOLS));
        }
    }

    /** Ids of the tools the maid's model would be offered now (their trigger passes). */
    public static List<String> offeredTools(EntityMaid maid) {
        ChatCompletion completion = new ChatCompletion();
        List<String> offered = new ArrayList<>();
        for (ITool<?> tool : getTools().values()) {
            if (tool.trigger(maid, completion)) {
                offered.add(tool.id());
            }
        }
        return offered;
    }

    /**
     * Runs one tool call as the maid's chat would: the JSON arguments are decoded through the tool's codec;
     * arguments that do not decode give the model an error result instead of reaching the tool.
     */
    public static CompletableFuture<LLMCallback> call(String toolId, EntityMaid maid, String callId,
                                                      JsonObject arguments) {
        return call(require(toolId), new LLMCallback(maid), callId, arguments);
    }

    private static <T> CompletableFuture<LLMCallback> call(ITool<T> tool, LLMCallback callback, String callId,
                                                           JsonObject arguments) {
        DataResult<T> decoded = tool.codec().parse(JsonOps.INSTANCE, arguments);
        if (decoded.result().isEmpty()) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "invalid arguments for " + tool.id());
            return CompletableFuture.completedFuture(callback.addToolResult(error.toString(), callId));
        }
        return tool.onCallAsync(callId, decoded.result().get(), callback, CLIENT);
    }

    private static ITool<?> require(String toolId) {
        ITool<?> tool = getTools().get(toolId);
        if (tool == null) {
            throw new IllegalArgumentException("No AI tool registered with id " + toolId);
        }
        return tool;
    }
}
