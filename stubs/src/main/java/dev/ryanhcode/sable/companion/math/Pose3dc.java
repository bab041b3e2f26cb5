// Stand-in for Sable's Pose3dc: a read-only rigid pose (position + orientation) mapping local to world space.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

public interface Pose3dc {
    /** Local (plot) position to world position. */
    Vec3 transformPosition(Vec3 local);

    /** World position to local (plot) position. */
    Vec3 transformPositionInverse(Vec3 world);
}
