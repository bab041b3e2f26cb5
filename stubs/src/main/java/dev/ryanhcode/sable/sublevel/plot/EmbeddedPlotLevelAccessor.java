// Stand-in for Sable's EmbeddedPlotLevelAccessor: block states of a plot, addressed relative to its centre block
// (nothing is placed here, so every position reads null).
package dev.ryanhcode.sable.sublevel.plot;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class EmbeddedPlotLevelAccessor {
    /** The state placed at pos, or null when nothing was placed there. */
    @Nullable
    public BlockState getBlockState(BlockPos pos) {
        return null;
    }
}
