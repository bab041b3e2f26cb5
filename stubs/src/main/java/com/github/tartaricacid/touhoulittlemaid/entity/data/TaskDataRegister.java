// Stand-in for Touhou Little Maid's TaskDataRegister: keeps the registered task data keys by id (readable).
package com.github.tartaricacid.touhoulittlemaid.entity.data;

import com.github.tartaricacid.touhoulittlemaid.api.entity.data.TaskDataKey;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class TaskDataRegister {
    private static final Map<ResourceLocation, TaskDataKey<?>> KEYS = new LinkedHashMap<>();

    public <T> TaskDataKey<T> register(TaskDataKey<T> key) {
        synchronized (KEYS) {
            KEYS.put(key.getKey(), key);
        }
        return key;
    }

    public static Map<ResourceLocation, TaskDataKey<?>> getKeys() {
        synchronized (KEYS) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(KEYS));
        }
    }
}
