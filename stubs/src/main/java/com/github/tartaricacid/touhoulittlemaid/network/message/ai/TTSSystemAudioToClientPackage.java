// Stand-in for Touhou Little Maid's TTSSystemAudioToClientPackage: text the owner's client speaks with its system voice.
package com.github.tartaricacid.touhoulittlemaid.network.message.ai;

import com.github.tartaricacid.touhoulittlemaid.ai.service.tts.TTSConfig;
import com.github.tartaricacid.touhoulittlemaid.ai.service.tts.TTSSystemServices;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TTSSystemAudioToClientPackage(String siteId, String text, TTSConfig config, TTSSystemServices services)
        implements CustomPacketPayload {
    public static final Type<TTSSystemAudioToClientPackage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "tts_system_audio_to_client"));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
