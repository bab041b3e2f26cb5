/*
 * Registers the housekeeper menu type under the mod namespace. IMenuTypeExtension.create lets the
 * client build it through the buffer constructor. register must be given the mod event bus, or the
 * deferred entry is never created.
 */
package com.daltedex.maid.menu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AfnHousekeeperMenus {
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU,
            "touhou_little_maid_afn");

    public static final DeferredHolder<MenuType<?>, MenuType<AfnHousekeeperMenu>> AFN_HOUSEKEEPER = MENUS.register(
            "afn_steward",
            () -> IMenuTypeExtension.create(AfnHousekeeperMenu::new));

    private AfnHousekeeperMenus() {
    }

    public static void register(IEventBus eventBus) {
        MENUS.register(eventBus);
    }
}
