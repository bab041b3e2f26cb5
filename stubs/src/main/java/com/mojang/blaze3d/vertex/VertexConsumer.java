// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer: the vertex builder calls the mod
// makes; the headless buffers drop the vertices.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int argb);

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f transformed = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(transformed.x(), transformed.y(), transformed.z());
    }
}
