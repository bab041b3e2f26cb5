/*
 * Draws the canvas toolbar's three buttons and runs the export and import flows they start, plus a
 * timed status toast. The page forwards render, key, character, scroll and click events here, and
 * each handler returns true when it consumed the event. While the export dialog is open, every
 * click and key press is consumed, so the page underneath does not react. Export collects a file
 * name in a hand-built text field, encodes the draft with SfnConfigCodec and writes it through
 * SfnLibrary. Import lists SfnLibrary entries in the page's menu and merges the chosen one into
 * the draft. Toolbar and dialog positions are recomputed from the canvas bounds on every call, so
 * drawing and hit-testing must keep using the same formulas.
 */
package com.daltedex.maid.client;

import com.daltedex.maid.sfn.SfnAdditiveMerge;
import com.daltedex.maid.sfn.SfnConfigCodec;
import com.daltedex.maid.text.StewardText;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import org.lwjgl.glfw.GLFW;

/**
 * The export/import side of the canvas: the top toolbar's help, export and import buttons, the export
 * dialog, and the short-lived status toast. Export writes the current draft as a portable {@code .sfn}
 * file through {@link SfnLibrary}; import merges one back through {@link SfnAdditiveMerge}.
 */
final class CanvasDocuments {
    /**
     * Toolbar buttons are 18-pixel squares laid out right to left from the canvas's top-right
     * corner. They sit 2 pixels apart and 5 pixels in from the top and right edges.
     */
    private static final int TOOLBAR_BUTTON = 18;
    private static final int TOOLBAR_GAP = 2;
    private static final int TOOLBAR_MARGIN = 5;
    // Hover area in the top-right corner of the canvas that reveals the toolbar.
    private static final int TOOLBAR_HOTSPOT_WIDTH = 94;
    private static final int TOOLBAR_HOTSPOT_HEIGHT = 32;
    private static final int ICON_COLOR = 0xFFF6F1E6;
    /**
     * Preferred dialog size. drawExportDialog and mouseClicked narrow the width on small canvases
     * but always keep the height.
     */
    private static final int DIALOG_WIDTH = 214;
    private static final int DIALOG_HEIGHT = 78;
    private static final int DIALOG_BUTTON_WIDTH = 46;
    private static final int DIALOG_BUTTON_HEIGHT = 14;
    private static final int PANEL_COLOR = 0xFFF2EAD7;
    private static final int FIELD_COLOR = 0xFFE6DCC5;
    private static final int TEXT_COLOR = 0xFF4B433A;
    private static final int TITLE_COLOR = 0xFF8B3C35;
    private static final int OUTLINE_COLOR = 0xFF5B4E3E;
    /**
     * A toast lasts 4.2 seconds from the latest showToast call.
     */
    private static final long TOAST_MILLIS = 4200L;

    /**
     * The page supplies canvas bounds, the shared menu and hit-testing. The screen supplies the
     * draft, font, edit permission and dirty marking.
     */
    private final ReminderCanvasPage page;
    private final AfnHousekeeperScreen screen;

    private boolean exportDialogOpen;
    /**
     * Kept across dialog openings, so a second export offers the previous name.
     */
    private String exportFileName = "";
    /**
     * Caret position as a char index into exportFileName, between 0 and its length. It is reset to
     * the end each time the dialog opens.
     */
    private int exportNameCursor;
    /**
     * Empty means no error. When set, the dialog's hint line shows it instead of the target
     * folder; it is cleared on open, on close and by every typed character.
     */
    private String exportDialogError = "";

    private String toastText = "";
    /**
     * Absolute Util.getMillis() deadline. The toast is drawn until the clock passes it.
     */
    private long toastUntilMillis;

    CanvasDocuments(ReminderCanvasPage page, AfnHousekeeperScreen screen) {
        this.page = page;
        this.screen = screen;
    }

    // ---------------------------------------------------------------------------------------------
    // State the page consults.
    // ---------------------------------------------------------------------------------------------

    /** True while the export-name dialog is open. */
    boolean dialogOpen() {
        return exportDialogOpen;
    }

    /** Shows a short status line over the canvas; it disappears on its own. */
    void showToast(String message) {
        // A null message becomes empty, which drawToast treats as no toast. A new call replaces
        // the text and restarts the full timer.
        toastText = message == null ? "" : message;
        toastUntilMillis = Util.getMillis() + TOAST_MILLIS;
    }

    // ---------------------------------------------------------------------------------------------
    // Toolbar: help, export and import buttons in the top-right corner.
    // ---------------------------------------------------------------------------------------------

    private int toolbarTop() {
        return page.canvasY() + TOOLBAR_MARGIN;
    }

    private int importButtonLeft() {
        // Example: canvasX 10 and width 300 put import at 10+300-5-18 = 287, export at 287-2-18 =
        // 267 and help at 247.
        return page.canvasX() + page.canvasWidth() - TOOLBAR_MARGIN - TOOLBAR_BUTTON;
    }

    private int exportButtonLeft() {
        return importButtonLeft() - TOOLBAR_GAP - TOOLBAR_BUTTON;
    }

    // The help button sits to the left of the other two.
    private int helpButtonLeft() {
        return exportButtonLeft() - TOOLBAR_GAP - TOOLBAR_BUTTON;
    }

    boolean toolbarVisible(double mouseX, double mouseY) {
        // An open dialog or page menu keeps the toolbar showing even after the cursor leaves the
        // hotspot.
        if (exportDialogOpen || page.menuVisible()) {
            return true;
        }
        // Otherwise the toolbar is visible only while the cursor is within the 94 by 32 hotspot at
        // the canvas's top-right corner. With the example bounds, that hotspot spans x 216 to 310.
        return ReminderCanvasPage.inside(mouseX, mouseY, page.canvasX() + page.canvasWidth() - TOOLBAR_HOTSPOT_WIDTH,
                page.canvasY(), TOOLBAR_HOTSPOT_WIDTH, TOOLBAR_HOTSPOT_HEIGHT);
    }

    void renderToolbar(GuiGraphics graphics, int mouseX, int mouseY) {
        // Nothing is drawn before the canvas has loaded, even when the cursor is in the hotspot.
        if (!toolbarVisible(mouseX, mouseY) || !page.canvasLoaded()) {
            return;
        }

        int top = toolbarTop();
        int left = helpButtonLeft();
        int width = 60;
        // The dark backdrop starts at the help button and runs 60 pixels wide, with a 3-pixel
        // margin on every side.
        graphics.fill(left - 3, top - 3, left + width + 3, top + TOOLBAR_BUTTON + 3, 0xD9101418);
        graphics.renderOutline(left - 3, top - 3, width + 6, TOOLBAR_BUTTON + 6, OUTLINE_COLOR);

        // Each hover flag is tested on its own 18-pixel square. The squares don't overlap, so at
        // most one flag is true.
        boolean helpHover = ReminderCanvasPage.inside(mouseX, mouseY, left, top, TOOLBAR_BUTTON, TOOLBAR_BUTTON);
        boolean exportHover = ReminderCanvasPage.inside(mouseX, mouseY, exportButtonLeft(), top, TOOLBAR_BUTTON, TOOLBAR_BUTTON);
        boolean importHover = ReminderCanvasPage.inside(mouseX, mouseY, importButtonLeft(), top, TOOLBAR_BUTTON, TOOLBAR_BUTTON);
        if (helpHover) {
            graphics.fill(left, top, left + TOOLBAR_BUTTON, top + TOOLBAR_BUTTON, 0x33FFFFFF);
        }
        if (exportHover) {
            graphics.fill(exportButtonLeft(), top, exportButtonLeft() + TOOLBAR_BUTTON, top + TOOLBAR_BUTTON, 0x33FFFFFF);
        }
        if (importHover) {
            graphics.fill(importButtonLeft(), top, importButtonLeft() + TOOLBAR_BUTTON, top + TOOLBAR_BUTTON, 0x33FFFFFF);
        }
        // Icons are inset 3 pixels, which leaves a 12-pixel drawing area inside each button.
        drawHelpIcon(graphics, left + 3, top + 3);
        drawExportIcon(graphics, exportButtonLeft() + 3, top + 3);
        drawImportIcon(graphics, importButtonLeft() + 3, top + 3);

        // Name the button under the cursor so the glyphs are never ambiguous.
        String hover = helpHover ? StewardText.text("ui.syntax_help")
                : exportHover ? StewardText.text("ui.export_configuration")
                : importHover ? StewardText.text("ui.import_configuration") : "";
        // The label ends 6 pixels left of the help button. It is clamped so it never starts left
        // of the canvas edge plus 2.
        if (!hover.isEmpty()) {
            int labelWidth = screen.uiFont().width(hover);
            int labelLeft = Math.max(page.canvasX() + 2, helpButtonLeft() - labelWidth - 6);
            graphics.drawString(screen.uiFont(), hover, labelLeft, top + 5, ICON_COLOR, false);
        }
    }

    private void drawHelpIcon(GuiGraphics graphics, int iconX, int iconY) {
        String glyph = "?";
        int width = screen.uiFont().width(glyph);
        // Centres the glyph in the 12-pixel icon area. The max(0, ...) stops a glyph wider than
        // that area from shifting left of iconX.
        graphics.drawString(screen.uiFont(), glyph, iconX + Math.max(0, (TOOLBAR_BUTTON - 6 - width) / 2), iconY + 2, ICON_COLOR, false);
    }

    /** An "up arrow out of a tray": export. */
    private static void drawExportIcon(GuiGraphics graphics, int iconX, int iconY) {
        graphics.fill(iconX + 5, iconY + 2, iconX + 7, iconY + 9, ICON_COLOR);
        graphics.fill(iconX + 4, iconY + 3, iconX + 8, iconY + 4, ICON_COLOR);
        graphics.fill(iconX + 3, iconY + 4, iconX + 9, iconY + 5, ICON_COLOR);
        // These tray walls and floor match drawImportIcon exactly, so the two icons differ only in
        // the arrow.
        graphics.fill(iconX, iconY + 6, iconX + 1, iconY + 10, ICON_COLOR);
        graphics.fill(iconX + 11, iconY + 6, iconX + 12, iconY + 10, ICON_COLOR);
        graphics.fill(iconX, iconY + 9, iconX + 12, iconY + 10, ICON_COLOR);
    }

    /** A "down arrow into a tray": import. */
    private static void drawImportIcon(GuiGraphics graphics, int iconX, int iconY) {
        // The shaft covers rows 1 to 6, and the head narrows downward from 6 to 2 pixels wide. The
        // point lands on row 7, just above the tray floor on row 9.
        graphics.fill(iconX + 5, iconY + 1, iconX + 7, iconY + 6, ICON_COLOR);
        graphics.fill(iconX + 3, iconY + 5, iconX + 9, iconY + 6, ICON_COLOR);
        graphics.fill(iconX + 4, iconY + 6, iconX + 8, iconY + 7, ICON_COLOR);
        graphics.fill(iconX + 5, iconY + 7, iconX + 7, iconY + 8, ICON_COLOR);
        graphics.fill(iconX, iconY + 6, iconX + 1, iconY + 10, ICON_COLOR);
        graphics.fill(iconX + 11, iconY + 6, iconX + 12, iconY + 10, ICON_COLOR);
        graphics.fill(iconX, iconY + 9, iconX + 12, iconY + 10, ICON_COLOR);
    }

    /** Draws the toast and (when open) the export dialog above every other layer of the page. */
    void renderOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
        // The toast is drawn first and the dialog second, so an open dialog's dimming layer covers
        // the toast.
        drawToast(graphics);
        drawExportDialog(graphics, mouseX, mouseY);
    }

    // ---------------------------------------------------------------------------------------------
    // Toast.
    // ---------------------------------------------------------------------------------------------

    private void drawToast(GuiGraphics graphics) {
        // Expiry is handled lazily: once the deadline passes, the text is cleared on the next
        // frame rather than by a timer.
        if (toastText.isBlank() || Util.getMillis() > toastUntilMillis) {
            toastText = "";
            return;
        }
        // The text is fitted to the canvas width minus 24, but never to less than 40 pixels. The
        // box is the fitted text plus 5 pixels of padding on each side.
        String text = screen.fitText(toastText, Math.max(40, page.canvasWidth() - 24));
        int boxWidth = screen.uiFont().width(text) + 10;
        int left = page.canvasX() + 6;
        int top = page.canvasY() + 6;
        graphics.fill(left - 1, top - 1, left + boxWidth + 1, top + 17, 0xCC101820);
        graphics.drawString(screen.uiFont(), text, left + 5, top + 4, ICON_COLOR, false);
    }

    // ---------------------------------------------------------------------------------------------
    // Export.
    // ---------------------------------------------------------------------------------------------

    private void openExportDialog() {
        // Does nothing before the canvas loads. Without edit permission, a toast explains instead
        // of opening the dialog.
        if (!page.canvasLoaded()) {
            return;
        }
        if (!screen.canEdit()) {
            showToast(StewardText.text("ui.no_editing_permission_cannot_export"));
            return;
        }
        // Page menus are closed first, so the import list and the dialog are never open together.
        page.closeMenus();
        exportDialogOpen = true;
        exportDialogError = "";
        if (exportFileName.isBlank()) {
            // A blank name gets a default from the clock's last five digits; for example, 1234567
            // ms gives steward-34567.
            exportFileName = "steward-" + (Util.getMillis() % 100000L);
        }
        exportNameCursor = exportFileName.length();
        // Clearing screen focus keeps a focused widget from also taking the keys meant for the
        // name field.
        screen.setFocused(null);
    }

    private void closeExportDialog() {
        exportDialogOpen = false;
        exportDialogError = "";
    }

    private void confirmExport() {
        String name = exportFileName;
        // A blank name keeps the dialog open with an error, and nothing is written.
        if (name.isBlank()) {
            exportDialogError = StewardText.text("ui.enter_a_file_name");
            return;
        }
        String json = SfnConfigCodec.encode(screen.draft(), name, "");
        // write returns an empty string on success and a message otherwise. On failure the dialog
        // stays open and the message replaces the folder hint.
        String failure = SfnLibrary.write(name, json);
        if (!failure.isEmpty()) {
            exportDialogError = failure;
            return;
        }
        // The raw name is what gets encoded and written. The toast shows sanitizeFileName's form
        // of it.
        String fileName = SfnConfigCodec.sanitizeFileName(name);
        closeExportDialog();
        showToast(StewardText.text("ui.exported")
                + fileName
                + "（"
                + screen.draft().bindings().size()
                + StewardText.text("ui.channels")
                + screen.draft().triggers().size()
                + StewardText.text("ui.workflows"));
    }

    boolean keyPressed(int keyCode) {
        // Returns false while the dialog is closed, so the page handles the key.
        if (!exportDialogOpen) {
            return false;
        }
        // While the dialog is open every key is consumed, including unhandled ones through the
        // default branch, so page shortcuts can't fire behind it.
        switch (keyCode) {
            case GLFW.GLFW_KEY_ESCAPE -> closeExportDialog();
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> confirmExport();
            case GLFW.GLFW_KEY_BACKSPACE -> {
                // Backspace removes the char before the caret and moves the caret left. At
                // position 0 it does nothing.
                if (exportNameCursor > 0) {
                    exportFileName = exportFileName.substring(0, exportNameCursor - 1)
                            + exportFileName.substring(exportNameCursor);
                    exportNameCursor -= 1;
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                // Delete removes the char after the caret, and the caret stays put. At the end of
                // the name it does nothing.
                if (exportNameCursor < exportFileName.length()) {
                    exportFileName = exportFileName.substring(0, exportNameCursor)
                            + exportFileName.substring(exportNameCursor + 1);
                }
            }
            case GLFW.GLFW_KEY_LEFT -> exportNameCursor = Math.max(0, exportNameCursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> exportNameCursor = Math.min(exportFileName.length(), exportNameCursor + 1);
            case GLFW.GLFW_KEY_HOME -> exportNameCursor = 0;
            case GLFW.GLFW_KEY_END -> exportNameCursor = exportFileName.length();
            // Ctrl+A empties the name and moves the caret to 0, rather than selecting text.
            case GLFW.GLFW_KEY_A -> {
                if (Screen.hasControlDown()) {
                    exportFileName = "";
                    exportNameCursor = 0;
                }
            }
            default -> {
                return true;
            }
        }
        return true;
    }

    boolean charTyped(char codePoint) {
        if (!exportDialogOpen) {
            return false;
        }
        // Control characters are declined, so the page can still receive them.
        if (Character.isISOControl(codePoint)) {
            return false;
        }
        // The name is capped at 48 code points. Further characters are consumed without effect.
        if (exportFileName.codePointCount(0, exportFileName.length()) >= 48) {
            return true;
        }
        // The caret is clamped into range before inserting. For example, caret 5 on "abc" inserts
        // at 3, the end.
        int cursor = Math.max(0, Math.min(exportNameCursor, exportFileName.length()));
        exportFileName = exportFileName.substring(0, cursor) + codePoint + exportFileName.substring(cursor);
        // charCount of a single char is always 1, so the caret moves just past the inserted char.
        exportNameCursor += Character.charCount(codePoint);
        exportDialogError = "";
        return true;
    }

    private void drawExportDialog(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!exportDialogOpen) {
            return;
        }
        // Width is at most 214, otherwise the canvas width minus 20, but never below 150. A
        // 200-wide canvas gives 180 and a 100-wide one gives 150. The box is centred in the
        // canvas.
        int dialogWidth = Math.min(DIALOG_WIDTH, Math.max(150, page.canvasWidth() - 20));
        int dialogLeft = page.canvasX() + (page.canvasWidth() - dialogWidth) / 2;
        int dialogTop = page.canvasY() + (page.canvasHeight() - DIALOG_HEIGHT) / 2;

        graphics.pose().pushPose();
        // Raising the depth to 300 lets the dim layer and dialog draw over content drawn at lower
        // depth. The matching popPose restores the transform.
        graphics.pose().translate(0.0F, 0.0F, 300.0F);
        graphics.fill(page.canvasX(), page.canvasY(), page.canvasX() + page.canvasWidth(),
                page.canvasY() + page.canvasHeight(), 0xB8000000);
        graphics.fill(dialogLeft, dialogTop, dialogLeft + dialogWidth, dialogTop + DIALOG_HEIGHT, PANEL_COLOR);
        graphics.renderOutline(dialogLeft, dialogTop, dialogWidth, DIALOG_HEIGHT, OUTLINE_COLOR);
        graphics.drawString(screen.uiFont(), StewardText.text("ui.export_sfn_file"), dialogLeft + 8, dialogTop + 7, TITLE_COLOR, false);

        int fieldTop = dialogTop + 22;
        graphics.fill(dialogLeft + 8, fieldTop, dialogLeft + dialogWidth - 8, fieldTop + 16, FIELD_COLOR);
        graphics.renderOutline(dialogLeft + 8, fieldTop, dialogWidth - 16, 16, OUTLINE_COLOR);
        // The field shows the name with .sfn appended. Editing and the caret cover only the name
        // part.
        String shown = exportFileName + ".sfn";
        String fitted = screen.fitText(shown, dialogWidth - 24);
        graphics.drawString(screen.uiFont(), fitted, dialogLeft + 11,
                fieldTop + 4, TEXT_COLOR, false);
        // The caret blinks: shown for 300 ms, then hidden for the next 300 ms.
        if ((Util.getMillis() / 300L) % 2L == 0L) {
            // The caret's x is the pixel width of the text before it, measured from the field's
            // text start.
            String before = fitted.substring(0, Math.min(Math.min(exportNameCursor, exportFileName.length()), fitted.length()));
            int caret = dialogLeft + 11 + screen.uiFont().width(before);
            graphics.fill(caret, fieldTop + 3, caret + 1, fieldTop + 13, TEXT_COLOR);
        }

        // The hint line shows the target folder until an error is set; an error is shown in the
        // title colour instead.
        String hint = exportDialogError.isEmpty()
                ? screen.fitText(StewardText.text("ui.save_to") + folderLabel(), dialogWidth - 16)
                : screen.fitText(exportDialogError, dialogWidth - 16);
        graphics.drawString(screen.uiFont(), hint, dialogLeft + 8, dialogTop + 43,
                exportDialogError.isEmpty() ? 0xFF936B4A : TITLE_COLOR, false);

        // Buttons are right-aligned 8 pixels in from the dialog's right and bottom edges, with
        // Cancel 6 pixels left of Export. mouseClicked repeats these formulas, so both must change
        // together.
        int confirmLeft = dialogLeft + dialogWidth - 8 - DIALOG_BUTTON_WIDTH;
        int cancelLeft = confirmLeft - 6 - DIALOG_BUTTON_WIDTH;
        int buttonTop = dialogTop + DIALOG_HEIGHT - DIALOG_BUTTON_HEIGHT - 8;
        drawDialogButton(graphics, cancelLeft, buttonTop, StewardText.text("ui.cancel"),
                ReminderCanvasPage.inside(mouseX, mouseY, cancelLeft, buttonTop, DIALOG_BUTTON_WIDTH, DIALOG_BUTTON_HEIGHT));
        drawDialogButton(graphics, confirmLeft, buttonTop, StewardText.text("ui.export"),
                ReminderCanvasPage.inside(mouseX, mouseY, confirmLeft, buttonTop, DIALOG_BUTTON_WIDTH, DIALOG_BUTTON_HEIGHT));
        graphics.pose().popPose();
    }

    private void drawDialogButton(GuiGraphics graphics, int left, int top, String label, boolean hovered) {
        graphics.fill(left, top, left + DIALOG_BUTTON_WIDTH, top + DIALOG_BUTTON_HEIGHT, hovered ? FIELD_COLOR : PANEL_COLOR);
        graphics.renderOutline(left, top, DIALOG_BUTTON_WIDTH, DIALOG_BUTTON_HEIGHT, OUTLINE_COLOR);
        // The label is centred in the 46-pixel button; a label wider than the button starts left
        // of it.
        graphics.drawString(screen.uiFont(), label, left + (DIALOG_BUTTON_WIDTH - screen.uiFont().width(label)) / 2,
                top + 3, TEXT_COLOR, false);
    }

    /** The shared export/import folder as a short "parent/dir" label for the export dialog. */
    private static String folderLabel() {
        try {
            Path folder = SfnLibrary.folder();
            Path parent = folder.getParent();
            // Example: a folder at /game/config/sfn shows as config/sfn. A folder with no parent
            // shows its full path.
            return parent == null ? folder.toString() : parent.getFileName() + "/" + folder.getFileName();
        } catch (RuntimeException unavailable) {
            return StewardText.text("ui.sfn_folder");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Help: opens the syntax reference (AfnSyntaxHelp) without saving first.
    // ---------------------------------------------------------------------------------------------

    private void openHelp() {
        if (!page.canvasLoaded()) {
            return;
        }
        page.closeMenus();
        page.prepareForHelp();
        // Menus, the export dialog and focus are cleared before the open attempt. They stay
        // cleared even when help is unavailable and only the toast appears.
        closeExportDialog();
        screen.setFocused(null);
        if (!AfnSyntaxHelp.open(screen)) {
            showToast(StewardText.text("workflow.help_unavailable"));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Import.
    // ---------------------------------------------------------------------------------------------

    boolean mouseScrolled(double mx, double my, double horizontalDelta, double verticalDelta) {
        // Scrolls are consumed while the dialog is open; otherwise they pass to the page.
        if (exportDialogOpen) {
            return true;
        }
        return false;
    }

    private void openImportMenu() {
        if (!page.canvasLoaded()) {
            return;
        }
        if (!screen.canEdit()) {
            showToast(StewardText.text("ui.no_editing_permission_cannot_import"));
            return;
        }
        List<SfnLibrary.Entry> entries = SfnLibrary.entries();
        // An empty library ends in a toast instead of an empty menu.
        if (entries.isEmpty()) {
            showToast(StewardText.text("ui.no_configurations_found_in_the_sfn_folder"));
            return;
        }
        List<ReminderCanvasPage.MenuEntry> rows = new ArrayList<>(entries.size());
        for (SfnLibrary.Entry entry : entries) {
            // Each row reads as label, a dot, then detail, fitted to 160 pixels. The lambda
            // captures its own entry, so choosing a row imports that document.
            String label = entry.label() + "  ·  " + entry.detail();
            rows.add(new ReminderCanvasPage.MenuEntry(screen.fitText(label, 160), () -> importDocument(entry)));
        }
        // The menu list is anchored at the export button's x.
        page.showMenuList(rows, exportButtonLeft());
    }

    private void importDocument(SfnLibrary.Entry entry) {
        // Decoding, validation and merging run in that order, and each failure stops with a toast.
        // merge is reached only when validate returns an empty string.
        SfnConfigCodec.Result result = SfnConfigCodec.decode(entry.json());
        if (!result.ok()) {
            showToast(StewardText.text("ui.import_failed") + result.error());
            return;
        }
        // Refuse the import outright when validation reports a problem.
        String refusal = SfnAdditiveMerge.validate(screen.draft(), result.document().content());
        if (!refusal.isEmpty()) {
            showToast(StewardText.text("ui.cannot_import") + refusal);
            return;
        }
        SfnAdditiveMerge.Summary summary = SfnAdditiveMerge.merge(screen.draft(), result.document().content());
        // A merge that adds nothing leaves the dirty mark and page as they were.
        if (summary.total() == 0) {
            showToast("「" + entry.label() + StewardText.text("ui.has_no_new_content"));
            return;
        }
        // Mark the page dirty so the merged content can be saved.
        screen.markDirty();
        // The page is refreshed to show the merged draft. The refresh builds a new page, so the
        // toast goes to its helper and lists how many bindings, triggers, logistics and stocks
        // were added.
        screen.refreshPage();
        CanvasDocuments shown = screen.page() instanceof ReminderCanvasPage canvas ? canvas.documents() : this;
        shown.showToast(StewardText.text("ui.added")
                + summary.bindings()
                + StewardText.text("ui.channels")
                + summary.triggers()
                + StewardText.text("ui.workflows_cd4f5")
                + summary.logistics()
                + StewardText.text("ui.dispatches")
                + summary.stocks()
                + StewardText.text("ui.stock_queries_save_to_apply"));
    }

    // ---------------------------------------------------------------------------------------------
    // Mouse.
    // ---------------------------------------------------------------------------------------------

    boolean mouseClicked(double mx, double my, int button) {
        if (exportDialogOpen) {
            // Every click is consumed while the dialog is open, and non-left buttons do nothing.
            if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                return true;
            }
            // Same geometry as drawExportDialog, recomputed because no positions are kept between
            // frames.
            int dialogWidth = Math.min(DIALOG_WIDTH, Math.max(150, page.canvasWidth() - 20));
            int dialogLeft = page.canvasX() + (page.canvasWidth() - dialogWidth) / 2;
            int dialogTop = page.canvasY() + (page.canvasHeight() - DIALOG_HEIGHT) / 2;
            int confirmLeft = dialogLeft + dialogWidth - 8 - DIALOG_BUTTON_WIDTH;
            int cancelLeft = confirmLeft - 6 - DIALOG_BUTTON_WIDTH;
            int buttonTop = dialogTop + DIALOG_HEIGHT - DIALOG_BUTTON_HEIGHT - 8;
            if (ReminderCanvasPage.inside(mx, my, confirmLeft, buttonTop, DIALOG_BUTTON_WIDTH, DIALOG_BUTTON_HEIGHT)) {
                confirmExport();
                return true;
            }
            if (ReminderCanvasPage.inside(mx, my, cancelLeft, buttonTop, DIALOG_BUTTON_WIDTH, DIALOG_BUTTON_HEIGHT)) {
                closeExportDialog();
                return true;
            }
            // A click outside the box dismisses the dialog like Cancel. A click inside but off the
            // buttons is consumed with no effect.
            if (!ReminderCanvasPage.inside(mx, my, dialogLeft, dialogTop, dialogWidth, DIALOG_HEIGHT)) {
                closeExportDialog();
            }
            return true;
        }
        // The hit strip is 58 pixels wide from the help button: three 18-pixel buttons plus two
        // 2-pixel gaps. It counts only while toolbarVisible is true.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && toolbarVisible(mx, my)
                && ReminderCanvasPage.inside(mx, my, helpButtonLeft(), toolbarTop(),
                TOOLBAR_BUTTON * 3 + TOOLBAR_GAP * 2, TOOLBAR_BUTTON)) {
            // The strip is split at the left edges of export and import, so each 2-pixel gap
            // belongs to the button on its left.
            if (mx < exportButtonLeft()) {
                openHelp();
            } else if (mx < importButtonLeft()) {
                openExportDialog();
            } else {
                openImportMenu();
            }
            return true;
        }
        return false;
    }

}
