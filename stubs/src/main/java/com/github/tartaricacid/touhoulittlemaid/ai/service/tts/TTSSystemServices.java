// Stand-in for Touhou Little Maid's system text-to-speech service (played on the client); drops the texts it gets.
package com.github.tartaricacid.touhoulittlemaid.ai.service.tts;

import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.TTSCallback;

public class TTSSystemServices implements TTSClient {
    @Override
    public void play(String text, TTSConfig config, TTSCallback callback) {
    }
}
