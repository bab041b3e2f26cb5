// Stand-in for Sable's SubLevel: a moving structure in a level (id, name, logical pose, world bounds, plot).
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import javax.annotation.Nullable;

public class SubLevel {
    private final UUID uniqueId;
    private final String name;
    private final Pose3d logicalPose;
    @Nullable
    private final BoundingBox3d boundingBox;
    @Nullable
    private final LevelPlot plot;

    public SubLevel(UUID uniqueId, String name, Pose3d logicalPose, @Nullable BoundingBox3d boundingBox,
                    @Nullable LevelPlot plot) {
        this.uniqueId = uniqueId;
        this.name = name;
        this.logicalPose = logicalPose;
        this.boundingBox = boundingBox;
        this.plot = plot;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public Pose3d logicalPose() {
        return logicalPose;
    }

    @Nullable
    public BoundingBox3d boundingBox() {
        return boundingBox;
    }

    @Nullable
    public LevelPlot getPlot() {
        return plot;
    }

    /**
     * Always false here, so no sub-level reads as removed; Sable's returns true once the sub-level
     * is removed.
     */
    public boolean isRemoved() {
        return false;
    }
}
