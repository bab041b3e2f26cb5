// Stand-in for Touhou Little Maid's ITool: an AI tool the maid's model may call (schema, codec, handler).
package com.github.tartaricacid.touhoulittlemaid.ai.agent.tool;

import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.LLMCallback;
import com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter.ObjectParameter;
import com.github.tartaricacid.touhoulittlemaid.ai.service.function.schema.parameter.Parameter;
import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.LLMClient;
import com.github.tartaricacid.touhoulittlemaid.ai.service.llm.openai.request.ChatCompletion;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.serialization.Codec;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;

public interface ITool<T> {
    String id();

    String summary(EntityMaid maid);

    Codec<T> codec();

    Parameter parameters(ObjectParameter root, EntityMaid maid);

    default boolean trigger(EntityMaid maid, ChatCompletion completion) {
        return true;
    }

    LLMCallback onCall(String callId, T result, LLMCallback callback);

    default CompletableFuture<LLMCallback> onCallAsync(String callId, T result, LLMCallback callback,
                                                       LLMClient client) {
        return CompletableFuture.completedFuture(onCall(callId, result, callback));
    }

    default Component invocationSummaryComponent(T result) {
        return Component.literal(id());
    }
}
