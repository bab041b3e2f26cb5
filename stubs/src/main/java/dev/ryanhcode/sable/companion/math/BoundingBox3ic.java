// Stand-in for Sable's BoundingBox3ic: a read-only integer block box (inclusive corners).
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3ic {
    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();

    /** Number of blocks inside; 0 for an empty (inverted) box. */
    default long volume() {
        if (maxX() < minX() || maxY() < minY() || maxZ() < minZ()) {
            return 0L;
        }
        return (long) (maxX() - minX() + 1) * (maxY() - minY() + 1) * (maxZ() - minZ() + 1);
    }
}
