// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the blocks the stand-in knows (air).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class Blocks {
    public static final Block AIR = Registry.register(BuiltInRegistries.BLOCK, "air", new Block());

    private Blocks() {
    }
}
