// Stand-in for Touhou Little Maid's WaitingChatBubbleData: the "thinking" bubble shown while a chat request runs.
package com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement;

import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.IChatBubbleData;

public class WaitingChatBubbleData implements IChatBubbleData {
    @Override
    public int existTick() {
        return 20;
    }
}
