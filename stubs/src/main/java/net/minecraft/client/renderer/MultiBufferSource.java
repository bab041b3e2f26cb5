// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: hands out vertex
// consumers that count and drop what they get.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private int vertexCount;

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(float x, float y, float z) {
                    vertexCount++;
                    return this;
                }

                @Override
                public VertexConsumer setColor(int argb) {
                    return this;
                }
            };
        }

        public void endBatch() {
        }

        /** Vertices received since this source was made. */
        public int vertexCount() {
            return vertexCount;
        }
    }
}
