// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: hands out vertex
// consumers that drop what they get.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(float x, float y, float z) {
                    return this;
                }

                @Override
                public VertexConsumer setColor(int argb) {
                    return this;
                }
            };
        }

        /**
         * Nothing is flushed here, unlike Minecraft, where endBatch draws the geometry buffered
         * since the last batch.
         */
        public void endBatch() {
        }
    }
}
