// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a column of sections from Y -64 to 319.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class LevelChunk {
    private static final int MIN_SECTION_Y = -4;
    /**
     * Fixed at the overworld's 24 sections; the game sizes chunks by level height.
     */
    private static final int SECTION_COUNT = 24;

    private final ChunkPos pos;
    private final LevelChunkSection[] sections = new LevelChunkSection[SECTION_COUNT];

    public LevelChunk(ChunkPos pos) {
        this.pos = pos;
        for (int i = 0; i < SECTION_COUNT; i++) {
            sections[i] = new LevelChunkSection();
        }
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
}
