// Stand-in for Touhou Little Maid's TTSCallback: receives synthesized speech for a maid.
package com.github.tartaricacid.touhoulittlemaid.ai.manager.entity;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

public class TTSCallback {
    protected final EntityMaid maid;
    protected final String message;
    protected final long waitingChatBubbleId;

    public TTSCallback(EntityMaid maid, String message, long waitingChatBubbleId) {
        this.maid = maid;
        this.message = message;
        this.waitingChatBubbleId = waitingChatBubbleId;
    }

    public void onSuccess(byte[] data) {
    }
}
