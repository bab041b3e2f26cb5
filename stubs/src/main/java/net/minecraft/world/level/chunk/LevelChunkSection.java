// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: a 16x16x16 cube of block states.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[16 * 16 * 16];
    private int nonAir;

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states[index(x, y, z)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = getBlockState(x, y, z);
        states[index(x, y, z)] = state;
        if (old.isAir() && !state.isAir()) {
            nonAir++;
        } else if (!old.isAir() && state.isAir()) {
            nonAir--;
        }
        return old;
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }

    private static int index(int x, int y, int z) {
        return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
    }
}
