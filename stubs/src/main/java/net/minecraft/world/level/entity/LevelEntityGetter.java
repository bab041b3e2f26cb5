// Stand-in for Minecraft's net.minecraft.world.level.entity.LevelEntityGetter: looks up a level's entities
// by id, UUID, or type within a box.
package net.minecraft.world.level.entity;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.phys.AABB;

public interface LevelEntityGetter<T> {
    @Nullable
    T get(UUID uuid);

    <U extends T> void get(EntityTypeTest<T, U> test, AABB bounds, AbortableIterationConsumer<U> consumer);
}
