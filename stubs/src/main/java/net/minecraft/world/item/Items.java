// Stand-in for Minecraft's net.minecraft.world.item.Items: the vanilla items the mod and the tests
// use, registered in BuiltInRegistries.ITEM ("minecraft:air" is the empty item).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = register("air");
    public static final Item STONE = register("stone");
    public static final Item DIRT = register("dirt");
    public static final Item COBBLESTONE = register("cobblestone");
    public static final Item OAK_LOG = register("oak_log");
    public static final Item OAK_PLANKS = register("oak_planks");
    public static final Item WHITE_WOOL = register("white_wool");
    public static final Item RED_WOOL = register("red_wool");
    public static final Item GREEN_WOOL = register("green_wool");
    public static final Item BLUE_WOOL = register("blue_wool");
    public static final Item YELLOW_WOOL = register("yellow_wool");
    public static final Item BLACK_WOOL = register("black_wool");
    public static final Item REDSTONE = register("redstone");
    public static final Item REDSTONE_TORCH = register("redstone_torch");
    public static final Item REPEATER = register("repeater");
    public static final Item COMPARATOR = register("comparator");
    public static final Item LEVER = register("lever");
    public static final Item STONE_BUTTON = register("stone_button");
    public static final Item CHEST = register("chest");
    public static final Item TORCH = register("torch");
    public static final Item APPLE = register("apple");
    public static final Item BREAD = register("bread");
    public static final Item CARROT = register("carrot");
    public static final Item POTATO = register("potato");
    public static final Item WHEAT = register("wheat");
    public static final Item COAL = register("coal");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item GOLD_INGOT = register("gold_ingot");
    public static final Item COPPER_INGOT = register("copper_ingot");
    public static final Item DIAMOND = register("diamond");
    public static final Item EMERALD = register("emerald");
    public static final Item PAPER = register("paper");
    public static final Item BOOK = register("book");
    public static final Item STICK = register("stick");
    public static final Item STRING = register("string");
    public static final Item FEATHER = register("feather");
    public static final Item CAKE = register("cake");
    public static final Item COOKIE = register("cookie");
    /** The channel network's frequency board; AFNChannelApi.isFrequencyBoard recognises it. */
    public static final Item FREQUENCY_BOARD = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("create_afn", "frequency_board"),
            new Item(new Item.Properties()));

    private Items() {
    }

    /** Loads this class, which registers every item above. */
    public static void bootstrap() {
    }

    private static Item register(String path) {
        // Each item gets plain Properties, so every item here stacks to 64, while in the game
        // some, such as cake, stack to 1.
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(path),
                new Item(new Item.Properties()));
    }
}
