// Stand-in for Sable's LevelPlot: the block area that holds a sub-level's blocks (bounds, centre, loaded chunks).
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;

public class LevelPlot {
    private final BoundingBox3ic boundingBox;
    private final BlockPos centerBlock;
    private final List<PlotChunkHolder> loadedChunks = new ArrayList<>();
    private final EmbeddedPlotLevelAccessor embeddedLevelAccessor = new EmbeddedPlotLevelAccessor();

    public LevelPlot(BoundingBox3ic boundingBox, BlockPos centerBlock) {
        this.boundingBox = boundingBox;
        this.centerBlock = centerBlock;
    }

    public BoundingBox3ic getBoundingBox() {
        return boundingBox;
    }

    public BlockPos getCenterBlock() {
        return centerBlock;
    }

    /**
     * No stub code fills this list, so it stays empty unless callers add to it; Sable's lists the
     * plot's loaded chunks.
     */
    public Collection<PlotChunkHolder> getLoadedChunks() {
        return loadedChunks;
    }

    public EmbeddedPlotLevelAccessor getEmbeddedLevelAccessor() {
        return embeddedLevelAccessor;
    }
}
