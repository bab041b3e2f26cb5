// Stand-in for JEI's mezz.jei.api.gui.handlers.IGuiProperties: the screen area JEI keeps clear (only the type
// is used here; the mod's handler returns null).
package mezz.jei.api.gui.handlers;

public interface IGuiProperties {
}
