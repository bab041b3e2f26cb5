// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityTypeTest: filters entities by class.
package net.minecraft.world.level.entity;

import org.jetbrains.annotations.Nullable;

/**
 * Casts by class; Minecraft's interface also declares getBaseClass.
 */
public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return new EntityTypeTest<>() {
            @Nullable
            @Override
            public T tryCast(B entity) {
                return type.isInstance(entity) ? type.cast(entity) : null;
            }
        };
    }

    @Nullable
    T tryCast(B entity);
}
