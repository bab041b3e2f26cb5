/*
 * Registers a JEI plugin under a fixed id; its only registration is a GUI handler for the
 * housekeeper screen.
 */
package com.daltedex.maid.compat.jei;

import com.daltedex.maid.client.AfnHousekeeperScreen;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.resources.ResourceLocation;

@JeiPlugin
public final class StewardJeiPlugin implements IModPlugin {
    private static final ResourceLocation UID =
        ResourceLocation.fromNamespaceAndPath("touhou_little_maid_afn", "jei_steward_editor");

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // The handler returns null for every screen instance, so JEI receives no GUI properties
        // for it.
        registration.addGuiScreenHandler(AfnHousekeeperScreen.class, screen -> null);
    }
}
