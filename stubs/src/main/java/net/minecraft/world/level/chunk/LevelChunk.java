// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a column of sections from Y -64 to 319.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private static final int MIN_SECTION_Y = -4;
    private static final int SECTION_COUNT = 24;

    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections = new LevelChunkSection[SECTION_COUNT];

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        for (int i = 0; i < SECTION_COUNT; i++) {
            sections[i] = new LevelChunkSection();
        }
    }

    public Level getLevel() {
        return level;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getSectionYFromSectionIndex(int index) {
        return index + MIN_SECTION_Y;
    }

    public BlockState getBlockState(BlockPos pos) {
        int index = (pos.getY() >> 4) - MIN_SECTION_Y;
        if (index < 0 || index >= SECTION_COUNT) {
            return Blocks.AIR.defaultBlockState();
        }
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int index = (pos.getY() >> 4) - MIN_SECTION_Y;
        if (index < 0 || index >= SECTION_COUNT) {
            return state;
        }
        return sections[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
    }
}
