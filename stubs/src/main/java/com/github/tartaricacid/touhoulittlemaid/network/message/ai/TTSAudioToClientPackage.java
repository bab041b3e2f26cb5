// Stand-in for Touhou Little Maid's TTSAudioToClientPackage: synthesized audio sent to a maid owner's client.
package com.github.tartaricacid.touhoulittlemaid.network.message.ai;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TTSAudioToClientPackage(int maidId, byte[] data) implements CustomPacketPayload {
    public static final Type<TTSAudioToClientPackage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "tts_audio_to_client"));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
