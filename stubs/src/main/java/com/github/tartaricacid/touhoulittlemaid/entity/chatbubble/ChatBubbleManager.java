// Stand-in for Touhou Little Maid's ChatBubbleManager: a maid's current bubbles; each leaves after its ticks.
package com.github.tartaricacid.touhoulittlemaid.entity.chatbubble;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChatBubbleManager {
    private final Map<IChatBubbleData, Integer> bubbles = new LinkedHashMap<>();

    public synchronized void addChatBubble(IChatBubbleData data) {
        bubbles.put(data, data.existTick());
    }

    public synchronized Collection<IChatBubbleData> getChatBubbleDataCollection() {
        return new ArrayList<>(bubbles.keySet());
    }

    /** Called by the maid's tick: counts every bubble down and drops the expired ones. */
    public synchronized void tick() {
        bubbles.replaceAll((bubble, ticks) -> ticks - 1);
        bubbles.values().removeIf(ticks -> ticks <= 0);
    }
}
