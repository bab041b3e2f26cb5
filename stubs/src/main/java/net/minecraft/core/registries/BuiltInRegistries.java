// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the static item, block
// and menu registries. The item registry fills itself from Items on first lookup.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM,
            ResourceLocation.withDefaultNamespace("air"), Items::bootstrap);
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK,
            ResourceLocation.withDefaultNamespace("air"), null);
    public static final Registry<MenuType<?>> MENU = new Registry<>(Registries.MENU, null, null);

    private BuiltInRegistries() {
    }
}
