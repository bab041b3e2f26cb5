// Stand-in for Sable's SubLevelContainer: the sub-levels of one level, which the launcher or a test adds.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;

public class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = Collections.synchronizedMap(new WeakHashMap<>());

    private final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();

    public static SubLevelContainer getContainer(Level level) {
        return CONTAINERS.computeIfAbsent(level, ignored -> new SubLevelContainer());
    }

    public synchronized void add(SubLevel subLevel) {
        subLevels.put(subLevel.getUniqueId(), subLevel);
    }

    public synchronized Collection<SubLevel> getAllSubLevels() {
        return new ArrayList<>(subLevels.values());
    }

    @Nullable
    public synchronized SubLevel getSubLevel(UUID id) {
        return subLevels.get(id);
    }
}
