/*
 * Keeps one audit writer per server, created lazily by get and removed and stopped by close. A
 * caller first takes a permit from a semaphore sized like the queue and gets a ticket; the ticket
 * later submits a record whose maid and owner UUIDs are replaced by keyed hashes. A daemon thread
 * drains the queue into audit.log under the world folder and returns each permit once its record
 * is written or discarded. A write failure, an interrupt or a failed enqueue clears the healthy
 * flag, after which reserve refuses every new ticket.
 */
package com.daltedex.maid.audit;

import com.daltedex.maid.TouhouLittleMaidAfn;
import com.daltedex.maid.data.AfnMaidConfigSavedData;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class AfnAuditService implements AutoCloseable {
    private static final int CAPACITY = 1_024;
    /**
     * 8 MiB; a file at or above this size is rotated before the next write.
     */
    private static final long MAX_FILE_BYTES = 8L * 1024L * 1024L;
    /**
     * Weak keys let the map drop an entry once its server is otherwise unreachable; the map is
     * only touched inside the synchronized static methods.
     */
    private static final Map<MinecraftServer, AfnAuditService> INSTANCES = new WeakHashMap<>();

    private final ArrayBlockingQueue<AfnAuditRecord> queue = new ArrayBlockingQueue<>(CAPACITY);
    /**
     * Permits match the queue capacity: only a permit holder queues a record and the permit is
     * returned after the record leaves the queue, so at most 1,024 records can be queued.
     */
    private final Semaphore reservations = new Semaphore(CAPACITY);
    private final AtomicBoolean healthy = new AtomicBoolean(true);
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final Path auditFile;
    private final byte[] identityKey;
    private final Thread writerThread;

    private AfnAuditService(MinecraftServer server) {
        Path directory = server.getWorldPath(LevelResource.ROOT)
                .resolve("touhou_little_maid_afn");
        this.auditFile = directory.resolve("audit.log");
        this.identityKey = AfnMaidConfigSavedData.get(server).auditIdentityKey();
        // The writer thread starts as soon as the service is built, so the first get for a server
        // also starts its thread; being a daemon, it does not keep the JVM alive.
        this.writerThread = Thread.ofPlatform()
                .name("SFN-Audit-Writer")
                .daemon(true)
                .start(this::writerLoop);
    }

    public static synchronized AfnAuditService get(MinecraftServer server) {
        return INSTANCES.computeIfAbsent(server, AfnAuditService::new);
    }

    public static synchronized void close(MinecraftServer server) {
        AfnAuditService service = INSTANCES.remove(server);
        if (service != null) {
            service.close();
        }
    }

    public Optional<AfnAuditTicket> reserve(
            UUID maidId,
            UUID ownerId,
            String operation,
            String target,
            String invocationId) {
        // A reservation needs the service running, healthy and a free permit; tryAcquire never
        // blocks, so a full backlog is refused at once.
        if (!running.get() || !healthy.get() || !reservations.tryAcquire()) {
            return Optional.empty();
        }
        // Health is checked again after acquiring because the writer may have failed in between;
        // the permit is handed back so it is not lost.
        if (!healthy.get()) {
            reservations.release();
            return Optional.empty();
        }
        return Optional.of(new AfnAuditTicket(this, maidId, ownerId, operation, target, invocationId));
    }

    void submitReserved(
            Instant timestamp,
            UUID maidUuid,
            UUID ownerUuid,
            String operation,
            String detail,
            String outcome,
            String callId) {
        // The permit taken in reserve is still held here and is released by the writer after it
        // writes or discards this record.
        AfnAuditRecord record = new AfnAuditRecord(timestamp, pseudonym(maidUuid), pseudonym(ownerUuid),
                operation, detail, outcome, callId);
        // An offer can only fail if more records arrive than permits were granted; the service
        // then disables itself and returns this record's permit.
        if (!queue.offer(record)) {
            healthy.set(false);
            reservations.release();
            TouhouLittleMaidAfn.LOGGER.error("SFN audit queue invariant failed; new tools are disabled");
        }
    }

    /**
     * Hashes the per-world identity key followed by the UUID's 16 big-endian bytes with SHA-256
     * and keeps the first 12 digest bytes as 24 lowercase hex digits, so a byte 0xA3 becomes "a3".
     * The same UUID gives the same pseudonym for as long as the key is unchanged.
     */
    private String pseudonym(UUID uuid) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(identityKey);
            digest.update(ByteBuffer.allocate(16)
                    .putLong(uuid.getMostSignificantBits())
                    .putLong(uuid.getLeastSignificantBits())
                    .array());
            byte[] value = digest.digest();
            StringBuilder text = new StringBuilder(24);
            for (int index = 0; index < 12; index++) {
                text.append(Character.forDigit((value[index] >>> 4) & 0x0f, 16));
                text.append(Character.forDigit(value[index] & 0x0f, 16));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    public boolean healthy() {
        return healthy.get() && running.get();
    }

    private void writerLoop() {
        try {
            Files.createDirectories(auditFile.getParent());
            // Keeps going after close until the queue is empty, so records already accepted are
            // still written; the 500 ms poll timeout lets the loop notice running turning false.
            while (running.get() || !queue.isEmpty()) {
                AfnAuditRecord record = queue.poll(500L, TimeUnit.MILLISECONDS);
                if (record == null) {
                    continue;
                }
                try {
                    // The file is reopened in append mode for each record, so a rotation takes
                    // effect on the very next write.
                    rotateIfNeeded();
                    try (BufferedWriter writer = Files.newBufferedWriter(auditFile, StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
                        writer.write(record.toLine());
                    }
                } finally {
                    // Released even when rotation or writing throws; the IOException then leaves
                    // the loop and is handled below.
                    reservations.release();
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            healthy.set(false);
        } catch (IOException failure) {
            healthy.set(false);
            TouhouLittleMaidAfn.LOGGER.error("SFN audit writer failed; new tools are disabled", failure);
        } finally {
            // Whatever is still queued when the loop ends is dropped, and its permits are released
            // so the semaphore count stays in step with the queue.
            AfnAuditRecord discarded;
            while ((discarded = queue.poll()) != null) {
                reservations.release();
            }
        }
    }

    private void rotateIfNeeded() throws IOException {
        // Moves a file of 8 MiB or more to audit.previous.log, replacing any earlier one, so at
        // most two files exist and the next write creates a fresh audit.log.
        if (Files.exists(auditFile) && Files.size(auditFile) >= MAX_FILE_BYTES) {
            Path rotated = auditFile.resolveSibling("audit.previous.log");
            Files.move(auditFile, rotated, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public void close() {
        // Only the first call stops the writer; later calls return at once.
        if (!running.compareAndSet(true, false)) {
            return;
        }
        try {
            // Waits up to two seconds for the backlog to drain, then interrupts a writer that is
            // still running.
            writerThread.join(2_000);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        if (writerThread.isAlive()) {
            writerThread.interrupt();
        }
    }
}
