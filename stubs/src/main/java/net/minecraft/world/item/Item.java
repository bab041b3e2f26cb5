// Stand-in for Minecraft's net.minecraft.world.item.Item: an item kind with its id-derived name.
package net.minecraft.world.item;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final int maxStackSize;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id.toLanguageKey("item");
    }

    /** Translatable name; without the game's language table it falls back to the English id path. */
    public Component getName(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        StringBuilder english = new StringBuilder();
        // Each underscore-separated word is capitalised and the words are joined by spaces, so
        // oak_planks falls back to Oak Planks.
        for (String word : id.getPath().split("_")) {
            if (!word.isEmpty()) {
                english.append(english.isEmpty() ? "" : " ")
                        .append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
            }
        }
        return Component.translatableWithFallback(getDescriptionId(), english.toString());
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    public static class Properties {
        private int maxStackSize = 64;
    }
}
