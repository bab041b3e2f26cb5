// Stand-in for Touhou Little Maid's TTSConfig: the voice model and language of one speech request.
package com.github.tartaricacid.touhoulittlemaid.ai.service.tts;

public record TTSConfig(String model, String language) {
}
