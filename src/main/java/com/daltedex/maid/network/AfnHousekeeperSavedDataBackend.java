/*
 * Handles the server side of the maid housekeeper screen. Load and save requests are checked
 * against maid ownership and the stored config owner, and the record in AfnMaidConfigSavedData is
 * converted to and from the client draft. A save merges the draft into the current record and
 * validates budgets and channel access. When endpoint shapes change, it runs a two-phase
 * long-signal transition that can be rolled back, then writes with revision compare-and-set.
 * Per-player staging sessions live in a map keyed by server, guarded by synchronizing on that map.
 * They keep new binding ids stable between load, repeated saves and close.
 */
package com.daltedex.maid.network;

import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelAccess;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.LongSignalStatus;
import com.daltedex.maid.TouhouLittleMaidAfn;
import com.daltedex.maid.afn.AfnBindingDescriptor;
import com.daltedex.maid.afn.AfnEndpointFacade;
import com.daltedex.maid.config.AfnHousekeeperConfig;
import com.daltedex.maid.config.BehaviorOutputSyntax;
import com.daltedex.maid.config.BindingPolicy;
import com.daltedex.maid.config.CanvasEventCondition;
import com.daltedex.maid.config.CanvasGraph;
import com.daltedex.maid.config.ChannelBinding;
import com.daltedex.maid.config.ChannelTriggerMode;
import com.daltedex.maid.config.ChannelTransmission;
import com.daltedex.maid.config.ChannelValueHint;
import com.daltedex.maid.config.ConfirmationPolicy;
import com.daltedex.maid.config.LogisticsProfile;
import com.daltedex.maid.config.StockQueryProfile;
import com.daltedex.maid.config.TriggerBehavior;
import com.daltedex.maid.config.TriggerRule;
import com.daltedex.maid.data.AfnMaidConfigRecord;
import com.daltedex.maid.data.AfnMaidConfigSavedData;
import com.daltedex.maid.data.CleanupAction;
import com.daltedex.maid.data.CleanupContinuation;
import com.daltedex.maid.data.EndpointCleanupIntent;
import com.daltedex.maid.data.MaidAfnReference;
import com.daltedex.maid.data.MaidAfnReferenceKey;
import com.daltedex.maid.menu.AfnHousekeeperMenu;
import com.daltedex.maid.server.SfnServerConfig;
import com.daltedex.maid.service.MaidAfnRuntimeManager;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** AFN 管家的 SavedData 后端与服务端授权边界。 */
public final class AfnHousekeeperSavedDataBackend implements AfnHousekeeperPackets.Backend {
    /**
     * Single shared instance; the constructor is private, so every packet handler goes through
     * this object and its one session map.
     */
    public static final AfnHousekeeperSavedDataBackend INSTANCE =
            new AfnHousekeeperSavedDataBackend();
    /**
     * Idle limit for a staging session: 10 minutes × 60 seconds × 20 ticks = 12000 ticks, compared
     * against overworld game time in expireSessions.
     */
    private static final long STAGE_SESSION_TIMEOUT_TICKS = 10L * 60L * 20L;

    /**
     * Sessions per server, then per player, maid and token. Weak keys let a server's sessions be
     * dropped once the server object is unreachable. Neither map is thread-safe on its own, so
     * every read or write of either level happens inside synchronized (stageSessions).
     */
    private final Map<MinecraftServer, Map<SessionKey, StageSession>> stageSessions =
            new WeakHashMap<>();

    private AfnHousekeeperSavedDataBackend() { }

    @Override
    public AfnHousekeeperPackets.Result load(ServerPlayer player, EntityMaid maid, long sessionToken) {
        if (!authorized(player, maid)) {
            discardSession(player, maid, sessionToken);
            return AfnHousekeeperPackets.Result.denied(new AfnHousekeeperDraft(), "denied");
        }
        AfnMaidConfigSavedData data = AfnMaidConfigSavedData.get(player.getServer());
        AfnMaidConfigRecord record = data.getByMaid(maid.getUUID()).orElse(null);
        // No record for this maid yet, so one is created with the calling player as config owner,
        // stamped with the player's level game time and bounded by the server's config budgets.
        if (record == null) {
            AfnMaidConfigSavedData.CreateResult created = data.create(
                    player.getUUID(), maid.getUUID(), player.serverLevel().getGameTime(),
                    SfnServerConfig.configBudgets());
            // A create can report not created yet still return a record, for example when one
            // already exists. Only a result with no record at all is a denial, with the mutation
            // status mapped to a short code by statusFor.
            if (!created.created() && created.record().isEmpty()) {
                discardSession(player, maid, sessionToken);
                return AfnHousekeeperPackets.Result.denied(new AfnHousekeeperDraft(), statusFor(created.status()));
            }
            record = created.record().orElse(null);
        }
        // A record held by another config owner is sent back as a draft with a denied status, and
        // no session is opened for it.
        if (record == null || !record.configOwner().equals(player.getUUID())) {
            discardSession(player, maid, sessionToken);
            return AfnHousekeeperPackets.Result.denied(
                    record == null ? new AfnHousekeeperDraft() : toDraft(record), "denied");
        }
        // Starting the session records the revision this draft was built from. beginSession also
        // drops this player's other sessions, so a save from an older screen has to rebuild its
        // staging state.
        beginSession(player, maid, sessionToken, record);
        // The maid's synced reference is refreshed so clients see the same config id and revision
        // the draft carries.
        syncReference(maid, record);
        return AfnHousekeeperPackets.Result.editable(toDraft(record), "loaded");
    }

    @Override
    public AfnHousekeeperPackets.Result save(ServerPlayer player, EntityMaid maid, long sessionToken, long baseRevision,
                       AfnHousekeeperDraft requested) {
        if (!authorized(player, maid)) {
            discardSession(player, maid, sessionToken);
            return AfnHousekeeperPackets.Result.denied(new AfnHousekeeperDraft(), "denied");
        }
        AfnMaidConfigSavedData data = AfnMaidConfigSavedData.get(player.getServer());
        AfnMaidConfigRecord current = data.getByMaid(maid.getUUID()).orElse(null);
        if (current == null || !current.configOwner().equals(player.getUUID())) {
            discardSession(player, maid, sessionToken);
            return AfnHousekeeperPackets.Result.denied(current == null
                    ? new AfnHousekeeperDraft() : toDraft(current), "denied");
        }
        // A missing payload leaves the session alone and just resends the stored draft.
        if (requested == null) {
            return AfnHousekeeperPackets.Result.editable(toDraft(current), "invalid_payload");
        }
        final Map<String, BindingIdentity> stagedIdentities;
        try {
            // Picks or reuses the binding and channel ids for bindings the record does not yet
            // hold. It must run before fromDraft, which throws when a new binding has no staged
            // identity.
            stagedIdentities = stagedStateForSave(player, maid, sessionToken, current, requested);
        } catch (StageMergeException exception) {
            // When the session may be dropped or no longer matches the current revision and
            // authorization epoch, it is restarted at the stored record. The edits are then
            // replaced by the stored draft. Otherwise the edits come back as a retryable draft
            // under the same session.
            if (exception.discardSession() || !sessionReusable(player, maid, sessionToken, current)) {
                discardSession(player, maid, sessionToken);
                beginSession(player, maid, sessionToken, current);
                return AfnHousekeeperPackets.Result.editable(toDraft(current), exception.status());
            }
            return AfnHousekeeperPackets.Result.retryable(retryDraft(requested, current), exception.status());
        }
        AfnHousekeeperConfig next;
        // fromDraft throws IllegalArgumentException for empty, duplicate or unstaged binding keys.
        // The budget check can throw as well; either message is cut to 80 characters after the
        // "invalid:" prefix.
        try {
            next = fromDraft(requested, current, stagedIdentities);
            SfnServerConfig.configBudgets().validate(next);
        } catch (RuntimeException exception) {
            return AfnHousekeeperPackets.Result.retryable(retryDraft(requested, current),
                    "invalid:" + boundedMessage(exception));
        }
        // 把菜单中镜像的频率板写入所选信道。
        next = applyMenuFrequencies(player, next);
        // 信道权限不足时拒绝保存，并返回可重试的草稿。
        String accessFailure = validateChannelAccess(next, player.getUUID());
        // An empty string from validateChannelAccess means every binding and activation target
        // passed; any other value is the first failure code and is returned as the retry status.
        if (!accessFailure.isEmpty()) {
            TouhouLittleMaidAfn.LOGGER.warn(
                    "AFN steward save rejected a configuration with limited channel access ({})",
                    accessFailure);
            return AfnHousekeeperPackets.Result.retryable(retryDraft(requested, current), accessFailure);
        }
        // Only endpoint-relevant edits count here: binding count, channel id, mode, frequencies
        // and long-signal flag per binding, or the config's enabled flag. Renaming a binding or
        // editing rules alone skips the endpoint transition.
        boolean endpointChange = endpointShapeChanged(current.config(), next)
                || current.config().enabled() != next.enabled();
        if (endpointChange) {
            // The runtime manager is told about the coming change before any endpoint is attached
            // or long signal toggled in prepareTransition.
            MaidAfnRuntimeManager.prepareForConfigurationMutation(maid);
        }
        Transition transition = endpointChange
                ? prepareTransition(player, maid, current, next)
                : Transition.success();
        // A failed transition is rolled back at once and the config is still written. The reply
        // then carries the transition's status code instead of "saved".
        boolean transitionCommitted = transition.isSuccess();
        if (!transitionCommitted) {
            // 端点转换失败时回滚端点改动，配置仍继续保存。
            transition.rollback(player, maid, current);
            TouhouLittleMaidAfn.LOGGER.warn(
                    "AFN steward save continues without re-registering the endpoint ({})",
                    transition.status());
        }
        // Close intents come from the handles of deleted bindings that prepareTransition reached.
        // A failed transition still hands back the ones it collected, and they are written with
        // the record.
        List<EndpointCleanupIntent> closeIntents = transition.closeIntents();
        // 修订号冲突时以最新记录为基础重试写入，最多 4 次。
        AfnMaidConfigSavedData.UpdateResult result = null;
        // Compare-and-set loop. Example: the session saw revision 5, another write made it 6, so
        // the update reports STALE_REVISION with the revision-6 record. That record becomes the
        // base and the same next config is written over it, for at most 4 attempts.
        AfnMaidConfigRecord base = current;
        try {
            for (int attempt = 0; attempt < 4; ++attempt) {
                result = writeConfig(data, base, next, closeIntents);
                if (result.updated()
                        || result.status() != AfnMaidConfigSavedData.MutationStatus.STALE_REVISION) {
                    break;
                }
                AfnMaidConfigRecord latest = result.record().orElse(null);
                // Stop retrying when the record vanished or changed config owner in between; the
                // last result then decides the reply.
                if (latest == null || !latest.configOwner().equals(player.getUUID()))
                    break;
                base = latest;
            }
        } catch (RuntimeException | LinkageError failure) {
            // A write that throws undoes the endpoint transition against the pre-save record, so
            // long signals match the config that is still stored.
            transition.rollback(player, maid, current);
            TouhouLittleMaidAfn.LOGGER.warn(
                    "AFN maid config CAS failed after endpoint transition", failure);
            return AfnHousekeeperPackets.Result.retryable(
                    retryDraft(requested, current), "save_failed");
        }
        // An updated result is expected to carry the committed record, which orElseThrow relies on
        // just below.
        if (result != null && result.updated()) {
            if (transitionCommitted) {
                // 写入成功后才关闭已删除的端点。
                transition.commit();
            }
            // 以提交后的修订号重新开始会话。
            discardSession(player, maid, sessionToken);
            // The fresh session starts at the committed revision with no staged identities,
            // because the new bindings now exist in the record under their own ids.
            AfnMaidConfigRecord committed = result.record().orElseThrow();
            beginSession(player, maid, sessionToken, committed);
            // 安排清理已移除的端点。
            MaidAfnRuntimeManager.scheduleCleanup(
                    player.getServer(), committed, closeIntents);
            syncReference(maid, committed);
            return AfnHousekeeperPackets.Result.editable(toDraft(committed),
                    transitionCommitted ? "saved" : transition.status());
        }
        // The write did not go through, so a committed transition is undone here; a failed one was
        // already rolled back before the write loop.
        if (transitionCommitted) {
            transition.rollback(player, maid, current);
        }
        // A null result only occurs if the loop never ran; otherwise the last mutation status is
        // mapped, with STALE_REVISION after four attempts becoming "conflict".
        String status = result == null ? "save_failed" : statusFor(result.status());
        TouhouLittleMaidAfn.LOGGER.warn("AFN steward configuration could not be stored ({})", status);
        return AfnHousekeeperPackets.Result.retryable(retryDraft(requested, current), status);
    }

    /**
     * Without close intents the plain config update is used. With intents, the whole record is
     * rebuilt under the same revision check: revision + 1, the new config, and the new intents
     * appended after any cleanup already pending. Every other field is copied from the stored
     * record.
     */
    private static AfnMaidConfigSavedData.UpdateResult writeConfig(
            AfnMaidConfigSavedData data, AfnMaidConfigRecord base,
            AfnHousekeeperConfig next, List<EndpointCleanupIntent> closeIntents) {
        if (closeIntents.isEmpty()) {
            return data.update(base.configId(), base.revision(), ignored -> next,
                    SfnServerConfig.configBudgets());
        }
        return data.updateRecord(base.configId(), base.revision(), old -> {
            List<EndpointCleanupIntent> cleanup = new ArrayList<>(old.pendingCleanup());
            cleanup.addAll(closeIntents);
            return new AfnMaidConfigRecord(old.recordVersion(), old.configId(), old.deviceId(),
                    old.configOwner(), old.revision() + 1L, old.authorizationEpoch(),
                    old.lastSeenGameTime(), next, old.identityLease(),
                    old.pendingOwnerTransfer(), cleanup, old.retiredIdentities());
        }, SfnServerConfig.configBudgets());
    }

    /**
     * True only when a live session exists for this token that was built from the current record,
     * owner, revision and authorization epoch; expired sessions are purged first so an idle one
     * cannot count.
     */
    private boolean sessionReusable(ServerPlayer player, EntityMaid maid,
                                    long sessionToken, AfnMaidConfigRecord current) {
        synchronized (stageSessions) {
            Map<SessionKey, StageSession> sessions = sessionsFor(player.getServer());
            expireSessions(sessions, currentTick(player.getServer()));
            StageSession session = sessions.get(sessionKey(player, maid, sessionToken));
            return session != null && session.matches(current, player.getUUID(), current.revision());
        }
    }

    /**
     * Screen closed: drops this player's sessions with this token for any maid.
     */
    @Override
    public void close(ServerPlayer player, long sessionToken) {
        discardSession(player, sessionToken);
    }

    /** 把信道绑定的频率引用写入 SavedData；修订号冲突时最多重试 4 次。 */
    public static void commitFrequencyReference(EntityMaid maid, UUID bindingId,
                                                ItemStack first, ItemStack second) {
        // Nothing happens for a null maid or binding id, or when the maid is not on a server
        // level.
        if (maid == null || bindingId == null
                || !(maid.level() instanceof ServerLevel level))
            return;
        AfnMaidConfigSavedData data = AfnMaidConfigSavedData.get(level.getServer());
        // Each attempt rereads the record so a stale revision is retried against the newest
        // config.
        for (int attempt = 0; attempt < 4; ++attempt) {
            AfnMaidConfigRecord current = data.getByMaid(maid.getUUID()).orElse(null);
            if (current == null)
                return;
            ChannelBinding target = current.config().bindings().stream()
                    .filter(binding -> binding.bindingId().equals(bindingId))
                    .findFirst().orElse(null);
            if (target == null)
                return;
            // Both frequency stacks already equal the requested ones by item and components, so no
            // write and no revision bump.
            if (ItemStack.isSameItemSameComponents(target.firstFrequency(), first)
                    && ItemStack.isSameItemSameComponents(target.secondFrequency(), second)) {
                return;
            }
            // The new config is built from the record read in this attempt. The update only
            // applies while the stored revision still equals that record's revision, so the
            // rebuilt record below keeps the other fields of the same config.
            AfnHousekeeperConfig next = withFrequencies(current.config(),
                    bindingId, first, second);
            var result = data.updateRecord(current.configId(), current.revision(), old ->
                    new AfnMaidConfigRecord(old.recordVersion(), old.configId(), old.deviceId(),
                            old.configOwner(), old.revision() + 1L, old.authorizationEpoch(),
                            old.lastSeenGameTime(), next, old.identityLease(),
                            old.pendingOwnerTransfer(), old.pendingCleanup(),
                            old.retiredIdentities()),
                    SfnServerConfig.configBudgets());
            if (result.updated()) {
                TouhouLittleMaidAfn.LOGGER.info(
                        "AFN steward frequency reference of '{}' stored (first={}, second={})",
                        target.alias(), !first.isEmpty(), !second.isEmpty());
                return;
            }
            // Any status other than a stale revision, such as a missing or read-only record, ends
            // the loop without retrying.
            if (result.status()
                    != AfnMaidConfigSavedData.MutationStatus.STALE_REVISION) {
                TouhouLittleMaidAfn.LOGGER.warn(
                        "AFN steward frequency reference write failed ({})",
                        result.status());
                return;
            }
        }
        // Reached only after four stale-revision results in a row.
        TouhouLittleMaidAfn.LOGGER.warn(
                "AFN steward frequency reference write kept losing the revision race");
    }

    private void beginSession(ServerPlayer player, EntityMaid maid,
                              long sessionToken, AfnMaidConfigRecord record) {
        // A zero token means the client has no session, so none is created.
        if (player == null || maid == null || player.getServer() == null || sessionToken == 0L)
            return;
        synchronized (stageSessions) {
            long now = currentTick(player.getServer());
            Map<SessionKey, StageSession> sessions = sessionsFor(player.getServer());
            expireSessions(sessions, now);
            SessionKey key = sessionKey(player, maid, sessionToken);
            // Other sessions of the same player are removed whatever maid or token they belong to,
            // leaving at most one session per player on this server.
            sessions.keySet().removeIf(candidate -> candidate.playerId().equals(player.getUUID())
                    && !candidate.equals(key));
            // The session starts with no staged identities and with the record's revision and
            // authorization epoch, which sessionReusable later compares against the stored record.
            sessions.put(key, new StageSession(record.configId(), record.configOwner(),
                    record.revision(), record.authorizationEpoch(), now));
        }
    }

    /**
     * Removes the session for exactly this player, maid and token. An empty per-server map is
     * removed as well so the outer map holds only servers with live sessions.
     */
    private void discardSession(ServerPlayer player, EntityMaid maid, long sessionToken) {
        if (player == null || maid == null || player.getServer() == null || sessionToken == 0L)
            return;
        synchronized (stageSessions) {
            Map<SessionKey, StageSession> sessions = stageSessions.get(player.getServer());
            if (sessions == null)
                return;
            expireSessions(sessions, currentTick(player.getServer()));
            sessions.remove(sessionKey(player, maid, sessionToken));
            if (sessions.isEmpty())
                stageSessions.remove(player.getServer());
        }
    }

    /**
     * Removes every session of the player carrying this token, whatever the maid, and drops the
     * per-server map once it is empty.
     */
    private void discardSession(ServerPlayer player, long sessionToken) {
        if (player == null || player.getServer() == null || sessionToken == 0L)
            return;
        synchronized (stageSessions) {
            Map<SessionKey, StageSession> sessions = stageSessions.get(player.getServer());
            if (sessions == null)
                return;
            expireSessions(sessions, currentTick(player.getServer()));
            sessions.keySet().removeIf(key -> key.playerId().equals(player.getUUID())
                    && key.sessionToken() == sessionToken);
            if (sessions.isEmpty())
                stageSessions.remove(player.getServer());
        }
    }

    /**
     * Returns the staged ids for the draft's new bindings, creating the session when it is missing
     * or expired. A session for another config or owner is replaced. Blank or repeated draft keys
     * throw StageMergeException with discardSession false.
     */
    private Map<String, BindingIdentity> stagedStateForSave(
            ServerPlayer player, EntityMaid maid, long sessionToken,
            AfnMaidConfigRecord current, AfnHousekeeperDraft requested) {
        synchronized (stageSessions) {
            long now = currentTick(player.getServer());
            Map<SessionKey, StageSession> sessions = sessionsFor(player.getServer());
            expireSessions(sessions, now);
            SessionKey key = sessionKey(player, maid, sessionToken);
            StageSession session = sessions.get(key);
            // A session built for a different config id or owner is thrown away and rebuilt from
            // the current record.
            if (session != null && !session.belongsTo(current, player.getUUID())) {
                sessions.remove(key);
                session = null;
            }
            if (session == null) {
                session = new StageSession(current.configId(), current.configOwner(),
                        current.revision(), current.authorizationEpoch(), now);
                sessions.put(key, session);
            }
            // 收集草稿中新增的信道键；空键或重复键视为无效。
            Set<String> draftKeys = new HashSet<>();
            Set<UUID> existingBindings = new HashSet<>();
            for (ChannelBinding binding : current.config().bindings())
                existingBindings.add(binding.bindingId());
            Set<String> pendingNewKeys = new HashSet<>();
            for (AfnHousekeeperDraft.Binding binding : requested.bindings()) {
                if (binding.key().isBlank() || !draftKeys.add(binding.key()))
                    throw new StageMergeException("invalid_binding", false);
                // A key counts as new when it is not a UUID, or is a UUID that names no stored
                // binding. Example: stored bindings A and B, draft keys A, "tmp-1" and C, so
                // "tmp-1" and C are pending new keys.
                UUID requestedBinding = parseUuid(binding.key());
                if (requestedBinding == null || !existingBindings.contains(requestedBinding))
                    pendingNewKeys.add(binding.key());
            }
            // Identities staged for new bindings that the draft has since deleted are dropped, so
            // the map only covers bindings still in this draft.
            session.bindingIdentities.keySet().retainAll(pendingNewKeys);
            // A new binding keeps its draft key as its id (as rules and behaviours do), so the
            // client's draft, which is kept after a save, and its canvas still name it; only the
            // channel id is chosen here.
            for (String bindingKey : pendingNewKeys) {
                // An existing entry is kept, so a retried save of the same new binding reuses the
                // channel id chosen on the first attempt. A key that is not a UUID gets a random
                // binding id here.
                session.bindingIdentities.computeIfAbsent(bindingKey, ignored ->
                        new BindingIdentity(nonZero(parseUuid(bindingKey)),
                                ChannelBinding.nonZeroRandomUuid()));
            }
            // Touching the session restarts its 12000-tick idle window.
            session.lastAccessTick = now;
            // A copy is returned so later changes to the session map cannot alter the ids
            // fromDraft is using.
            return Map.copyOf(session.bindingIdentities);
        }
    }

    private Map<SessionKey, StageSession> sessionsFor(MinecraftServer server) {
        // Creates the per-server map on first use; callers hold the stageSessions lock.
        return stageSessions.computeIfAbsent(server, ignored -> new HashMap<>());
    }

    private static void expireSessions(Map<SessionKey, StageSession> sessions, long now) {
        // A session is dropped when game time is now earlier than its last access, or when it has
        // been idle 12000 ticks or more. Example: last access 1000 and now 13000 gives 12000, so
        // it expires.
        sessions.entrySet().removeIf(entry -> now < entry.getValue().lastAccessTick
                || now - entry.getValue().lastAccessTick >= STAGE_SESSION_TIMEOUT_TICKS);
    }

    private static long currentTick(MinecraftServer server) {
        // Overworld game time is the single clock for all sessions, whatever dimension the player
        // or maid is in.
        return server.overworld().getGameTime();
    }

    private static SessionKey sessionKey(ServerPlayer player, EntityMaid maid, long sessionToken) {
        return new SessionKey(player.getUUID(), maid.getUUID(), sessionToken);
    }

    private static boolean authorized(ServerPlayer player, EntityMaid maid) {
        // The player must be the maid's owner by both isOwnedBy and a non-null owner UUID equal to
        // the player's, and the maid must be alive and not removed.
        return player != null && maid != null
                && maid.isAlive() && !maid.isRemoved()
                && maid.isOwnedBy(player)
                && maid.getOwnerUUID() != null
                && maid.getOwnerUUID().equals(player.getUUID());
    }

    /**
     * Called after a load and after a committed save, so the maid's synced reference always
     * follows a record this backend handed to the player.
     */
    private static void syncReference(EntityMaid maid, AfnMaidConfigRecord record) {
        // 只同步配置 ID、生命周期世代、信道数量与修订号。
        maid.setAndSyncData(MaidAfnReferenceKey.INSTANCE,
                MaidAfnReference.configured(record.configId(), record.identityLease().lifecycleGeneration(),
                        record.config().bindings().size(), record.revision()));
    }

    /**
     * Converts a stored record into a client draft. Ids become UUID strings, so fromDraft finds
     * each entry again as an existing item. The permission mapping is coarser than the stored
     * policy.
     */
    private static AfnHousekeeperDraft toDraft(AfnMaidConfigRecord record) {
        AfnHousekeeperConfig config = record.config();
        AfnHousekeeperDraft draft = new AfnHousekeeperDraft();
        draft.setRevision(record.revision());
        draft.setEnabled(config.enabled());
        draft.setAutoExecuteEnabled(config.autoExecuteEnabled());
        for (ChannelBinding binding : config.bindings()) {
            AfnHousekeeperDraft.Binding draftBinding =
                    new AfnHousekeeperDraft.Binding(binding.bindingId().toString());
            draftBinding.setAlias(binding.alias());
            draftBinding.setDescription(binding.description());
            draftBinding.setMode(toDraftMode(binding.mode()));
            draftBinding.setValueHint(toDraftHint(binding.valueHint()));
            draftBinding.setAgentVisible(binding.agentVisible());
            draftBinding.setLongSignalEnabled(binding.longSignalEnabled());
            // Read shows only when both read and value disclosure are allowed. Disclosure mirrors
            // read, and pulse, clear and steady output all mirror write, because fromDraft
            // rebuilds the policy from just those two flags.
            boolean read = binding.policy().allowRead() && binding.allowValueDisclosure();
            boolean write = binding.policy().allowWrite();
            draftBinding.setAllowRead(read);
            draftBinding.setAllowValueDisclosure(read);
            draftBinding.setAllowWrite(write);
            draftBinding.setAllowPulse(write);
            draftBinding.setAllowClear(write);
            draftBinding.setAllowSteadyOutput(write);
            draftBinding.setConfirmationPolicy(toDraftConfirmation(binding.policy().writeConfirmation()));
            // The draft cooldown is 0 for a binding whose policy allows logistics dispatch and 20
            // for all others; it is not read from a stored cooldown.
            draftBinding.setCooldownTicks(binding.policy().allowLogisticsDispatch() ? 0 : 20);
            draftBinding.firstFrequency().setDisplay(binding.firstFrequency());
            draftBinding.secondFrequency().setDisplay(binding.secondFrequency());
            draft.bindings().add(draftBinding);
        }
        for (TriggerRule rule : config.triggerRules()) {
            AfnHousekeeperDraft.TriggerRule draftRule =
                    new AfnHousekeeperDraft.TriggerRule(rule.ruleId().toString());
            draftRule.setName(rule.name());
            draftRule.setEnabled(rule.enabled());
            draftRule.setInputBindingKey(rule.inputBindingId().toString());
            draftRule.setCondition(conditionText(rule.condition()));
            draftRule.setAction(actionText(rule.action()));
            draftRule.setCooldownTicks(rule.cooldownTicks());
            for (TriggerBehavior behavior : rule.behaviors()) {
                AfnHousekeeperDraft.Behavior draftBehavior =
                        new AfnHousekeeperDraft.Behavior(behavior.behaviorId().toString());
                // Exhaustive switch over the stored behavior types; the reverse mapping is in
                // toConfigBehaviors.
                draftBehavior.setType(switch (behavior.type()) {
                    case NOTIFY -> AfnHousekeeperDraft.Behavior.Type.NOTIFY;
                    case INTELLIGENT_REMINDER -> AfnHousekeeperDraft.Behavior.Type.INTELLIGENT_REMINDER;
                    case ACTIVATE_CHANNEL -> AfnHousekeeperDraft.Behavior.Type.ACTIVATE_CHANNEL;
                    case WAIT -> AfnHousekeeperDraft.Behavior.Type.WAIT;
                    case MOVE -> AfnHousekeeperDraft.Behavior.Type.MOVE;
                    case WORK -> AfnHousekeeperDraft.Behavior.Type.WORK;
                    case POSE -> AfnHousekeeperDraft.Behavior.Type.POSE;
                    case CLEAR_CHANNEL -> AfnHousekeeperDraft.Behavior.Type.CLEAR_CHANNEL;
                });
                draftBehavior.setContent(behavior.content());
                draftBehavior.setDurationTicks(behavior.durationTicks());
                draftBehavior.setSignalStrength(behavior.signalStrength());
                // A behavior with no target gets an empty key, which resolveBinding cannot match
                // to a binding.
                draftBehavior.setTargetBindingKey(behavior.targetBindingId()
                        .map(UUID::toString).orElse(""));
                draftRule.behaviors().add(draftBehavior);
            }
            draftRule.setValueCondition(rule.valueCondition());
            // 逻辑画布也要回传，否则保存会清空已配置的画布。
            draftRule.setLogicGraph(rule.logicGraph());
            draft.triggers().add(draftRule);
        }
        for (LogisticsProfile profile : config.logisticsProfiles()) {
            AfnHousekeeperDraft.LogisticsProfile draftProfile =
                    new AfnHousekeeperDraft.LogisticsProfile(profile.profileId().toString());
            draftProfile.setName(profile.name());
            draftProfile.setDispatchBindingKey(profile.dispatchBindingId().toString());
            // Comma-joined list; split turns it back into a trimmed list without duplicates.
            draftProfile.setAllowedConfigs(String.join(",", profile.allowedNamedConfigs()));
            draftProfile.setAgentVisible(profile.agentVisible());
            draftProfile.setAllowRawItemSyntax(profile.allowRawItemSyntax());
            draftProfile.setAllowCountOverride(profile.allowCountOverride());
            draftProfile.setAllowAddressOverride(profile.allowAddressOverride());
            draftProfile.setMaxCountPerItem(profile.maxCountPerItem());
            draftProfile.setCooldownTicks(profile.cooldownTicks());
            draftProfile.setConfirmationPolicy(toDraftConfirmation(profile.confirmationPolicy()));
            draft.logisticsProfiles().add(draftProfile);
        }
        for (StockQueryProfile profile : config.stockQueryProfiles()) {
            AfnHousekeeperDraft.StockProfile draftProfile =
                    new AfnHousekeeperDraft.StockProfile(profile.profileId().toString());
            draftProfile.setName(profile.name());
            draftProfile.setTriggerBindingKey(profile.triggerBindingId().toString());
            draftProfile.setResultBindingKey(profile.resultBindingId().toString());
            // REAL_ARRAY is shown as "array", which parseFormat maps back; every other format is
            // its lower-case name.
            draftProfile.setExpectedFormat(switch (profile.expectedFormat()) {
                case REAL_ARRAY -> "array";
                default -> profile.expectedFormat().name().toLowerCase(Locale.ROOT);
            });
            draftProfile.setComponentLabels(String.join(",", profile.orderedComponentLabels()));
            draftProfile.setAgentVisible(profile.agentVisible());
            draftProfile.setAllowValueDisclosure(profile.allowValueDisclosure());
            draftProfile.setSettleTicks(profile.settleTicks());
            draftProfile.setTimeoutTicks(profile.timeoutTicks());
            draftProfile.setConfirmationPolicy(toDraftConfirmation(profile.confirmationPolicy()));
            draft.stockProfiles().add(draftProfile);
        }
        return draft;
    }

    private static AfnHousekeeperDraft retryDraft(AfnHousekeeperDraft requested,
                                                  AfnMaidConfigRecord current) {
        // 重试草稿的频率显示只取已保存的记录。
        AfnHousekeeperDraft retry = requested.copy();
        Map<UUID, ChannelBinding> currentByBinding = new HashMap<>();
        for (ChannelBinding binding : current.config().bindings())
            currentByBinding.put(binding.bindingId(), binding);
        // Frequency displays are always overwritten from the stored record. A binding the record
        // lacks, including any whose key is not a UUID, shows empty stacks.
        for (AfnHousekeeperDraft.Binding source : retry.bindings()) {
            UUID bindingId = parseUuid(source.key());
            ChannelBinding stored = currentByBinding.get(bindingId);
            source.firstFrequency().setDisplay(stored == null ? ItemStack.EMPTY : stored.firstFrequency());
            source.secondFrequency().setDisplay(stored == null ? ItemStack.EMPTY : stored.secondFrequency());
        }
        return retry;
    }

    /**
     * Builds the next config from a draft. Existing entries are matched by UUID key against the
     * current record; new bindings take staged ids. Draft keys are mapped to binding ids so rules
     * and profiles resolve references. Entries whose references cannot be resolved are left out.
     */
    private static AfnHousekeeperConfig fromDraft(AfnHousekeeperDraft draft,
                                                  AfnMaidConfigRecord current,
                                                  Map<String, BindingIdentity> stagedBindingIds) {
        Map<UUID, ChannelBinding> currentByBinding = new HashMap<>();
        for (ChannelBinding binding : current.config().bindings())
            currentByBinding.put(binding.bindingId(), binding);
        // Every binding named as the dispatch channel of a logistics profile in this draft becomes
        // a logistics binding below, whatever its own read and write flags say.
        Set<String> logisticsSourceKeys = new HashSet<>();
        for (AfnHousekeeperDraft.LogisticsProfile profile : draft.logisticsProfiles()) {
            if (!profile.dispatchBindingKey().isBlank())
                logisticsSourceKeys.add(profile.dispatchBindingKey());
        }

        List<ChannelBinding> bindings = new ArrayList<>();
        Map<String, UUID> bindingIdsByKey = new HashMap<>();
        for (AfnHousekeeperDraft.Binding source : draft.bindings()) {
            if (source.key().isBlank() || bindingIdsByKey.containsKey(source.key()))
                throw new IllegalArgumentException("Duplicate or empty binding key");
            UUID draftId = parseUuid(source.key());
            ChannelBinding old = draftId == null ? null : currentByBinding.get(draftId);
            // Only a binding the record lacks takes a staged identity; an existing one keeps its
            // binding id, channel id and generation.
            BindingIdentity createdIdentity = old == null
                    ? stagedBindingIds.get(source.key()) : null;
            if (old == null && createdIdentity == null)
                throw new IllegalArgumentException("Missing staged binding identity");
            UUID bindingId = old == null ? createdIdentity.bindingId() : old.bindingId();
            UUID channel = old == null ? createdIdentity.channelId() : old.channelId();
            // 新信道世代从 1 开始，旧信道沿用原世代。
            long generation = old == null ? 1L : old.generation();
            // A blank alias becomes "信道 N", where N counts the bindings accepted so far; the third
            // accepted binding gets "信道 3".
            String alias = source.alias().isBlank()
                    ? "信道 " + (bindings.size() + 1) : source.alias();
            boolean logistics = logisticsSourceKeys.contains(source.key());
            // The mode comes from the permission flags, not from a draft mode field. Read with
            // write gives TRANSCEIVE, write alone or logistics gives SEND, and anything else,
            // including neither flag, gives RECEIVE.
            boolean requestedReceive = !logistics && source.allowRead();
            boolean requestedSend = logistics || source.allowWrite();
            ChannelMode mode = requestedReceive && requestedSend
                    ? ChannelMode.TRANSCEIVE
                    : requestedSend ? ChannelMode.SEND : ChannelMode.RECEIVE;
            // A logistics binding gets a policy with only the sixth flag set. Other bindings take
            // read from the draft and copy the write flag into the next four flags. All three
            // confirmation policies are ALWAYS either way.
            BindingPolicy policy = logistics
                    ? new BindingPolicy(false, false, false, false, false, true,
                    ConfirmationPolicy.ALWAYS, ConfirmationPolicy.ALWAYS, ConfirmationPolicy.ALWAYS)
                    : new BindingPolicy(source.allowRead(), source.allowWrite(), source.allowWrite(),
                    source.allowWrite(), source.allowWrite(), false,
                    ConfirmationPolicy.ALWAYS, ConfirmationPolicy.ALWAYS, ConfirmationPolicy.ALWAYS);
            // Bindings built from a draft always carry no steady output.
            Optional<ChannelTransmission> steady = Optional.empty();
            // 物流调度信道不启用长效信号。
            boolean longSignal = source.longSignalEnabled() && !logistics;
            // A new binding starts with empty frequencies; an existing one starts with its stored
            // pair.
            ItemStack firstFrequency = old == null ? ItemStack.EMPTY : old.firstFrequency();
            ItemStack secondFrequency = old == null ? ItemStack.EMPTY : old.secondFrequency();
            ItemStack firstDraft = source.firstFrequency().display();
            ItemStack secondDraft = source.secondFrequency().display();
            // 只接受草稿中的频率板，否则保留已保存的频率。
            if (AFNChannelApi.isFrequencyBoard(firstDraft))
                firstFrequency = firstDraft;
            if (AFNChannelApi.isFrequencyBoard(secondDraft))
                secondFrequency = secondDraft;
            // Value disclosure is stored equal to the policy's read flag, which is false for every
            // logistics binding.
            ChannelBinding binding = new ChannelBinding(bindingId, channel, generation, alias,
                    source.description(), firstFrequency, secondFrequency, mode,
                    toApiHint(source.valueHint()), policy, source.agentVisible(),
                    policy.allowRead(), longSignal, steady);
            bindings.add(binding);
            // Later lookups resolve rule, behavior and profile references by draft key through
            // this map, including keys of new bindings.
            bindingIdsByKey.put(source.key(), bindingId);
        }

        List<TriggerRule> triggers = new ArrayList<>();
        for (AfnHousekeeperDraft.TriggerRule source : draft.triggers()) {
            // 画布事件节点的配置优先于卡片上的输入信道、冷却与条件。
            CanvasGraph graph = CanvasGraph.parse(source.logicGraph());
            String executableInputKey = source.inputBindingKey();
            String executableCooldown = source.cooldownTicks();
            String executableCondition = source.valueCondition();
            // The event node tied to this rule's key is preferred. Any event node in the graph is
            // the fallback, and with none the card values stay.
            CanvasGraph.Node event = graph.eventNode("$event:" + source.key())
                    .or(() -> graph.eventNode())
                    .orElse(null);
            if (event != null) {
                executableInputKey = graph.configString(event.id(), "inputBindingKey")
                        .orElse(executableInputKey);
                executableCooldown = graph.configString(event.id(), "cooldownTicks")
                        .orElse(executableCooldown);
                // The canvas "valueCondition" setting wins over "condition", and either wins over
                // the card's value condition.
                executableCondition = graph.configString(event.id(), "valueCondition")
                        .or(() -> graph.configString(event.id(), "condition"))
                        .orElse(executableCondition);
            }

            // Null when the key is not a UUID, which makes the rule new even if it matches a
            // stored rule by name.
            UUID ruleId = parseUuid(source.key());
            TriggerRule old = findTrigger(current.config().triggerRules(), ruleId);
            // A blank condition or action text takes the stored rule's summary; for a new rule it
            // becomes "rising" or "notify_owner".
            String conditionText = source.condition().isBlank()
                    ? (old == null ? "rising" : conditionText(old.condition()))
                    : source.condition();
            String actionText = source.action().isBlank()
                    ? (old == null ? "notify_owner" : actionText(old.action()))
                    : source.action();
            // The input is the binding named by the input key, else the old rule's input binding,
            // but only while that binding exists in the new list.
            UUID input = resolveBinding(executableInputKey, bindingIdsByKey,
                    old == null ? null : old.inputBindingId(), bindings);
            // 画布拥有本地事件（时间、位置、主人、附近女仆）的规则不监听信道。
            if (input == null && ruleId != null && CanvasEventCondition.hasOwnedEvent(graph, ruleId))
                input = TriggerRule.NO_INPUT_BINDING;
            // Tried only when the input did not resolve and the canvas has no local event owned by
            // this rule.
            if (input == null) {
                // 输入信道无法解析时沿用旧监听信道，否则退回第一个可接收的信道。
                input = fallbackListenerBinding(old, bindings);
                if (input != null) {
                    TouhouLittleMaidAfn.LOGGER.warn(
                            "AFN steward rule '{}' kept with a fallback listener channel",
                            source.name());
                }
            }
            // A rule with no resolvable input, no local canvas event and no binding to fall back on
            // is dropped from the saved config without an error.
            if (input == null)
                continue;
            // An existing rule keeps its stored action, stable ticks and debounce ticks. Its
            // condition changes only when the draft names a different channel trigger mode.
            if (old != null) {
                TriggerRule.Condition condition = triggerCondition(conditionText, old.condition());
                // Warns when the condition text names no trigger mode and differs from the stored
                // summary, or when the action text differs. Either way the stored structure is
                // kept.
                if (ChannelTriggerMode.parse(conditionText).isEmpty()
                        && !sameTriggerSummary(conditionText, conditionText(old.condition()))
                        || !sameTriggerSummary(actionText, actionText(old.action()))) {
                    TouhouLittleMaidAfn.LOGGER.warn(
                            "AFN steward rule '{}' kept its structured condition/action "
                                    + "(summary edits are read-only)", source.name());
                }
                // 行为链取自界面中的列表；动作保持原有结构。
                List<TriggerBehavior> behaviors = toConfigBehaviors(source, old, bindingIdsByKey, bindings);
                // Existing rules keep their stored action, stable ticks and debounce ticks, and
                // their condition unless the draft names a channel trigger mode. The name, input,
                // enabled flag, behaviors, value condition, cooldown and canvas come from the draft.
                triggers.add(new TriggerRule(old.ruleId(), nonBlank(source.name(), old.name()),
                        input, source.enabled(), condition, old.action(), behaviors,
                        executableCondition, old.minimumStableTicks(),
                        old.debounceTicks(), executableCooldown, source.logicGraph()));
                continue;
            }
            // 新建规则按草稿的触发方式建立条件；无法识别的摘要使用上升沿条件。
            if (ChannelTriggerMode.parse(conditionText).isEmpty()) {
                TouhouLittleMaidAfn.LOGGER.warn(
                        "AFN steward new rule '{}' forced to the rising condition "
                                + "(the condition names no channel trigger mode)", source.name());
            }
            TriggerRule.Condition condition = triggerCondition(conditionText, new TriggerRule.Condition(
                    TriggerRule.ConditionType.RISING, 0.0D, 0.0D, ""));
            // New rules always notify the owner. With a blank draft action, actionText is already
            // "notify_owner", and that string becomes the action's last field.
            TriggerRule.Action action = new TriggerRule.Action(
                    TriggerRule.ActionType.NOTIFY_OWNER, Optional.empty(), Optional.empty(),
                    Optional.empty(), 0, nonBlank(actionText, "AFN 触发规则已执行"));
            List<TriggerBehavior> behaviors = toConfigBehaviors(source, null, bindingIdsByKey, bindings);
            // A non-UUID key gets a random rule id. A blank name becomes "规则 N", where N counts
            // the rules kept so far.
            TriggerRule created = new TriggerRule(nonZero(ruleId), nonBlank(source.name(),
                    "规则 " + (triggers.size() + 1)), input, source.enabled(), condition, action, behaviors,
                    executableCondition, 0, 0, executableCooldown, source.logicGraph());
            triggers.add(created);
        }

        List<LogisticsProfile> logistics = new ArrayList<>();
        for (AfnHousekeeperDraft.LogisticsProfile source : draft.logisticsProfiles()) {
            // Profile keys that are not UUIDs get a random id, so such a profile never matches a
            // stored one.
            UUID identity = nonZero(parseUuid(source.key()));
            LogisticsProfile old = findLogistics(current.config().logisticsProfiles(), identity);
            UUID dispatch = resolveBinding(source.dispatchBindingKey(), bindingIdsByKey,
                    old == null ? null : old.dispatchBindingId(), bindings);
            // A profile is dropped when its dispatch binding does not resolve or lacks logistics
            // dispatch permission in the new bindings.
            if (dispatch == null || !isLogisticsBinding(bindings, dispatch))
                continue;
            List<String> configs = split(source.allowedConfigs());
            // An existing profile keeps its enabled flag and a new one starts enabled. Max count
            // per item is raised to at least 1 and cooldown to at least 0.
            logistics.add(new LogisticsProfile(identity, nonBlank(source.name(),
                    "调配 " + (logistics.size() + 1)), dispatch,
                    old == null || old.enabled(), source.agentVisible(),
                    toApiConfirmation(source.confirmationPolicy()), configs, source.allowRawItemSyntax(),
                    source.allowCountOverride(), Math.max(1, source.maxCountPerItem()),
                    source.allowAddressOverride(), Math.max(0, source.cooldownTicks())));
        }

        List<StockQueryProfile> stock = new ArrayList<>();
        for (AfnHousekeeperDraft.StockProfile source : draft.stockProfiles()) {
            UUID identity = nonZero(parseUuid(source.key()));
            StockQueryProfile old = findStock(current.config().stockQueryProfiles(), identity);
            // Both the trigger and the result binding must resolve, by draft key or by the old
            // profile's ids; otherwise the profile is dropped.
            UUID trigger = resolveBinding(source.triggerBindingKey(), bindingIdsByKey,
                    old == null ? null : old.triggerBindingId(), bindings);
            UUID result = resolveBinding(source.resultBindingKey(), bindingIdsByKey,
                    old == null ? null : old.resultBindingId(), bindings);
            if (trigger == null || result == null)
                continue;
            StockQueryProfile.ExpectedFormat format = parseFormat(source.expectedFormat(), old);
            // A blank name becomes "存量 N". Settle ticks are clamped to at least 0 and timeout
            // ticks to at least 1.
            stock.add(new StockQueryProfile(identity, nonBlank(source.name(),
                    "存量 " + (stock.size() + 1)), trigger, result,
                    old == null || old.enabled(), source.agentVisible(),
                    source.allowValueDisclosure(), toApiConfirmation(source.confirmationPolicy()),
                    format, split(source.componentLabels()),
                    Math.max(0, source.settleTicks()),
                    Math.max(1, source.timeoutTicks())));
        }
        // The config is always stamped with the current schema version, whatever version the
        // stored config had.
        return new AfnHousekeeperConfig(AfnHousekeeperConfig.CURRENT_SCHEMA_VERSION,
                draft.enabled(), draft.autoExecuteEnabled(), bindings, triggers,
                logistics, stock);
    }

    /**
     * 把当前菜单中选中信道的频率板写入配置；菜单未选中或找不到对应信道时原样返回。
     */
    private static AfnHousekeeperConfig applyMenuFrequencies(Player player, AfnHousekeeperConfig config) {
        // Only applies while the saving player has this housekeeper menu open; a save sent without
        // the menu leaves frequencies as fromDraft produced them.
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(serverPlayer.containerMenu instanceof AfnHousekeeperMenu menu)) {
            return config;
        }
        UUID selected = menu.frequencyBindingId();
        if (selected == null)
            return config;
        ChannelBinding binding = null;
        for (ChannelBinding candidate : config.bindings()) {
            if (candidate.bindingId().equals(selected)) {
                binding = candidate;
                break;
            }
        }
        if (binding == null) {
            TouhouLittleMaidAfn.LOGGER.warn(
                    "AFN steward save has no binding for the mirrored selection {}; "
                            + "reference boards were not applied", selected);
            return config;
        }
        // Menu slots 0 and 1 supply the first and second frequency of the selected binding,
        // replacing what the draft carried for it.
        ItemStack first = menu.frequencySlotStack(0);
        ItemStack second = menu.frequencySlotStack(1);
        boolean refsChanged = !ItemStack.isSameItemSameComponents(binding.firstFrequency(), first)
                || !ItemStack.isSameItemSameComponents(binding.secondFrequency(), second);
        if (refsChanged) {
            TouhouLittleMaidAfn.LOGGER.info(
                    "AFN steward save commits frequency references for '{}' (first={}, second={})",
                    binding.alias(), !first.isEmpty(), !second.isEmpty());
            // 空槽位会清除已有频率板，只记录警告，不阻断保存。
            if (!binding.firstFrequency().isEmpty() && first.isEmpty()
                    || !binding.secondFrequency().isEmpty() && second.isEmpty()) {
                TouhouLittleMaidAfn.LOGGER.warn(
                        "AFN steward save clears reference boards of '{}' from empty menu slots",
                        binding.alias());
            }
        }
        // The menu stacks are applied even when unchanged, producing an equal config. Empty slots
        // clear the stored boards.
        return withFrequencies(config, selected, first, second);
    }

    private static AfnHousekeeperConfig withFrequencies(
            AfnHousekeeperConfig config, UUID bindingId, ItemStack first, ItemStack second) {
        // Copies the config with only the matching binding's two frequency stacks replaced. With
        // no matching id the result equals the input.
        List<ChannelBinding> bindings = new ArrayList<>(config.bindings().size());
        for (ChannelBinding binding : config.bindings()) {
            bindings.add(binding.bindingId().equals(bindingId)
                    ? new ChannelBinding(binding.bindingId(), binding.channelId(), binding.generation(), binding.alias(),
                    binding.description(), first, second, binding.mode(), binding.valueHint(),
                    binding.policy(), binding.agentVisible(), binding.allowValueDisclosure(),
                    binding.longSignalEnabled(), binding.steadyOutput())
                    : binding);
        }
        return new AfnHousekeeperConfig(config.configSchemaVersion(), config.enabled(),
                config.autoExecuteEnabled(), bindings, config.triggerRules(),
                config.logisticsProfiles(), config.stockQueryProfiles());
    }

    private static String validateChannelAccess(AfnHousekeeperConfig config, UUID owner) {
        // Checks every binding's frequency pair against the owner's access, then each activation
        // behavior's target. The first failure code is returned. An exception from the channel API
        // becomes "channel_access_unavailable", so an unavailable API blocks the save rather than
        // passing it.
        try {
            for (ChannelBinding binding : config.bindings()) {
                ChannelAccess access = AFNChannelApi.accessFor(ChannelFrequencyPair.of(
                        binding.firstFrequency(), binding.secondFrequency()), owner);
                if (binding.mode().canReceive() && !access.canRead())
                    return "channel_no_read_permission";
                if (binding.mode().canSend() && !access.canWrite())
                    return "channel_no_write_permission";
            }
            for (TriggerRule rule : config.triggerRules()) {
                for (TriggerBehavior behavior : rule.behaviors()) {
                    // 只有激活信道的行为需要目标信道的写权限。
                    if (behavior.type() != TriggerBehavior.Type.ACTIVATE_CHANNEL)
                        continue;
                    ChannelBinding target = behavior.targetBindingId()
                            .flatMap(id -> config.bindings().stream()
                                    .filter(binding -> binding.bindingId().equals(id))
                                    .findFirst())
                            .orElse(null);
                    // The target must exist, be able to send, and allow both write and pulse. A
                    // missing target left by toConfigBehaviors is rejected here.
                    if (target == null || !target.mode().canSend()
                            || !target.policy().allowWrite()
                            || !target.policy().allowPulse()) {
                        return "trigger_target_not_available";
                    }
                    ChannelAccess access = AFNChannelApi.accessFor(ChannelFrequencyPair.of(
                            target.firstFrequency(), target.secondFrequency()), owner);
                    if (!access.canWrite())
                        return "channel_no_write_permission";
                }
            }
            return "";
        } catch (RuntimeException | LinkageError exception) {
            TouhouLittleMaidAfn.LOGGER.debug(
                    "AFN channel access validation failed", exception);
            return "channel_access_unavailable";
        }
    }

    private static boolean endpointShapeChanged(AfnHousekeeperConfig old,
                                                AfnHousekeeperConfig next) {
        // Different sizes always count as a change. With equal sizes, a changed shape means some
        // old binding id is missing from the next config or differs in channel, mode, frequencies
        // or long-signal flag.
        if (old.bindings().size() != next.bindings().size())
            return true;
        for (ChannelBinding previous : old.bindings()) {
            ChannelBinding candidate = next.bindings().stream()
                    .filter(binding -> binding.bindingId().equals(previous.bindingId()))
                    .findFirst().orElse(null);
            if (candidate == null
                    || !previous.channelId().equals(candidate.channelId())
                    || previous.mode() != candidate.mode()
                    || !sameBindingFrequencies(previous, candidate)
                    || previous.longSignalEnabled() != candidate.longSignalEnabled()) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameBindingFrequencies(ChannelBinding left, ChannelBinding right) {
        return ItemStack.isSameItemSameComponents(left.firstFrequency(), right.firstFrequency())
                && ItemStack.isSameItemSameComponents(left.secondFrequency(), right.secondFrequency());
    }

    /**
     * Builds the endpoint transition. Phase one disables long signals that must end and collects
     * deleted bindings. Phase two requests long signals that are new, changed or re-enabled.
     * Handles are collected even on failure so rollback can undo partial work.
     */
    private static Transition prepareTransition(ServerPlayer player, EntityMaid maid,
                                                AfnMaidConfigRecord current,
                                                AfnHousekeeperConfig next) {
        List<EndpointHandle> oldDisabled = new ArrayList<>();
        List<EndpointHandle> newlyEnabled = new ArrayList<>();
        List<EndpointHandle> removed = new ArrayList<>();
        try {
            // 阶段 1：先停用所有不再适用的长效订阅，避免一次保存中新旧订阅并存。
            for (ChannelBinding old : current.config().bindings()) {
                ChannelBinding replacement = next.bindings().stream()
                        .filter(binding -> binding.bindingId().equals(old.bindingId()))
                        .findFirst().orElse(null);
                boolean deleted = replacement == null;
                boolean shapeChanged = !deleted
                        && (!sameBindingFrequencies(old, replacement)
                        || old.mode() != replacement.mode()
                        || !old.channelId().equals(replacement.channelId()));
                // A long signal has to go when its binding is deleted or reshaped, when the new
                // binding turns it off, or when the whole config is being disabled.
                boolean mustDisable = old.longSignalEnabled()
                        && (deleted || shapeChanged || !replacement.longSignalEnabled()
                        || !next.enabled());
                // Kept bindings that need no disable are not touched in phase one.
                if (!mustDisable && !deleted)
                    continue;
                EndpointHandle handle = endpointFor(
                        maid, current, old);
                if (mustDisable) {
                    // 先登记再撤销；中途抛出时回滚仍能恢复旧订阅。
                    oldDisabled.add(handle);
                    LongSignalStatus status =
                            handle.endpoint().disableLongSignal();
                    // The endpoint still reports a registration after the disable request, so the
                    // transition fails with "long_signal_disable_pending" before any new signal is
                    // requested.
                    if (status.registered())
                        return Transition.failure(
                                "long_signal_disable_pending", oldDisabled,
                                newlyEnabled, removed);
                }
                if (deleted) {
                    // 删除的信道只登记，提交后才关闭。
                    removed.add(handle);
                } else {
                    // A kept binding's endpoint is only detached here; its long signal may be
                    // requested again in phase two.
                    handle.detachQuietly();
                }
            }
            // 阶段 2：旧订阅撤销后再注册新启用的长效订阅。
            for (ChannelBinding target : next.bindings()) {
                ChannelBinding old = current.config().bindings().stream()
                        .filter(binding -> binding.bindingId().equals(target.bindingId()))
                        .findFirst().orElse(null);
                // Nothing is requested when the binding has no long signal or the config is
                // disabled.
                if (!target.longSignalEnabled() || !next.enabled())
                    continue;
                boolean changed = old == null || !sameBindingFrequencies(old, target)
                        || old.mode() != target.mode()
                        || !old.channelId().equals(target.channelId());
                // An unchanged binding whose long signal was already active in an enabled config
                // keeps it as is.
                if (old != null && old.longSignalEnabled() && current.config().enabled()
                        && !changed)
                    continue;
                EndpointHandle handle = endpointFor(
                        maid, current, target);
                newlyEnabled.add(handle);
                LongSignalStatus status = handle.endpoint().requestLongSignal(player);
                // The first rejected request fails the whole transition, with the reason mapped to
                // a status code.
                if (!status.registered()) {
                    return Transition.failure(longSignalStatusCode(status), oldDisabled,
                            newlyEnabled, removed);
                }
            }
        } catch (RuntimeException | LinkageError exception) {
            TouhouLittleMaidAfn.LOGGER.debug(
                    "AFN maid endpoint transition rejected", exception);
            return Transition.failure("long_signal_unavailable", oldDisabled,
                    newlyEnabled, removed);
        }
        return Transition.success(oldDisabled, newlyEnabled, removed);
    }

    private static String longSignalStatusCode(LongSignalStatus status) {
        // Reasons are matched by enum constant name. A null status or reason, or an unlisted name,
        // becomes "long_signal_rejected".
        if (status == null || status.reason() == null)
            return "long_signal_rejected";
        return switch (status.reason().name()) {
            case "FEATURE_DISABLED" -> "long_signal_disabled";
            case "INVALID_CHANNEL" -> "long_signal_invalid_channel";
            case "NO_WRITE_PERMISSION" -> "long_signal_no_write_permission";
            case "OWNER_QUOTA_EXCEEDED" -> "long_signal_quota_exceeded";
            default -> "long_signal_rejected";
        };
    }

    /**
     * Creates and attaches an endpoint at the maid's block position, identified by the record's
     * device id and the binding's channel id. Whether a long signal was already registered is
     * recorded for rollback. If attaching or probing throws, the endpoint is detached and the
     * failure rethrown.
     */
    private static EndpointHandle endpointFor(EntityMaid maid, AfnMaidConfigRecord record,
                                              ChannelBinding binding) {
        if (!(maid.level() instanceof ServerLevel level))
            throw new IllegalStateException("maid is not on a server level");
        ChannelFrequencyPair frequency = ChannelFrequencyPair.of(
                binding.firstFrequency(), binding.secondFrequency());
        AfnBindingDescriptor descriptor = new AfnBindingDescriptor(
                binding.alias(), frequency,
                new ChannelIdentity(record.deviceId(), binding.channelId()), binding.mode());
        AfnEndpointFacade endpoint = AfnEndpointFacade.create(
                level, maid.blockPosition(), descriptor);
        try {
            endpoint.attach();
            boolean registered;
            try {
                registered =
                        endpoint.longSignalStatus().registered();
            } catch (RuntimeException | LinkageError ignored) {
                // 状态探测不应阻断保存；不确定时按未注册处理。
                registered = false;
            }
            return new EndpointHandle(endpoint, registered,
                    record, binding, level.dimension().location(),
                    maid.blockPosition().asLong());
        } catch (RuntimeException | LinkageError failure) {
            try {
                endpoint.detach();
            } catch (RuntimeException | LinkageError detachFailure) {
                failure.addSuppressed(detachFailure);
            }
            throw failure;
        }
    }

    /** 一次停用/启用事务中持有的端点。失败时恢复旧订阅，提交后关闭已删除的端点。 */
    private record EndpointHandle(
            AfnEndpointFacade endpoint, boolean registeredBefore,
            AfnMaidConfigRecord record, ChannelBinding binding,
            ResourceLocation dimension, long packedPosition) {
        /**
         * Captures everything needed to find and close this endpoint later without the live
         * handle: config, device, channel, epoch, lifecycle and binding generations, dimension,
         * position, frequencies and mode. Each intent gets a random id.
         */
        private EndpointCleanupIntent closeIntent() {
            return new EndpointCleanupIntent(
                    EndpointCleanupIntent.CURRENT_VERSION, UUID.randomUUID(), CleanupAction.CLOSE_ENDPOINT,
                    CleanupContinuation.FINISH_BINDING_DELETE, true,
                    record.configId(), binding.bindingId(), record.deviceId(),
                    binding.channelId(), record.authorizationEpoch(),
                    record.identityLease().lifecycleGeneration(),
                    binding.generation(), dimension, packedPosition,
                    binding.firstFrequency(), binding.secondFrequency(), binding.mode());
        }

        private void detachQuietly() {
            try {
                endpoint.detach();
            } catch (RuntimeException | LinkageError ignored) {
                // 分离失败不影响保存。
            }
        }

        /**
         * Tries a permanent close. If the endpoint still does not report closed, it is at least
         * detached. Any failures are logged at debug level and never thrown.
         */
        private void closeQuietly() {
            Throwable failure = null;
            try {
                endpoint.closePermanently();
            } catch (RuntimeException | LinkageError exception) {
                failure = exception;
            }
            if (!endpoint.closed()) {
                // 未能完全关闭时至少分离端点。
                try {
                    endpoint.detach();
                } catch (RuntimeException | LinkageError exception) {
                    if (failure == null) {
                        failure = exception;
                    } else {
                        failure.addSuppressed(exception);
                    }
                }
            }
            if (failure != null)
                TouhouLittleMaidAfn.LOGGER.debug(
                        "AFN removed maid endpoint close deferred", failure);
        }
    }

    /**
     * Outcome of prepareTransition. Handle lists are copied on construction, so later changes to
     * the builder lists do not reach them.
     */
    private static final class Transition {
        private final boolean success;
        private final String status;
        private final List<EndpointHandle> oldDisabled;
        private final List<EndpointHandle> newlyEnabled;
        private final List<EndpointHandle> removed;

        private Transition(boolean success, String status, List<EndpointHandle> oldDisabled,
                           List<EndpointHandle> newlyEnabled,
                           List<EndpointHandle> removed) {
            this.success = success;
            this.status = status;
            this.oldDisabled = List.copyOf(oldDisabled);
            this.newlyEnabled = List.copyOf(newlyEnabled);
            this.removed = List.copyOf(removed);
        }

        private static Transition success() {
            // A success with no handles, used when the save changes no endpoint; commit, rollback
            // and closeIntents then do nothing.
            return new Transition(true, "", List.of(), List.of(), List.of());
        }

        private static Transition success(
                List<EndpointHandle> oldDisabled,
                List<EndpointHandle> newlyEnabled, List<EndpointHandle> removed) {
            return new Transition(true, "", oldDisabled, newlyEnabled, removed);
        }

        private static Transition failure(String status, List<EndpointHandle> oldDisabled,
                                          List<EndpointHandle> newlyEnabled,
                                          List<EndpointHandle> removed) {
            return new Transition(false, status, oldDisabled, newlyEnabled, removed);
        }

        private String status() {
            return status;
        }

        private boolean isSuccess() {
            return success;
        }

        private List<EndpointCleanupIntent> closeIntents() {
            // One cleanup intent per removed binding handle; none when nothing was deleted.
            if (removed.isEmpty())
                return List.of();
            List<EndpointCleanupIntent> result = new ArrayList<>(removed.size());
            for (EndpointHandle handle : removed)
                result.add(handle.closeIntent());
            return List.copyOf(result);
        }

        private void commit() {
            // 关闭已删除的端点，其余端点只分离。
            for (EndpointHandle handle : removed)
                handle.closeQuietly();
            oldDisabled.forEach(EndpointHandle::detachQuietly);
            newlyEnabled.forEach(EndpointHandle::detachQuietly);
        }

        private void rollback(ServerPlayer player, EntityMaid maid,
                              AfnMaidConfigRecord current) {
            // Newly enabled endpoints lose their long signal unless it was already registered
            // before this save, and are detached. Then previously registered old signals are
            // requested again. Removed endpoints are only detached, so deleted bindings stay open
            // until cleanup. Failures are ignored so every handle is visited.
            for (EndpointHandle handle : newlyEnabled) {
                if (!handle.registeredBefore()) {
                    try {
                        handle.endpoint().disableLongSignal();
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                }
                handle.detachQuietly();
            }
            // 恢复之前已注册的旧订阅。
            for (EndpointHandle handle : oldDisabled) {
                if (handle.registeredBefore()) {
                    try {
                        handle.endpoint().requestLongSignal(player);
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                }
                handle.detachQuietly();
            }
            // 待删除的端点只分离，不关闭。
            removed.forEach(EndpointHandle::detachQuietly);
        }
    }

    /**
     * 后端再次确认调度信道确为物流专用，防止绕过界面。
     */
    private static boolean isLogisticsBinding(List<ChannelBinding> bindings, UUID bindingId) {
        // True only when some binding with this id allows logistics dispatch.
        return bindings.stream().anyMatch(binding -> binding.bindingId().equals(bindingId)
                && binding.policy().allowLogisticsDispatch());
    }

    private static UUID fallbackListenerBinding(
            TriggerRule old, List<ChannelBinding> bindings) {
        // The old input binding is kept while it still exists. Otherwise the first receive-capable
        // binding is used, else the first binding, else null. Example: bindings [SEND x, RECEIVE
        // y] with the old input deleted gives y.
        if (old != null && bindings.stream()
                .anyMatch(binding -> binding.bindingId().equals(old.inputBindingId())))
            return old.inputBindingId();
        return bindings.stream()
                .filter(binding -> binding.mode().canReceive())
                .map(ChannelBinding::bindingId)
                .findFirst()
                .orElseGet(() -> bindings.isEmpty() ? null : bindings.getFirst().bindingId());
    }

    private static UUID resolveBinding(String key, Map<String, UUID> ids,
                                       UUID existing, List<ChannelBinding> bindings) {
        // A draft key wins over the stored id. Either way the id must name a binding in the new
        // list, so a reference to a deleted binding yields null.
        UUID requested = ids.get(key);
        if (requested == null)
            requested = existing;
        if (requested == null)
            return null;
        UUID chosen = requested;
        return bindings.stream().anyMatch(binding -> binding.bindingId().equals(chosen))
                ? chosen : null;
    }

    private static TriggerRule findTrigger(List<TriggerRule> rules, UUID id) {
        // Null ids, such as those from non-UUID keys, never match a stored entry.
        return id == null ? null : rules.stream()
                .filter(rule -> rule.ruleId().equals(id)).findFirst().orElse(null);
    }

    private static LogisticsProfile findLogistics(
            List<LogisticsProfile> profiles, UUID id) {
        return id == null ? null : profiles.stream()
                .filter(profile -> profile.profileId().equals(id)).findFirst().orElse(null);
    }

    private static StockQueryProfile findStock(
            List<StockQueryProfile> profiles, UUID id) {
        return id == null ? null : profiles.stream()
                .filter(profile -> profile.profileId().equals(id)).findFirst().orElse(null);
    }

    private static String conditionText(TriggerRule.Condition condition) {
        // Summary text, for example a RISING condition with operand 0.0 gives "rising:0.0"; only
        // type and numeric operand are shown.
        return condition.type().name().toLowerCase(Locale.ROOT)
                + ":" + condition.numericOperand();
    }

    /**
     * The channel trigger mode the draft names (rising, falling, value changed, boolean changed) as
     * a condition; the stored condition when the text names no mode or the stored type.
     */
    private static TriggerRule.Condition triggerCondition(String text, TriggerRule.Condition stored) {
        // Only a named mode of a different type replaces the stored condition, with zero operands
        // and empty text. Naming the same type keeps the stored condition and its operands.
        return ChannelTriggerMode.parse(text).filter(mode -> mode.conditionType() != stored.type())
                .map(mode -> new TriggerRule.Condition(mode.conditionType(), 0.0D, 0.0D, ""))
                .orElse(stored);
    }

    private static String actionText(TriggerRule.Action action) {
        return action.type().name().toLowerCase(Locale.ROOT);
    }

    /**
     * Builds the stored behavior chain from the draft list. An existing rule whose action is not
     * NOTIFY_OWNER stores none; new rules always take the chain.
     */
    private static List<TriggerBehavior> toConfigBehaviors(
            AfnHousekeeperDraft.TriggerRule source, TriggerRule old,
            Map<String, UUID> bindingIdsByKey, List<ChannelBinding> bindings) {
        // 旧规则的动作不是通知时不保存行为链。
        if (old != null && old.action().type() != TriggerRule.ActionType.NOTIFY_OWNER)
            return List.of();
        ArrayList<TriggerBehavior> behaviors = new ArrayList<>();
        for (AfnHousekeeperDraft.Behavior behavior : source.behaviors()) {
            // Exhaustive switch, the reverse of the mapping in toDraft.
            TriggerBehavior.Type type = switch (behavior.type()) {
                case NOTIFY -> TriggerBehavior.Type.NOTIFY;
                case INTELLIGENT_REMINDER -> TriggerBehavior.Type.INTELLIGENT_REMINDER;
                case ACTIVATE_CHANNEL -> TriggerBehavior.Type.ACTIVATE_CHANNEL;
                case WAIT -> TriggerBehavior.Type.WAIT;
                case MOVE -> TriggerBehavior.Type.MOVE;
                case WORK -> TriggerBehavior.Type.WORK;
                case POSE -> TriggerBehavior.Type.POSE;
                case CLEAR_CHANNEL -> TriggerBehavior.Type.CLEAR_CHANNEL;
            };
            // 激活信道的内容按输出语法规范化，其余去除首尾空白。
            String storedContent = type == TriggerBehavior.Type.ACTIVATE_CHANNEL
                    ? BehaviorOutputSyntax.normalize(behavior.content())
                    : behavior.content().strip();
            // 无法识别的移动目标退回到主人身边。
            if (type == TriggerBehavior.Type.MOVE) {
                // A move target must be "origin", "owner", a position or a structure as
                // TriggerBehavior recognizes them; anything else becomes "owner".
                if (!"origin".equals(storedContent) && !"owner".equals(storedContent)
                        && !TriggerBehavior.isMovePosition(storedContent)
                        && !TriggerBehavior.isMoveStructure(storedContent)) {
                    storedContent = "owner";
                }
            }
            // An unrecognized pose becomes "sit".
            if (type == TriggerBehavior.Type.POSE && !TriggerBehavior.isPose(storedContent))
                storedContent = "sit";
            if (type == TriggerBehavior.Type.WORK)
                storedContent = storedContent.strip();
            // Notify and reminder behaviors that need content but have none get fixed default
            // texts; other types needing content stay empty.
            if (type.requiresContent() && storedContent.isEmpty()) {
                if (type == TriggerBehavior.Type.NOTIFY)
                    storedContent = "有来信！${当前信道名}";
                else if (type == TriggerBehavior.Type.INTELLIGENT_REMINDER)
                    storedContent = "结合来信、职责与环境判断并执行必要操作。";
            }
            // Only activate and clear behaviors take a target, resolved by draft key alone with no
            // stored fallback.
            UUID targetBinding = type == TriggerBehavior.Type.ACTIVATE_CHANNEL
                    || type == TriggerBehavior.Type.CLEAR_CHANNEL
                    ? resolveBinding(behavior.targetBindingKey(), bindingIdsByKey, null, bindings)
                    : null;
            // The unresolved activation is still stored; validateChannelAccess then rejects the
            // save with "trigger_target_not_available".
            if (type == TriggerBehavior.Type.ACTIVATE_CHANNEL && targetBinding == null) {
                TouhouLittleMaidAfn.LOGGER.warn(
                        "AFN steward kept an activation behavior without a resolvable target channel");
            }
            // Behavior keys that are not UUIDs get a random id.
            behaviors.add(new TriggerBehavior(nonZero(parseUuid(behavior.key())), type, storedContent,
                    Optional.ofNullable(targetBinding), behavior.durationTicks(), behavior.signalStrength()));
        }
        return List.copyOf(behaviors);
    }

    private static boolean sameTriggerSummary(String editedSummary,
                                              String runtimeSummary) {
        // Null counts as empty and surrounding whitespace is ignored, so "rising " equals
        // "rising".
        String edited = editedSummary == null ? "" : editedSummary.strip();
        String runtime = runtimeSummary == null ? "" : runtimeSummary.strip();
        return Objects.equals(edited, runtime);
    }

    private static List<String> split(String text) {
        // Splits on commas, trims, and drops empties and repeats in first-seen order; " a, b,,a "
        // gives [a, b].
        if (text == null || text.isBlank())
            return List.of();
        ArrayList<String> output = new ArrayList<>();
        for (String value : text.split(",")) {
            String trimmed = value.strip();
            if (!trimmed.isEmpty() && !output.contains(trimmed))
                output.add(trimmed);
        }
        return List.copyOf(output);
    }

    private static String nonBlank(String value, String fallback) {
        // Null and whitespace-only values both take the fallback.
        return value == null || value.isBlank() ? fallback : value;
    }

    private static UUID parseUuid(String value) {
        // Null, blank or malformed text gives null instead of an exception; callers treat null as
        // a new or unknown entry.
        try {
            return value == null || value.isBlank() ? null : UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private static UUID nonZero(UUID value) {
        // Only null is replaced, by a random id from ChannelBinding.nonZeroRandomUuid.
        return value == null ? ChannelBinding.nonZeroRandomUuid() : value;
    }

    private static AfnHousekeeperDraft.Mode toDraftMode(ChannelMode mode) {
        return switch (mode) {
            case SEND -> AfnHousekeeperDraft.Mode.SEND;
            case RECEIVE -> AfnHousekeeperDraft.Mode.RECEIVE;
            case TRANSCEIVE -> AfnHousekeeperDraft.Mode.TRANSCEIVE;
        };
    }

    private static ChannelMode toApiMode(AfnHousekeeperDraft.Mode mode) {
        // A null draft mode is read as RECEIVE.
        return switch (Objects.requireNonNullElse(mode, AfnHousekeeperDraft.Mode.RECEIVE)) {
            case SEND -> ChannelMode.SEND;
            case RECEIVE -> ChannelMode.RECEIVE;
            case TRANSCEIVE -> ChannelMode.TRANSCEIVE;
        };
    }

    private static AfnHousekeeperDraft.ValueHint toDraftHint(ChannelValueHint hint) {
        // STOCK is shown as ANY, and the reverse mapping also stores draft STOCK as ANY.
        return switch (hint) {
            case ANY, STOCK -> AfnHousekeeperDraft.ValueHint.ANY;
            case REAL -> AfnHousekeeperDraft.ValueHint.REAL;
            case BOOLEAN -> AfnHousekeeperDraft.ValueHint.BOOLEAN;
            case TEXT -> AfnHousekeeperDraft.ValueHint.TEXT;
            case LOCATION -> AfnHousekeeperDraft.ValueHint.LOCATION;
            case LOGISTICS -> AfnHousekeeperDraft.ValueHint.LOGISTICS;
        };
    }

    private static ChannelValueHint toApiHint(AfnHousekeeperDraft.ValueHint hint) {
        return switch (Objects.requireNonNullElse(hint, AfnHousekeeperDraft.ValueHint.ANY)) {
            case ANY, STOCK -> ChannelValueHint.ANY;
            case REAL -> ChannelValueHint.REAL;
            case BOOLEAN -> ChannelValueHint.BOOLEAN;
            case TEXT -> ChannelValueHint.TEXT;
            case LOCATION -> ChannelValueHint.LOCATION;
            case LOGISTICS -> ChannelValueHint.LOGISTICS;
        };
    }

    private static AfnHousekeeperDraft.ConfirmationPolicy toDraftConfirmation(
            ConfirmationPolicy policy) {
        // Anything other than PREAUTHORIZED, null included, maps to ALWAYS in both directions.
        return policy == ConfirmationPolicy.PREAUTHORIZED
                ? AfnHousekeeperDraft.ConfirmationPolicy.PREAUTHORIZED
                : AfnHousekeeperDraft.ConfirmationPolicy.ALWAYS;
    }

    private static ConfirmationPolicy toApiConfirmation(
            AfnHousekeeperDraft.ConfirmationPolicy policy) {
        return policy == AfnHousekeeperDraft.ConfirmationPolicy.PREAUTHORIZED
                ? ConfirmationPolicy.PREAUTHORIZED : ConfirmationPolicy.ALWAYS;
    }

    private static StockQueryProfile.ExpectedFormat parseFormat(
            String value, StockQueryProfile old) {
        // "array" in any case and with surrounding spaces maps to REAL_ARRAY. An unknown name
        // keeps the old profile's format, or MAP for a new profile.
        String normalized = value == null ? "" : value.strip().toUpperCase();
        if ("ARRAY".equals(normalized))
            normalized = StockQueryProfile.ExpectedFormat.REAL_ARRAY.name();
        try {
            return StockQueryProfile.ExpectedFormat.valueOf(normalized);
        } catch (IllegalArgumentException exception) {
            return old == null ? StockQueryProfile.ExpectedFormat.MAP
                    : old.expectedFormat();
        }
    }

    private static String statusFor(AfnMaidConfigSavedData.MutationStatus status) {
        // Statuses without their own code become "denied".
        return switch (status) {
            case LIMIT_EXCEEDED -> "limit_exceeded";
            case INVALID -> "invalid";
            case STALE_REVISION -> "conflict";
            case NOT_FOUND -> "not_found";
            case READ_ONLY -> "read_only";
            default -> "denied";
        };
    }

    private static String boundedMessage(RuntimeException exception) {
        // Newlines become spaces and the text is bounded to 80 characters; an empty message
        // becomes "configuration_rejected".
        String message = exception.getMessage();
        return message == null || message.isBlank()
                ? "configuration_rejected"
                : AfnHousekeeperDraft.bounded(message.replace('\n', ' '), 80);
    }

    /**
     * Staging state for one player, maid and token. It records which config, owner, revision and
     * authorization epoch it was built from, plus ids chosen for bindings not yet saved. Only
     * touched under the stageSessions lock.
     */
    private static final class StageSession {
        private final UUID configId;
        private final UUID ownerId;
        private final long baseRevision;
        private final long authorizationEpoch;
        private long lastAccessTick;
        /**
         * Draft key to staged binding and channel id; cleared down to the draft's current new keys
         * on each save.
         */
        private final Map<String, BindingIdentity> bindingIdentities = new HashMap<>();

        private StageSession(UUID configId, UUID ownerId, long baseRevision,
                             long authorizationEpoch, long lastAccessTick) {
            this.configId = configId;
            this.ownerId = ownerId;
            this.baseRevision = baseRevision;
            this.authorizationEpoch = authorizationEpoch;
            this.lastAccessTick = lastAccessTick;
        }

        private boolean belongsTo(AfnMaidConfigRecord record, UUID activeOwner) {
            // The session must name the same config id, and its owner must equal both the acting
            // player and the record's config owner.
            return configId.equals(record.configId())
                    && ownerId.equals(activeOwner)
                    && ownerId.equals(record.configOwner());
        }

        private boolean matches(AfnMaidConfigRecord record, UUID activeOwner,
                                long expectedRevision) {
            // Also requires the session's base revision, the expected revision and the record's
            // revision to agree, and the authorization epoch to be unchanged.
            return belongsTo(record, activeOwner)
                    && baseRevision == expectedRevision
                    && record.revision() == expectedRevision
                    && authorizationEpoch == record.authorizationEpoch();
        }
    }

    private record BindingIdentity(UUID bindingId, UUID channelId) {
        /**
         * Both ids are required, so a staged identity always supplies a binding and a channel id.
         */
        private BindingIdentity {
            Objects.requireNonNull(bindingId, "bindingId");
            Objects.requireNonNull(channelId, "channelId");
        }
    }

    /**
     * Identifies a session by player, maid and client token; records compare by all three values.
     */
    private record SessionKey(
            UUID playerId, UUID maidId, long sessionToken) { }

    /**
     * Thrown while staging; carries the reply status and whether save must restart the session
     * instead of offering a retry.
     */
    private static final class StageMergeException extends RuntimeException {
        private final String status;
        private final boolean discardSession;

        private StageMergeException(String status, boolean discardSession) {
            super(status);
            this.status = status;
            this.discardSession = discardSession;
        }

        private String status() {
            return status;
        }

        private boolean discardSession() {
            return discardSession;
        }
    }
}
