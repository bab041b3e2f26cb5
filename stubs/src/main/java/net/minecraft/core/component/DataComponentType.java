// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: the key of one item
// stack component (values are compared with equals).
package net.minecraft.core.component;

import net.minecraft.resources.ResourceLocation;

public final class DataComponentType<T> {
    private final ResourceLocation id;

    public DataComponentType(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation id() {
        return id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
