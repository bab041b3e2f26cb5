// Stand-in for JEI's mezz.jei.api.gui.handlers.IScreenHandler: gives JEI the layout of a screen, or null.
package mezz.jei.api.gui.handlers;

import net.minecraft.client.gui.screens.Screen;

@FunctionalInterface
public interface IScreenHandler<T extends Screen> {
    IGuiProperties apply(T screen);
}
