// Stand-in for Touhou Little Maid's TextChatBubbleData: a text bubble.
package com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement;

import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.IChatBubbleData;

import net.minecraft.network.chat.Component;

public class TextChatBubbleData implements IChatBubbleData {
    private final Component text;

    private TextChatBubbleData(Component text) {
        this.text = text;
    }

    public static TextChatBubbleData type2(Component text) {
        return new TextChatBubbleData(text);
    }

    public Component getText() {
        return text;
    }

    @Override
    public int existTick() {
        return 100;
    }
}
