/*
 * Shows a compact maid GUI page that loads the steward configuration from the server, shows
 * binding and trigger counts, and lets the player flip two flags that are saved at once. Loading
 * and saving are request/reply exchanges. requestSnapshot and saveOverview each advance an id and
 * set a pending flag, and acceptSnapshot applies a reply only if it matches those ids, the menu's
 * maid and container ids and, for saves, the session token. Until the first load and while either
 * exchange is pending, the toggles and editor button are disabled. Every state change ends in
 * rebuildWidgets so that initAdditionWidgets re-reads that state.
 */
package com.daltedex.maid.client;

import com.daltedex.maid.menu.AfnHousekeeperMenu;
import com.daltedex.maid.network.AfnHousekeeperDraft;
import com.daltedex.maid.network.AfnHousekeeperPackets;
import com.daltedex.maid.text.StewardText;
import com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid.AbstractMaidContainerGui;

import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Maid-scoped configuration shortcut. The overview exposes only the steward status and two automation
 * toggles; everything else is edited in the full editor.
 */
public final class StewardOverviewScreen extends AbstractMaidContainerGui<AfnHousekeeperMenu> {
    private static final int CONTENT_X = 86;
    private static final int CONTENT_Y = 34;
    private static final int CONTENT_WIDTH = 164;
    /**
     * Number of container ticks a load may stay pending before containerTick sends a fresh
     * request. That is five seconds at the normal 20 client ticks per second.
     */
    private static final int LOAD_TIMEOUT_TICKS = 100;

    /**
     * Local working copy of the configuration. It is replaced by a copy of the payload draft when
     * a reply asks for that, and the toggles change it in place before saving.
     */
    private AfnHousekeeperDraft draft = new AfnHousekeeperDraft();
    /**
     * Guards the initial load: initAdditionWidgets runs again on every rebuild, so without this
     * flag each rebuild would send another snapshot request.
     */
    private boolean requested;
    private boolean loaded;
    private boolean canEdit;
    private boolean requestPending;
    private boolean savePending;
    private int requestAge;
    /**
     * Both ids start at a random value other than zero, because acceptSnapshot reads a zero id in
     * a payload as "not this kind of reply".
     */
    private long requestId = nonZeroId();
    private long saveRequestId = nonZeroId();
    /**
     * Stays zero until a load reply with applyDraft supplies a token; saveOverview sends nothing
     * while it is zero, and save replies must echo it.
     */
    private long sessionToken;
    private String status = StewardText.text("ui.loading_configuration");
    private Button openEditor;
    private boolean statusError;

    public StewardOverviewScreen(AfnHousekeeperMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void initAdditionWidgets() {
        menu.setPlayerSlotsActive(false);
        addRenderableWidget(StewardMaidGuiEntry.selectedTab(leftPos + 169, topPos + 5));
        int x = leftPos + CONTENT_X;
        int y = topPos + CONTENT_Y + 20;
        int width = CONTENT_WIDTH;
        // Each toggle writes its value into the draft and saves at once. Its active flag comes
        // from editable() at build time, which stays current because every state change rebuilds
        // the widgets.
        AfnToggleButton enabled = new AfnToggleButton(font, x, y, width, 13,
                StewardText.text("ui.enable_afn_steward"), draft.enabled(), value -> {
            draft.setEnabled(value);
            saveOverview();
        });
        enabled.active = editable();
        enabled.setTooltip(Tooltip.create(StewardText.component("ui.enable_the_background_steward_service")));
        addRenderableWidget(enabled);

        AfnToggleButton automatic = new AfnToggleButton(font, x, y + 18, width, 13,
                StewardText.text("ui.automatic_execution"), draft.autoExecuteEnabled(), value -> {
            draft.setAutoExecuteEnabled(value);
            saveOverview();
        });
        automatic.active = editable();
        automatic.setTooltip(Tooltip.create(StewardText.component("ui.execute_operations_without_confirmation")));
        addRenderableWidget(automatic);

        openEditor = Button.builder(StewardText.component("ui.open_full_editor"), ignored -> openFullEditor())
                .bounds(x, y + 58, width, 20).build();
        // Uses the same gate as openFullEditor, without canEdit, so a read-only player can still
        // open the full editor.
        openEditor.active = loaded && !requestPending && !savePending;
        openEditor.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.edit_channels_workflows_and_actions"))));
        addRenderableWidget(openEditor);

        // Only the first build after the screen opens sends a request; later rebuilds keep the
        // pending or loaded state.
        if (!requested) {
            requested = true;
            requestSnapshot();
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // requestAge only counts while a load is pending. A resend gets a new id, so a late reply
        // to the old id is dropped by acceptSnapshot.
        if (requestPending && ++requestAge >= LOAD_TIMEOUT_TICKS) {
            requestSnapshot();
        }
    }

    @Override
    protected void renderAddition(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = leftPos + CONTENT_X;
        int y = topPos + CONTENT_Y;
        AfnHousekeeperScreen.drawCentered(graphics, font, StewardText.component("ui.afn_steward"),
                x + CONTENT_WIDTH / 2, y + 2, 0xFF4E4438);
        // Both counts are read from the current draft, so they show zero until a load reply
        // applies a draft.
        graphics.drawString(font, StewardText.text("ui.channels_90e83") + draft.bindings().size(), x, y + 61,
                0xFF665A4B, false);
        String triggerSummary = StewardText.text("ui.rules") + draft.triggers().size();
        graphics.drawString(font, triggerSummary, x, y + 75, 0xFF665A4B, false);
        int color = statusError ? 0xFF9C3E35 : 0xFF657B57;
        graphics.drawString(font, fit(status, CONTENT_WIDTH), x, y + 112, color, false);
    }

    /**
     * Handles load and save replies through one payload type: a nonzero loadRequestId marks a load
     * reply, and anything else is treated as a possible save reply. Payloads for another maid or
     * another container id are ignored first.
     */
    public void acceptSnapshot(AfnHousekeeperPackets.SnapshotPayload payload) {
        if (payload == null || payload.maidEntityId() != menu.maidEntityId()
                || payload.containerId() != menu.containerId) {
            return;
        }
        if (payload.loadRequestId() != 0L) {
            // Drops load replies when no load is pending or the id is not the latest one, for
            // example a reply to a request that was resent after the timeout.
            if (!requestPending || payload.loadRequestId() != requestId) {
                return;
            }
            requestPending = false;
            requestAge = 0;
            loaded = true;
            canEdit = payload.canEdit();
            // Only the statuses that translateStatus shows as synchronized or saving count as
            // non-errors; every other status is drawn in the error colour.
            statusError = !Set.of("", "ok", "loaded", "saved", "saving").contains(payload.status());
            status = translateStatus(payload.status());
            // The draft and session token are replaced together, so saves always carry the token
            // of the draft they were based on.
            if (payload.applyDraft()) {
                draft = payload.draft().copy();
                sessionToken = payload.sessionToken();
            }
            rebuildWidgets();
            return;
        }
        // A save reply must match the pending save id and the current session token; otherwise it
        // is discarded.
        if (payload.saveRequestId() == 0L || !savePending || payload.saveRequestId() != saveRequestId
                || payload.sessionToken() != sessionToken) {
            return;
        }
        savePending = false;
        canEdit = payload.canEdit();
        statusError = !Set.of("", "ok", "loaded", "saved", "saving").contains(payload.status());
        status = translateStatus(payload.status());
        // A save reply may replace the draft but never the session token.
        if (payload.applyDraft()) draft = payload.draft().copy();
        rebuildWidgets();
    }

    private void requestSnapshot() {
        requestId = nextId(requestId);
        requestPending = true;
        requestAge = 0;
        statusError = false;
        status = StewardText.text("ui.loading_configuration");
        AfnHousekeeperPackets.requestSnapshot(menu.maidEntityId(), menu.containerId, requestId);
    }

    private void saveOverview() {
        // Nothing is sent before a load has supplied a session token or while another exchange is
        // pending.
        if (!editable() || sessionToken == 0L) return;
        saveRequestId = nextId(saveRequestId);
        savePending = true;
        statusError = false;
        status = StewardText.text("ui.saving");
        // A false return means the payload was not sent, so the pending flag is cleared at once
        // and the too-large message is shown.
        if (!AfnHousekeeperPackets.save(menu.maidEntityId(), menu.containerId, sessionToken, draft.revision(),
                draft, saveRequestId, minecraft.level.registryAccess())) {
            savePending = false;
            statusError = true;
            status = StewardText.text("ui.configuration_is_too_large_to_save");
        }
        // Rebuilding here disables the toggles and editor button while the save is pending.
        rebuildWidgets();
    }

    private void openFullEditor() {
        // Repeats the button's enable condition, because the button's active flag is only
        // refreshed on rebuild.
        if (!loaded || requestPending || savePending || minecraft == null || minecraft.player == null) return;
        minecraft.setScreen(new AfnHousekeeperScreen(menu, minecraft.player.getInventory(), title));
    }

    private boolean editable() { return loaded && canEdit && !requestPending && !savePending; }

    /**
     * Cuts text to fit the width, reserving room for the ellipsis. If the ellipsis measures w
     * pixels, a status wider than 164 is cut to the longest prefix within 164 − w pixels, and then
     * "…" is added.
     */
    private String fit(String value, int maxWidth) {
        if (font.width(value) <= maxWidth) return value;
        return font.plainSubstrByWidth(value, Math.max(0, maxWidth - font.width("…"))) + "…";
    }

    /**
     * Maps server status codes to localized text. Unknown codes are shown as they are only if they
     * contain a Han character; otherwise the generic "incomplete" message is shown.
     */
    private static String translateStatus(String value) {
        return switch (value == null ? "" : value) {
            case "", "ok", "loaded", "saved" -> StewardText.text("ui.configuration_synchronized");
            case "saving" -> StewardText.text("ui.saving");
            case "denied", "read_only" -> StewardText.text("ui.read_only_configuration_a4c5d");
            case "conflict" -> StewardText.text("ui.configuration_changed_reopen_the_editor");
            case "invalid_session" -> StewardText.text("ui.configuration_session_expired");
            case "rate_limited" -> StewardText.text("ui.too_many_requests_try_again_shortly");
            default -> value != null && value.codePoints().anyMatch(code -> Character.UnicodeScript.of(code) == Character.UnicodeScript.HAN) ? value : StewardText.text("ui.configuration_operation_incomplete");
        };
    }

    /**
     * Long.MAX_VALUE wraps to 1 rather than overflowing to Long.MIN_VALUE.
     */
    private static long nextId(long current) { return current == Long.MAX_VALUE ? 1L : current + 1L; }
    private static long nonZeroId() {
        long value;
        do value = ThreadLocalRandom.current().nextLong(); while (value == 0L || value == Long.MAX_VALUE);
        return value;
    }
}
