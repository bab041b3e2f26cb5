// Stand-in for JEI's mezz.jei.api.registration.IGuiHandlerRegistration: where plugins register screen
// handlers.
package mezz.jei.api.registration;

import mezz.jei.api.gui.handlers.IScreenHandler;

import net.minecraft.client.gui.screens.Screen;

public interface IGuiHandlerRegistration {
    <T extends Screen> void addGuiScreenHandler(Class<T> guiClass, IScreenHandler<T> handler);
}
