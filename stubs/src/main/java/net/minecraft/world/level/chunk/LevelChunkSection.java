// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: a 16x16x16 cube of block states
// (nothing places blocks here, so it is all air).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    public BlockState getBlockState(int x, int y, int z) {
        return Blocks.AIR.defaultBlockState();
    }

    public boolean hasOnlyAir() {
        return true;
    }
}
