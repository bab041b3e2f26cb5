// Stand-in for Touhou Little Maid's IChatBubbleData: one bubble over a maid, shown for a number of ticks.
package com.github.tartaricacid.touhoulittlemaid.entity.chatbubble;

public interface IChatBubbleData {
    /** Ticks the bubble stays shown. */
    int existTick();
}
