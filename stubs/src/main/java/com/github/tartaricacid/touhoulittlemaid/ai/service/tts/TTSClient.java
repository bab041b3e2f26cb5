// Stand-in for Touhou Little Maid's text-to-speech client: turns text into audio for a callback.
package com.github.tartaricacid.touhoulittlemaid.ai.service.tts;

import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.TTSCallback;

public interface TTSClient {
    void play(String text, TTSConfig config, TTSCallback callback);
}
