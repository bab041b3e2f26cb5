/*
 * Carries the maid stewardship GUI between client and server: opening the steward menu, loading
 * and saving an editable draft, and choosing which saved channel binding the menu's frequency
 * slots show. Client calls send request, save and selection payloads. Server handlers check a
 * shared per-player action budget on the network thread, then queue the rest onto the main thread,
 * where they check the player's open menu, the maid and ownership. Loads and saves go to a
 * pluggable backend, and every answer goes back as one snapshot payload that the installed client
 * receiver applies. Both hooks can be swapped at any time through volatile static fields.
 */
package com.daltedex.maid.network;

import static com.daltedex.maid.TouhouLittleMaidAfn.LOGGER;

import com.daltedex.maid.config.ChannelBinding;
import com.daltedex.maid.data.AfnMaidConfigRecord;
import com.daltedex.maid.data.AfnMaidConfigSavedData;
import com.daltedex.maid.menu.AfnHousekeeperMenu;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.inventory.container.AbstractMaidContainer;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class AfnHousekeeperPackets {
    /**
     * Cap for status strings and for binding keys, used both when building payloads and by the
     * string codecs.
     */
    private static final int MAX_STATUS = 96;
    /**
     * Actions allowed per player within one 20-tick window, which is one second at the normal tick
     * rate.
     */
    private static final int MAX_ACTIONS_PER_SECOND = 12;
    /**
     * Keyed weakly by player, so an entry can be collected once nothing else holds that player;
     * wrapped in a synchronized map because budgets are taken on network threads.
     */
    private static final Map<ServerPlayer, Budget> BUDGETS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Starts as a backend that denies every load and save until installBackend replaces it;
     * volatile so that replacement is seen by the server thread.
     */
    private static volatile Backend backend = new EmptyBackend();
    /**
     * A no-op by default, so snapshots that arrive before a receiver is installed are dropped.
     */
    private static volatile Consumer<SnapshotPayload> clientReceiver = payload -> {
    };

    private AfnHousekeeperPackets() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // "3" is the protocol version given to this registrar; the payload types below are
        // registered under it.
        PayloadRegistrar registrar = event.registrar("3");
        registrar.playToServer(OpenStewardMenuPayload.TYPE, OpenStewardMenuPayload.STREAM_CODEC,
                AfnHousekeeperPackets::handleOpenStewardMenu);
        registrar.playToServer(RequestPayload.TYPE, RequestPayload.STREAM_CODEC, AfnHousekeeperPackets::handleRequest);
        registrar.playToServer(SavePayload.TYPE, SavePayload.STREAM_CODEC, AfnHousekeeperPackets::handleSave);
        registrar.playToServer(SelectFrequencyPayload.TYPE, SelectFrequencyPayload.STREAM_CODEC,
                AfnHousekeeperPackets::handleSelectFrequency);
        // The client handler queues delivery onto the client main thread, and reads the receiver
        // field when the work runs rather than when the packet arrives.
        registrar.playToClient(SnapshotPayload.TYPE, SnapshotPayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> clientReceiver.accept(payload)));
    }

    public static void installBackend(Backend value) { backend = Objects.requireNonNull(value, "value"); }

    public static void installClientReceiver(Consumer<SnapshotPayload> receiver) {
        clientReceiver = Objects.requireNonNull(receiver, "receiver");
    }

    /**
     * Client side: the request id is echoed back as the snapshot's load request id; the server
     * rejects an id of 0, because 0 marks "not this kind of reply" in snapshots.
     */
    public static void requestSnapshot(int maidEntityId, int containerId, long requestId) {
        PacketDistributor.sendToServer(new RequestPayload(maidEntityId, containerId, requestId));
    }

    /** Client to server: ask the server to open the stewardship menu for the given maid. */
    public static void openStewardMenu(int maidEntityId) {
        PacketDistributor.sendToServer(new OpenStewardMenuPayload(maidEntityId));
    }

    /**
     * Client side: returns false without sending when the draft exceeds the save payload budget,
     * so the caller can report it locally. Clamping the base revision to 0 or more matters,
     * because the server rejects any save whose base revision differs from the draft's own
     * revision.
     */
    public static boolean save(int maidEntityId, int containerId, long sessionToken, long baseRevision,
            AfnHousekeeperDraft draft, long requestId, RegistryAccess registries) {
        AfnHousekeeperDraft safe = safeDraft(draft);
        if (!safe.withinSavePayloadBudget(registries)) return false;
        PacketDistributor.sendToServer(new SavePayload(maidEntityId, containerId, sessionToken,
                Math.max(0, baseRevision), safe, requestId));
        return true;
    }

    public static void selectFrequencyBinding(int maidEntityId, int containerId, long sessionToken, String bindingKey) {
        // The key is passed through bounded with the same 96 limit that the codec's writeUtf and
        // readUtf use, and a negative session token becomes 0.
        PacketDistributor.sendToServer(new SelectFrequencyPayload(maidEntityId, containerId, Math.max(0, sessionToken),
                AfnHousekeeperDraft.bounded(bindingKey, MAX_STATUS)));
    }

    /**
     * Mirrors one persisted binding's two frequency stacks into the open steward menu, or clears
     * the mirror. The budget is taken on the network thread; menu, maid and saved data are only
     * read inside the queued main-thread task.
     */
    private static void handleSelectFrequency(SelectFrequencyPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        if (!takeBudget(player)) {
            logMirrorRefused("rate_limited", payload.bindingKey());
            return;
        }
        context.enqueueWork(() -> {
            if (!(player.containerMenu instanceof AfnHousekeeperMenu menu)) {
                logMirrorRefused("no_menu", payload.bindingKey());
                return;
            }
            // A zero or mismatched session token or container id is only logged at debug level
            // here and does not stop the handler.
            if (menu.sessionToken() == 0L || menu.containerId != payload.containerId()
                    || menu.sessionToken() != payload.sessionToken()) {
                LOGGER.debug(
                        "AFN steward frequency selection arrived from a stale editor session; mirroring it anyway");
            }
            EntityMaid maid = menu.getMaid();
            // player.getServer() is checked here because the saved-data lookup below needs the
            // server.
            if (maid == null || maid.getId() != payload.maidEntityId() || !maid.isOwnedBy(player)
                    || player.getServer() == null) {
                logMirrorRefused("invalid_maid", payload.bindingKey());
                return;
            }
            final AfnMaidConfigRecord record = AfnMaidConfigSavedData
                    .get(player.getServer()).getByMaid(maid.getUUID()).orElse(null);
            // The config record must belong to the requesting player, not just the maid's owner.
            // On failure the slots are cleared, and broadcastChanges pushes the emptied slots to
            // the client.
            if (record == null || !record.configOwner().equals(player.getUUID())) {
                logMirrorRefused("no_record", payload.bindingKey());
                menu.selectFrequencyBinding(null, ItemStack.EMPTY, ItemStack.EMPTY);
                menu.broadcastChanges();
                return;
            }
            // Mirror only bindings that were actually persisted; anything else clears the mirror
            // back to empty slots.
            for (ChannelBinding binding : record.config().bindings())
                if (binding.bindingId().toString().equals(payload.bindingKey())) {
                    menu.selectFrequencyBinding(binding.bindingId(), binding.firstFrequency(),
                            binding.secondFrequency());
                    menu.broadcastChanges();
                    LOGGER.info("AFN steward frequency slots now mirror '{}' (first={}, second={})",
                            binding.alias(), !binding.firstFrequency().isEmpty(),
                            !binding.secondFrequency().isEmpty());
                    return;
                }
            logMirrorRefused("binding_not_persisted", payload.bindingKey());
            menu.selectFrequencyBinding(null, ItemStack.EMPTY, ItemStack.EMPTY);
            menu.broadcastChanges();
        });
    }

    private static void logMirrorRefused(String reason, String bindingKey) {
        LOGGER.warn("AFN steward frequency selection for '{}' was not mirrored ({})", bindingKey, reason);
    }

    /**
     * A session token of 0 means no backend session was opened, so nothing is closed. Backend
     * failures are logged, not rethrown, so closing the menu still goes ahead.
     */
    public static void closeSession(ServerPlayer player, AfnHousekeeperMenu menu) {
        if (player == null || menu == null || menu.sessionToken() == 0L)
            return;
        try {
            backend.close(player, menu.sessionToken());
        } catch (RuntimeException error) {
            LOGGER.warn("Failed to close AFN maid GUI session", error);
        }
    }

    /**
     * No reply is sent on any failed check; the request is silently dropped. The player must
     * already be looking at a maid container for this same maid, in the same level, alive, awake,
     * owned by them and within 4 blocks of interaction range.
     */
    private static void handleOpenStewardMenu(OpenStewardMenuPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player) || !takeBudget(player))
            return;
        context.enqueueWork(() -> {
            if (player.isSpectator())
                return;
            if (!(player.containerMenu instanceof AbstractMaidContainer maidContainer))
                return;
            EntityMaid maid = maidContainer.getMaid();
            if (maid == null || maid.getId() != payload.maidEntityId())
                return;
            if (maid.level() != player.serverLevel() || maid.isRemoved() || !maid.isAlive() || maid.isSleeping())
                return;
            if (!maid.isOwnedBy(player))
                return;
            if (!player.canInteractWithEntity(maid, 4.0))
                return;
            // The maid id is written as extra open data so the client can build its side of the
            // menu for the same maid.
            player.openMenu(AfnHousekeeperMenu.provider(maid), buffer -> buffer.writeInt(maid.getId()));
        });
    }

    /**
     * Loads only need a valid steward menu for the maid and a matching container id; unlike saves,
     * no session token is required, since the reply carries the token to the client.
     */
    private static void handleRequest(RequestPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player))
            return;
        if (!takeBudget(player)) {
            // Even the rate-limit reply is queued, so every send to the player happens from the
            // main thread.
            context.enqueueWork(() -> sendLoadRejection(player, payload, "rate_limited"));
            return;
        }
        context.enqueueWork(() -> {
            AfnHousekeeperMenu menu = validMenu(player, payload.maidEntityId(), 0L, false);
            if (menu == null || menu.containerId != payload.containerId()) {
                sendLoadRejection(player, payload, "invalid_session");
                return;
            }
            if (payload.requestId() == 0L) {
                sendLoadRejection(player, payload, "invalid_payload");
                return;
            }
            // Passing the request id as the load id and 0 as the save id tells the client this
            // snapshot answers a load.
            sendResult(player, menu, callLoad(player, menu), payload.requestId(), 0L);
        });
    }

    /**
     * Saves need the exact session token as well. Rejection replies set canEdit true for retryable
     * problems (rate limit, bad payload, oversize) and false for a lost session, and never carry a
     * draft to apply.
     */
    private static void handleSave(SavePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player))
            return;
        if (!takeBudget(player)) {
            context.enqueueWork(() -> sendSaveRejection(player, payload, true, "rate_limited"));
            return;
        }
        context.enqueueWork(() -> {
            AfnHousekeeperMenu menu = validMenu(player, payload.maidEntityId(), payload.sessionToken(), true);
            if (menu == null || menu.containerId != payload.containerId()) {
                sendSaveRejection(player, payload, false, "invalid_session");
                return;
            }
            // The base revision must equal the draft's own revision; for example base 4 with a
            // draft at revision 5 is rejected as invalid_payload.
            if (payload.requestId() == 0L || payload.baseRevision() != payload.draft().revision()) {
                sendSaveRejection(player, payload, true, "invalid_payload");
                return;
            }
            // The size budget is checked again on the server, because the client-side check in
            // save can be skipped by any sender.
            if (!payload.draft().withinSavePayloadBudget(player.level().registryAccess())) {
                sendSaveRejection(player, payload, true, "payload_too_large");
                return;
            }

            Result saveResult;
            try {
                saveResult = backend.save(player, menu.getMaid(), menu.sessionToken(),
                        payload.baseRevision(), payload.draft());
            } catch (RuntimeException | LinkageError error) {
                LOGGER.warn("AFN maid GUI save failed", error);
                saveResult = callLoad(player, menu).withStatus("save_failed");
            }
            // "saved" is the only status treated as success; anything else is logged along with
            // the binding the menu currently mirrors.
            if (!"saved".equals(saveResult.status()))
                LOGGER.warn("AFN steward save rejected ({}), maid={}, mirrored binding={}",
                        saveResult.status(), menu.maidEntityId(), menu.frequencyBindingId());
            sendResult(player, menu, saveResult, 0L, payload.requestId());
        });
    }

    /**
     * Load failures become a denied result with an empty draft and status load_failed, so
     * sendResult always has something to send.
     */
    private static Result callLoad(ServerPlayer player, AfnHousekeeperMenu menu) {
        try {
            return backend.load(player, menu.getMaid(), menu.sessionToken());
        } catch (RuntimeException error) {
            LOGGER.warn("AFN maid GUI load failed", error);
            return Result.denied(new AfnHousekeeperDraft(), "load_failed");
        }
    }

    private static void sendResult(ServerPlayer player, AfnHousekeeperMenu menu, Result raw,
            long loadRequestId, long saveRequestId) {
        // A backend returning null is reported as backend_unavailable instead of failing.
        Result result = raw == null
                ? Result.denied(new AfnHousekeeperDraft(), "backend_unavailable")
                : raw;
        // The menu's own session token is sent back, which is how a client learns the token its
        // later saves must carry; applyDraft is true only on this path.
        PacketDistributor.sendToPlayer(player, new SnapshotPayload(menu.maidEntityId(), menu.containerId,
                menu.sessionToken(), loadRequestId, saveRequestId, true,
                result.canEdit(), result.draftDirty(), safeDraft(result.draft()), boundedStatus(result.status())));
    }

    private static void sendLoadRejection(ServerPlayer player, RequestPayload request, String status) {
        // A load rejection carries session token 0, request id echoed as the load id, applyDraft
        // false and an empty draft, so the client keeps whatever it shows.
        PacketDistributor.sendToPlayer(player, new SnapshotPayload(request.maidEntityId(), request.containerId(),
                0, request.requestId(), 0, false, false, false, new AfnHousekeeperDraft(), boundedStatus(status)));
    }

    private static void sendSaveRejection(ServerPlayer player, SavePayload request, boolean canEdit, String status) {
        // A save rejection echoes the sender's session token and marks the draft dirty, so the
        // client's unsaved edits stay pending.
        PacketDistributor.sendToPlayer(player, new SnapshotPayload(request.maidEntityId(), request.containerId(),
                request.sessionToken(), 0, request.requestId(), false, canEdit, true,
                new AfnHousekeeperDraft(), boundedStatus(status)));
    }

    /**
     * Returns the open steward menu only if it is for the given maid, still valid for the player,
     * and the maid is present, owned by the player, alive and awake. With requireToken set, a
     * token of 0 or one unequal to the menu's fails.
     */
    private static AfnHousekeeperMenu validMenu(ServerPlayer player, int maidEntityId, long token,
            boolean requireToken) {
        if (!(player.containerMenu instanceof AfnHousekeeperMenu menu) || menu.maidEntityId() != maidEntityId
                || (requireToken && (token == 0L || menu.sessionToken() != token)) || !menu.stillValid(player))
            return null;
        EntityMaid maid = menu.getMaid();
        return maid != null && maid.getId() == maidEntityId && maid.isOwnedBy(player)
                && maid.isAlive() && !maid.isSleeping() ? menu : null;
    }

    /**
     * A fixed 20-tick window per player. With startTick 100 and 12 actions, a call at tick 110 is
     * refused, while one at tick 120 (120 - 100 = 20) starts a new window (120, 1). Game time
     * lower than startTick also starts a new window.
     */
    private static boolean takeBudget(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        // The lock covers the whole get-then-put, which the synchronized map alone would not make
        // atomic across concurrent network threads.
        synchronized (BUDGETS) {
            Budget current = BUDGETS.get(player);
            if (current == null || now < current.startTick() || now - current.startTick() >= 20L) {
                BUDGETS.put(player, new Budget(now, 1));
                return true;
            }
            if (current.actions() >= MAX_ACTIONS_PER_SECOND)
                return false;
            BUDGETS.put(player, new Budget(current.startTick(), current.actions() + 1));
            return true;
        }
    }

    /**
     * Null becomes a new empty draft; otherwise the value returned by copy() is stored, not the
     * argument itself.
     */
    private static AfnHousekeeperDraft safeDraft(AfnHousekeeperDraft value) {
        return value == null ? new AfnHousekeeperDraft() : value.copy();
    }

    private static String boundedStatus(String value) {
        return AfnHousekeeperDraft.bounded(value, MAX_STATUS);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("touhou_little_maid_afn", path);
    }

    /**
     * Server-side store for drafts. load and save return the full state to show, and close is
     * called from closeSession with the menu's nonzero token.
     */
    public interface Backend {
        Result load(ServerPlayer player, EntityMaid maid, long sessionToken);

        Result save(ServerPlayer player, EntityMaid maid, long sessionToken, long baseRevision,
                AfnHousekeeperDraft requested);

        default void close(ServerPlayer player, long sessionToken) {
        }
    }

    /**
     * The compact constructor runs safeDraft and boundedStatus, so every Result holds a non-null
     * draft and a status within 96 characters.
     */
    public record Result(boolean canEdit, boolean draftDirty, AfnHousekeeperDraft draft,
            String status) {
        public Result {
            draft = safeDraft(draft);
            status = boundedStatus(status);
        }

        /**
         * Editable with nothing pending: canEdit true, draftDirty false.
         */
        public static Result editable(AfnHousekeeperDraft draft, String status) {
            return new Result(true, false, draft, status);
        }

        /**
         * canEdit and draftDirty both true, telling the client its draft is still unsaved and can
         * be sent again.
         */
        public static Result retryable(AfnHousekeeperDraft draft, String status) {
            return new Result(true, true, draft, status);
        }

        /**
         * Neither editable nor dirty.
         */
        public static Result denied(AfnHousekeeperDraft draft, String status) {
            return new Result(false, false, draft, status);
        }

        /**
         * Keeps the flags and draft and replaces only the status, which is bounded again by the
         * constructor.
         */
        public Result withStatus(String value) {
            return new Result(canEdit, draftDirty, draft, value);
        }
    }

    /**
     * Active until installBackend is called. Load returns an empty draft, while save echoes the
     * requested draft back, both denied as backend_unavailable.
     */
    private static final class EmptyBackend implements Backend {
        @Override
        public Result load(ServerPlayer player, EntityMaid maid, long sessionToken) {
            return Result.denied(new AfnHousekeeperDraft(), "backend_unavailable");
        }

        @Override
        public Result save(ServerPlayer player, EntityMaid maid, long sessionToken, long baseRevision,
                AfnHousekeeperDraft requested) {
            return Result.denied(requested, "backend_unavailable");
        }
    }

    /**
     * One player's window: the tick it started and the actions counted in it so far.
     */
    private record Budget(long startTick, int actions) {
    }

    /** Client to server: open the steward interface for the identified maid. */
    public record OpenStewardMenuPayload(int maidEntityId) implements CustomPacketPayload {
        public static final Type<OpenStewardMenuPayload> TYPE = new Type<>(id("open_steward_menu"));
        /**
         * The payload is just the maid id as a VarInt.
         */
        public static final StreamCodec<ByteBuf, OpenStewardMenuPayload> STREAM_CODEC = ByteBufCodecs.VAR_INT
                .map(OpenStewardMenuPayload::new, OpenStewardMenuPayload::maidEntityId);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record RequestPayload(int maidEntityId, int containerId, long requestId) implements CustomPacketPayload {
        public static final Type<RequestPayload> TYPE = new Type<>(id("gui_request"));
        /**
         * Wire order is maid id, container id (both VarInt), then the request id as a fixed 8-byte
         * long; decode must read in the same order.
         */
        public static final StreamCodec<ByteBuf, RequestPayload> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public RequestPayload decode(ByteBuf buffer) {
                return new RequestPayload(ByteBufCodecs.VAR_INT.decode(buffer),
                        ByteBufCodecs.VAR_INT.decode(buffer), buffer.readLong());
            }

            @Override
            public void encode(ByteBuf buffer, RequestPayload value) {
                ByteBufCodecs.VAR_INT.encode(buffer, value.maidEntityId);
                ByteBufCodecs.VAR_INT.encode(buffer, value.containerId);
                buffer.writeLong(value.requestId);
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client to server: select one binding and synchronize its frequency slots. */
    public record SelectFrequencyPayload(int maidEntityId, int containerId, long sessionToken,
            String bindingKey) implements CustomPacketPayload {
        public static final Type<SelectFrequencyPayload> TYPE = new Type<>(
                id("gui_select_frequency"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SelectFrequencyPayload> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override
                    public SelectFrequencyPayload decode(RegistryFriendlyByteBuf buffer) {
                        // readUtf with MAX_STATUS makes decoding of a longer key fail.
                        return new SelectFrequencyPayload(buffer.readVarInt(), buffer.readVarInt(),
                                buffer.readLong(), buffer.readUtf(MAX_STATUS));
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, SelectFrequencyPayload value) {
                        buffer.writeVarInt(value.maidEntityId);
                        buffer.writeVarInt(value.containerId);
                        buffer.writeLong(value.sessionToken);
                        buffer.writeUtf(value.bindingKey, MAX_STATUS);
                    }
                };

        /**
         * Runs on both the sending and the decoding side, so the key is always within MAX_STATUS.
         */
        public SelectFrequencyPayload {
            bindingKey = AfnHousekeeperDraft.bounded(bindingKey, MAX_STATUS);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SnapshotPayload(int maidEntityId, int containerId, long sessionToken, long loadRequestId,
            long saveRequestId, boolean applyDraft, boolean canEdit, boolean draftDirty,
            AfnHousekeeperDraft draft, String status) implements CustomPacketPayload {
        public static final Type<SnapshotPayload> TYPE = new Type<>(id("gui_snapshot"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SnapshotPayload> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override
                    public SnapshotPayload decode(RegistryFriendlyByteBuf buffer) {
                        // The field order here must match encode exactly: three ints/longs of ids,
                        // three flags, the draft in its snapshot encoding, then the status.
                        return new SnapshotPayload(buffer.readVarInt(), buffer.readVarInt(),
                                buffer.readLong(), buffer.readLong(), buffer.readLong(),
                                buffer.readBoolean(), buffer.readBoolean(),
                                buffer.readBoolean(), AfnHousekeeperDraft.decodeSnapshot(buffer),
                                buffer.readUtf(MAX_STATUS));
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, SnapshotPayload value) {
                        buffer.writeVarInt(value.maidEntityId);
                        buffer.writeVarInt(value.containerId);
                        buffer.writeLong(value.sessionToken);
                        buffer.writeLong(value.loadRequestId);
                        buffer.writeLong(value.saveRequestId);
                        buffer.writeBoolean(value.applyDraft);
                        buffer.writeBoolean(value.canEdit);
                        buffer.writeBoolean(value.draftDirty);
                        AfnHousekeeperDraft.encodeSnapshot(buffer, value.draft);
                        buffer.writeUtf(value.status, MAX_STATUS);
                    }
                };

        /**
         * Normalizes on construction, including after decoding, so a receiver never sees a null
         * draft or an over-long status.
         */
        public SnapshotPayload {
            draft = safeDraft(draft);
            status = boundedStatus(status);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SavePayload(int maidEntityId, int containerId, long sessionToken, long baseRevision,
            AfnHousekeeperDraft draft, long requestId) implements CustomPacketPayload {
        public static final Type<SavePayload> TYPE = new Type<>(id("gui_save"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SavePayload> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override
                    public SavePayload decode(RegistryFriendlyByteBuf buffer) {
                        // The base revision travels as a VarLong, while session token and request
                        // id are fixed longs; the draft uses the save encoding, not the snapshot
                        // one.
                        return new SavePayload(buffer.readVarInt(), buffer.readVarInt(), buffer.readLong(),
                                buffer.readVarLong(), AfnHousekeeperDraft.decodeSave(buffer),
                                buffer.readLong());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, SavePayload value) {
                        buffer.writeVarInt(value.maidEntityId);
                        buffer.writeVarInt(value.containerId);
                        buffer.writeLong(value.sessionToken);
                        buffer.writeVarLong(value.baseRevision);
                        AfnHousekeeperDraft.encodeSave(buffer, value.draft);
                        buffer.writeLong(value.requestId);
                    }
                };

        /**
         * Only the draft is normalized; ids, token and revision are taken as sent and checked by
         * handleSave.
         */
        public SavePayload {
            draft = safeDraft(draft);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
