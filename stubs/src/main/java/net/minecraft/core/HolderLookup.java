// Stand-in for Minecraft's net.minecraft.core.HolderLookup: only the Provider type that save/load
// code passes around (the stand-in registries are static, so it carries nothing).
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
    }
}
