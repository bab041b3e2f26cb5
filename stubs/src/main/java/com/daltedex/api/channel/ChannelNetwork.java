// Replacement for the channel network mod's API (com.daltedex.api.channel): the in-memory network
// of one world. It holds the endpoints that asked to attach, each identity's last output and the
// registered long signals, and recomputes what every endpoint hears after each change.
package com.daltedex.api.channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

final class ChannelNetwork {
    /** Most long signals one owner may keep registered on one server. */
    static final int MAX_LONG_SIGNALS_PER_OWNER = 64;

    /**
     * One network per world folder, as the network mod saves its long signals with the world: a
     * server started again on the same folder gets the registered long signals and their outputs
     * back, but none of the stopped server's attached endpoints.
     */
    private static final Map<Object, ChannelNetwork> NETWORKS = Collections.synchronizedMap(new HashMap<>());

    private final Set<ChannelEndpoint> requested = new LinkedHashSet<>();
    private final Map<ChannelIdentity, Output> lastOutputs = new HashMap<>();
    private final Map<ChannelIdentity, LongSignal> longSignals = new LinkedHashMap<>();
    private long sequence;
    private MinecraftServer server;

    private ChannelNetwork() {
    }

    static ChannelNetwork of(ServerLevel level) {
        MinecraftServer server = level.getServer();
        Object key = server != null ? server.getWorldPath(LevelResource.ROOT).toAbsolutePath().toString() : level;
        ChannelNetwork network = NETWORKS.computeIfAbsent(key, ignored -> new ChannelNetwork());
        if (network.server != server) {
            network.server = server;
            network.requested.clear();
        }
        return network;
    }

    /** What one identity last transmitted; a long signal keeps sending it. */
    record Output(int strength, ChannelValue value, long revision, long sequence) {
    }

    /** A registered long signal of one identity. */
    static final class LongSignal {
        final UUID owner;
        ChannelFrequencyPair pair;
        ChannelMode mode;
        ServerLevel level;
        BlockPos position;

        LongSignal(UUID owner, ChannelFrequencyPair pair, ChannelMode mode, ServerLevel level, BlockPos position) {
            this.owner = owner;
            this.pair = pair;
            this.mode = mode;
            this.level = level;
            this.position = position;
        }
    }

    /** What an endpoint hears, without its change version. */
    record View(int strength, Optional<ChannelReceivedValue> value) {
        static final View NONE = new View(0, Optional.empty());
    }

    long nextSequence() {
        return ++this.sequence;
    }

    void request(ChannelEndpoint endpoint) {
        this.requested.add(endpoint);
    }

    void release(ChannelEndpoint endpoint) {
        this.requested.remove(endpoint);
    }

    void recordOutput(ChannelIdentity identity, int strength, ChannelValue value, long revision, long sequence) {
        this.lastOutputs.put(identity, new Output(strength, value, revision, sequence));
    }

    void forgetOutput(ChannelIdentity identity) {
        this.lastOutputs.remove(identity);
    }

    LongSignal longSignal(ChannelIdentity identity) {
        return this.longSignals.get(identity);
    }

    void putLongSignal(ChannelIdentity identity, LongSignal signal) {
        this.longSignals.put(identity, signal);
    }

    boolean removeLongSignal(ChannelIdentity identity) {
        return this.longSignals.remove(identity) != null;
    }

    int longSignalsOwnedBy(UUID owner, ChannelIdentity except) {
        int count = 0;
        for (Map.Entry<ChannelIdentity, LongSignal> entry : this.longSignals.entrySet()) {
            if (!entry.getKey().equals(except) && entry.getValue().owner.equals(owner)) count++;
        }
        return count;
    }

    /**
     * Strength is the strongest sender's; the value is the one of the strongest sender that
     * carries a value, the most recent transmission winning a tie. An endpoint never hears its
     * own identity.
     */
    View viewFor(ChannelEndpoint receiver) {
        if (!receiver.attached() || !receiver.mode().canReceive()) return View.NONE;
        ChannelFrequencyPair pair = receiver.frequencies();
        ChannelIdentity self = receiver.identity();
        int strength = 0;
        ChannelIdentity valueSender = null;
        Output valueOutput = null;
        ArrayList<Map.Entry<ChannelIdentity, Output>> senders = new ArrayList<>();
        for (ChannelEndpoint sender : this.requested) {
            if (sender == receiver || !sender.attached() || !sender.mode().canSend()) continue;
            if (sender.identity().equals(self) || !sender.frequencies().equals(pair)) continue;
            senders.add(Map.entry(sender.identity(), sender.output()));
        }
        for (Map.Entry<ChannelIdentity, LongSignal> entry : this.longSignals.entrySet()) {
            LongSignal signal = entry.getValue();
            Output output = this.lastOutputs.get(entry.getKey());
            if (output == null || entry.getKey().equals(self)) continue;
            if (!signal.mode.canSend() || !signal.pair.equals(pair)) continue;
            senders.add(Map.entry(entry.getKey(), output));
        }
        for (Map.Entry<ChannelIdentity, Output> sender : senders) {
            Output output = sender.getValue();
            strength = Math.max(strength, output.strength());
            if (output.value() == null) continue;
            if (valueOutput == null || output.strength() > valueOutput.strength()
                    || (output.strength() == valueOutput.strength() && output.sequence() > valueOutput.sequence())) {
                valueOutput = output;
                valueSender = sender.getKey();
            }
        }
        if (valueOutput == null) return new View(strength, Optional.empty());
        return new View(strength, Optional.of(new ChannelReceivedValue(valueSender.deviceId(),
                valueSender.channelId(), valueOutput.revision(), valueOutput.strength(), valueOutput.value())));
    }

    /** Recomputes what every attached endpoint hears; each one whose view changed advances its version. */
    void refresh() {
        for (ChannelEndpoint endpoint : new ArrayList<>(this.requested)) {
            endpoint.updateView(viewFor(endpoint));
        }
    }
}
