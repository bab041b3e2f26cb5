// Stand-in for Touhou Little Maid's TTSSite: a configured speech service (id, on/off, client).
package com.github.tartaricacid.touhoulittlemaid.ai.service.tts;

public record TTSSite(String id, boolean enabled, TTSClient client) {
}
