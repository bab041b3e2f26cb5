// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: the registry view a server hands to
// save code and network buffers; the stand-in registries are static, so EMPTY is all there is.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}
