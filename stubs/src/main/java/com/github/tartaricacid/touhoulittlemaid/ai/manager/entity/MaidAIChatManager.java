// Stand-in for Touhou Little Maid's MaidAIChatManager: no model service here; keeps each prompt it is given
// (readable by tests), shows a waiting bubble for a while; the maid's chat and speech settings stay unset.
package com.github.tartaricacid.touhoulittlemaid.ai.manager.entity;

import com.github.tartaricacid.touhoulittlemaid.ai.service.tts.TTSSite;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.WaitingChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public class MaidAIChatManager {
    public record Prompt(String message, ChatClientInfo info, ServerPlayer sender) {
    }

    private final EntityMaid maid;
    private final List<Prompt> prompts = new ArrayList<>();

    public MaidAIChatManager(EntityMaid maid) {
        this.maid = maid;
    }

    public void chat(String message, ChatClientInfo info, ServerPlayer sender) {
        synchronized (prompts) {
            prompts.add(new Prompt(message, info, sender));
        }
        maid.getChatBubbleManager().addChatBubble(new WaitingChatBubbleData());
    }

    public List<Prompt> getPrompts() {
        synchronized (prompts) {
            return List.copyOf(prompts);
        }
    }

    public String getChatLanguage() {
        return "";
    }

    public String getTTSLanguage() {
        return "";
    }

    public String getTTSModel() {
        return "";
    }

    public TTSSite getTTSSite() {
        return null;
    }
}
