// Stand-in for Touhou Little Maid's TaskDataKey: a keyed codec for per-maid task data (save and sync forms).
package com.github.tartaricacid.touhoulittlemaid.api.entity.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public interface TaskDataKey<T> {
    ResourceLocation getKey();

    CompoundTag writeSaveData(T data);

    T readSaveData(CompoundTag tag);

    default CompoundTag writeSyncData(T data) {
        return writeSaveData(data);
    }

    default T readSyncData(CompoundTag tag) {
        return readSaveData(tag);
    }
}
