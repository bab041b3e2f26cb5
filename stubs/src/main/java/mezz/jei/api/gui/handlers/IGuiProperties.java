// Stand-in for JEI's mezz.jei.api.gui.handlers.IGuiProperties: the screen area JEI keeps clear.
package mezz.jei.api.gui.handlers;

public interface IGuiProperties {
    int guiLeft();

    int guiTop();

    int guiXSize();

    int guiYSize();
}
