// Stand-in for Touhou Little Maid's system text-to-speech service (played on the client); keeps the texts it gets.
package com.github.tartaricacid.touhoulittlemaid.ai.service.tts;

import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.TTSCallback;

import java.util.ArrayList;
import java.util.List;

public class TTSSystemServices implements TTSClient {
    private final List<String> texts = new ArrayList<>();

    @Override
    public synchronized void play(String text, TTSConfig config, TTSCallback callback) {
        texts.add(text);
    }

    public synchronized List<String> getTexts() {
        return List.copyOf(texts);
    }
}
