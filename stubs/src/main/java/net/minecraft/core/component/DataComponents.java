// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: the component keys in use.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME =
            new DataComponentType<>(ResourceLocation.withDefaultNamespace("custom_name"));

    private DataComponents() {
    }
}
