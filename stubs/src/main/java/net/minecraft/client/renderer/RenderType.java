// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType: named render types; nothing is
// rendered headless.
package net.minecraft.client.renderer;

public class RenderType {
    private static final RenderType GUI_OVERLAY = new RenderType("gui_overlay");
    private static final RenderType GUI_TEXT_HIGHLIGHT = new RenderType("gui_text_highlight");

    /**
     * Only a name is kept here, unlike Minecraft's render types, which also hold vertex format and
     * draw state.
     */
    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    public static RenderType guiOverlay() {
        return GUI_OVERLAY;
    }

    public static RenderType guiTextHighlight() {
        return GUI_TEXT_HIGHLIGHT;
    }

    @Override
    public String toString() {
        return name;
    }
}
