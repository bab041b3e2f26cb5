// Stand-in for Sable's EmbeddedPlotLevelAccessor: block states of a plot, addressed relative to its centre block.
package dev.ryanhcode.sable.sublevel.plot;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class EmbeddedPlotLevelAccessor {
    private final Map<BlockPos, BlockState> states = new HashMap<>();

    public void setBlockState(BlockPos pos, BlockState state) {
        states.put(pos.immutable(), state);
    }

    /** The state placed at pos, or null when nothing was placed there. */
    @Nullable
    public BlockState getBlockState(BlockPos pos) {
        return states.get(pos);
    }
}
