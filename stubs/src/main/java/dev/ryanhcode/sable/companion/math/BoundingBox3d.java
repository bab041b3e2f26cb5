// Stand-in for Sable's BoundingBox3d: a world-space box of a sub-level, convertible to Minecraft's AABB.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.AABB;

public record BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    public AABB toMojang() {
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
