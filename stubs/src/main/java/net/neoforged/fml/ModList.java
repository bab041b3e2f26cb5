// Stand-in for NeoForge's net.neoforged.fml.ModList: which mod ids are loaded in the stand-in host.
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = new LinkedHashSet<>(Set.of("minecraft", "neoforge", "touhou_little_maid", "jei", "sable"));

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Stand-in only: the launcher or a test marks a mod id as loaded. */
    public void markLoaded(String modId) {
        loaded.add(modId);
    }
}
