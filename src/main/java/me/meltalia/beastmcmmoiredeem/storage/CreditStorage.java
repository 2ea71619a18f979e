/*
 * Caches per-player CreditData in memory and persists it through a backend chosen from settings.
 * Balance changes apply to the cached object on the caller's thread, then saves are queued on one
 * daemon worker, so writes run one at a time in submission order. When shutting down, or when the
 * worker is gone, tasks run inline on the caller instead. load must run first, since it creates
 * the executor and backend. shutdown drains the worker, saves everything on the calling thread,
 * closes the backend and empties the cache.
 */
package me.meltalia.beastmcmmoiredeem.storage;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class CreditStorage {

    private static final String DEFAULT_LEGACY_YAML_FILE = "data/credits.yml";

    private final BeastMcMMORedeemPlugin pl;
    /**
     * Read and written from both callers and the worker; putIfAbsent decides which loaded copy
     * becomes the shared instance.
     */
    private final Map<UUID, CreditData> cache = new ConcurrentHashMap<>();
    /**
     * Prevents two migrateYamlToMySql runs from overlapping.
     */
    private final AtomicBoolean migrationRunning = new AtomicBoolean(false);
    private CreditStorageBackend backend;
    private ExecutorService executor;
    /**
     * Volatile so callers and the worker see the shutdown switch; once set, saves run inline.
     */
    private volatile boolean shuttingDown;

    public CreditStorage(BeastMcMMORedeemPlugin pl) {
        this.pl = pl;
    }

    /**
     * Resets the shutdown flag so load can follow a shutdown. The executor must exist and the
     * backend must be initialised before online players are queued for loading.
     */
    public void load() {
        shuttingDown = false;
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "BeastMcMMORedeem-Credits");
                // A daemon thread cannot keep the JVM alive if a write hangs.
                thread.setDaemon(true);
                return thread;
            }
        });
        backend = createBackend();
        backend.init();
        loadOnlinePlayersAsync();
    }

    /**
     * Loads on the worker. If another path cached this player first, the fresh copy is discarded;
     * the cached one only gets the current name and a save if that made it dirty.
     */
    public void loadAsync(Player player) {
        if (player == null || !isEnabled() || shuttingDown) {
            return;
        }
        runStorageTask(new Runnable() {
            @Override
            public void run() {
                CreditData loaded = backend.load(player, getStartingBalance());
                loaded.updateName(player.getName());
                CreditData existing = cache.putIfAbsent(player.getUniqueId(), loaded);
                if (existing != null) {
                    existing.updateName(player.getName());
                    saveData(existing, false, false);
                }
            }
        });
    }

    /**
     * The data is captured on the caller's thread and saved with force even if clean. remove(uuid,
     * data) evicts only this exact instance, so an entry cached again after a rejoin survives.
     */
    public void saveAndUnloadAsync(Player player) {
        if (player == null) {
            return;
        }
        final UUID uuid = player.getUniqueId();
        final CreditData data = cache.get(uuid);
        if (data == null) {
            return;
        }
        runStorageTask(new Runnable() {
            @Override
            public void run() {
                saveData(data, true, false);
                cache.remove(uuid, data);
            }
        });
    }

    public void save() {
        saveAll(false);
    }

    /**
     * Because the executor is single-threaded and runs tasks in order, waiting on an empty task
     * means every earlier queued save has finished. A rejection here is ignored and the direct
     * save below still runs.
     */
    public void flushPendingSaves() {
        if (executor != null && !executor.isShutdown() && !shuttingDown) {
            try {
                Future<?> barrier = executor.submit(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                barrier.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                pl.getLogger().warning("Interrupted while waiting for queued credit saves.");
            } catch (ExecutionException e) {
                pl.getLogger().warning("A queued credit save failed before flush: " + e.getCause().getMessage());
            } catch (RejectedExecutionException e) {
            }
        }
        saveAllNow();
    }

    /**
     * With async true the full save is queued behind pending writes; otherwise, or during
     * shutdown, it runs on the calling thread.
     */
    public void saveAll(boolean async) {
        if (async && !shuttingDown) {
            runStorageTask(new Runnable() {
                @Override
                public void run() {
                    saveAllNow();
                }
            });
            return;
        }
        saveAllNow();
    }

    /**
     * Setting the flag first makes new saves run inline. The worker is drained before the final
     * save so no queued write lands afterwards. Nulling the backend afterwards turns later
     * saveData calls into no-ops.
     */
    public void shutdown() {
        shuttingDown = true;
        stopExecutorBeforeFinalSave();
        saveAllNow();
        if (backend != null) {
            backend.close();
            backend = null;
        }
        cache.clear();
    }

    /**
     * A cache miss loads from the backend synchronously on the calling thread.
     */
    public long getCredits(OfflinePlayer player) {
        return getOrLoad(player).getCredits();
    }

    public long getCreditsSpent(OfflinePlayer player) {
        return getOrLoad(player).getCreditsSpent();
    }

    /**
     * Returns the balance after clamping: with a maximum of 1000, setting 5000 returns 1000.
     */
    public long setCredits(OfflinePlayer player, long amount) {
        CreditData data = getOrLoad(player);
        data.updateName(getPlayerName(player));
        long credits = data.setCredits(amount, getMaxBalance());
        saveChanged(data);
        return credits;
    }

    public long addCredits(OfflinePlayer player, long amount) {
        CreditData data = getOrLoad(player);
        data.updateName(getPlayerName(player));
        // Negative amounts become 0, which CreditData ignores, so the save finds nothing dirty.
        long credits = data.addCredits(Math.max(0, amount), getMaxBalance());
        saveChanged(data);
        return credits;
    }

    public long addCreditsSpent(OfflinePlayer player, long amount) {
        CreditData data = getOrLoad(player);
        data.updateName(getPlayerName(player));
        long creditsSpent = data.addCreditsSpent(Math.max(0, amount));
        saveChanged(data);
        return creditsSpent;
    }

    public long takeCredits(OfflinePlayer player, long amount) {
        CreditData data = getOrLoad(player);
        data.updateName(getPlayerName(player));
        long credits = data.takeCredits(Math.max(0, amount));
        saveChanged(data);
        return credits;
    }

    /**
     * Returns false for a non-positive amount or when the source holds less than the amount. The
     * source loses only what the target actually gained after the cap. With a maximum of 1000, a
     * target at 900 and a transfer of 300, the target reaches 1000 and the source loses 100.
     */
    public boolean transferCredits(OfflinePlayer source, OfflinePlayer target, long amount) {
        long positiveAmount = Math.max(0, amount);
        if (positiveAmount <= 0) {
            return false;
        }

        CreditData sourceData = getOrLoad(source);
        if (sourceData.getCredits() < positiveAmount) {
            return false;
        }

        CreditData targetData = getOrLoad(target);
        sourceData.updateName(getPlayerName(source));
        targetData.updateName(getPlayerName(target));
        long targetCredits = targetData.getCredits();
        sourceData.takeCredits(targetData.addCredits(positiveAmount, getMaxBalance()) - targetCredits);
        saveChanged(sourceData);
        saveChanged(targetData);
        return true;
    }

    public long resetCredits(OfflinePlayer player) {
        return setCredits(player, 0);
    }

    /**
     * Credits count as enabled when the setting is absent.
     */
    public boolean isEnabled() {
        return pl.getSettings().getBoolean("Settings.Credits.Enabled", true);
    }

    /**
     * Preview methods compute a result without changing or saving balances. The add and take
     * variants still load the player into the cache through getCredits.
     */
    public long previewSetCredits(long amount) {
        return applyMaxBalance(Math.max(0, amount));
    }

    public long previewAddCredits(OfflinePlayer player, long amount) {
        long current = getCredits(player);
        long positiveAmount = Math.max(0, amount);
        long newBalance = current + positiveAmount;
        // A wrapped sum saturates to Long.MAX_VALUE, matching CreditData.addCredits.
        if (newBalance < current) {
            newBalance = Long.MAX_VALUE;
        }
        return applyMaxBalance(newBalance);
    }

    public long previewTakeCredits(OfflinePlayer player, long amount) {
        long current = getCredits(player);
        long newBalance = current - Math.max(0, amount);
        return Math.max(0, newBalance);
    }

    /**
     * Uses fresh YAML and MySQL backend instances, separate from the active backend. Only what the
     * YAML source loads is copied, and the cache is neither flushed nor updated. Per-record
     * failures are counted and logged, while a setup failure returns a failed result. The finally
     * block closes both backends and releases the running flag on every path.
     */
    public CreditMigrationResult migrateYamlToMySql() {
        if (!migrationRunning.compareAndSet(false, true)) {
            return CreditMigrationResult.alreadyRunning();
        }

        YamlCreditStorageBackend source = null;
        MySqlCreditStorageBackend target = null;
        try {
            source = new YamlCreditStorageBackend(pl, getLegacyYamlFile());
            source.init();
            List<CreditData.Snapshot> snapshots = source.loadAll(getStartingBalance());
            target = new MySqlCreditStorageBackend(pl);
            target.init();

            int migrated = 0;
            int failed = 0;
            for (CreditData.Snapshot snapshot : snapshots) {
                try {
                    target.save(snapshot);
                    migrated++;
                } catch (RuntimeException exception) {
                    failed++;
                    pl.getLogger().warning("Failed to migrate credits for " + snapshot.getUuid() + ": " + exception.getMessage());
                }
            }
            return CreditMigrationResult.success(snapshots.size(), migrated, failed);
        } catch (RuntimeException exception) {
            return CreditMigrationResult.failed(exception.getMessage());
        } finally {
            if (source != null) {
                source.close();
            }
            if (target != null) {
                target.close();
            }
            migrationRunning.set(false);
        }
    }

    /**
     * Type names are compared case-insensitively. The setting defaults to "File", and any
     * unrecognised value also selects the per-player file backend.
     */
    private CreditStorageBackend createBackend() {
        String type = pl.getSettings().getString("Settings.Credits.Storage.Type", "File");
        if (type != null && type.equalsIgnoreCase("MYSQL")) {
            return new MySqlCreditStorageBackend(pl);
        }
        if (type != null && (type.equalsIgnoreCase("SQL") || type.equalsIgnoreCase("SQLITE"))) {
            return new LocalSqlCreditStorageBackend(pl);
        }
        if (type != null && (type.equalsIgnoreCase("YAML") || type.equalsIgnoreCase("LEGACY_YAML"))) {
            return new YamlCreditStorageBackend(pl, getLegacyYamlFile());
        }
        return new PlayerFileCreditStorageBackend(pl);
    }

    /**
     * On a cache miss the backend load runs on this thread. If a concurrent load cached first,
     * that instance is returned so every caller shares one object.
     */
    private CreditData getOrLoad(OfflinePlayer player) {
        UUID uuid = player.getUniqueId();
        CreditData cached = cache.get(uuid);
        if (cached != null) {
            return cached;
        }

        CreditData loaded = backend.load(player, getStartingBalance());
        CreditData existing = cache.putIfAbsent(uuid, loaded);
        return existing == null ? loaded : existing;
    }

    /**
     * During shutdown the worker is stopping, so the save runs inline. A queued save whose data is
     * already clean when it runs does nothing.
     */
    private void saveChanged(final CreditData data) {
        if (data == null) {
            return;
        }
        if (shuttingDown) {
            saveData(data, false, false);
            return;
        }
        runStorageTask(new Runnable() {
            @Override
            public void run() {
                saveData(data, false, false);
            }
        });
    }

    /**
     * Forces a write of every cached entry and marks each as a final save for the main-thread
     * check.
     */
    private void saveAllNow() {
        for (CreditData data : cache.values()) {
            saveData(data, true, true);
        }
    }

    /**
     * The snapshot's version, not the current one, is passed to markSaved, so edits made while
     * backend.save runs keep the data dirty. If backend.save throws, markSaved is skipped and the
     * data stays dirty.
     */
    private void saveData(CreditData data, boolean force, boolean mainThreadFinalSave) {
        if (data == null || backend == null) {
            return;
        }
        if (!force && !data.isDirty()) {
            return;
        }
        CreditData.Snapshot snapshot = data.snapshot();
        backend.save(snapshot);
        data.markSaved(snapshot.getVersion());
        if (mainThreadFinalSave && !Bukkit.isPrimaryThread()) {
            pl.getLogger().warning("Final credit save was not executed on the main thread.");
        }
    }

    /**
     * Falls back to running inline when shutting down, when no executor exists, when it is shut
     * down, or when it rejects the task, so a task is never dropped.
     */
    private void runStorageTask(final Runnable task) {
        if (task == null) {
            return;
        }
        if (shuttingDown || executor == null || executor.isShutdown()) {
            task.run();
            return;
        }
        try {
            executor.execute(task);
        } catch (RejectedExecutionException ignored) {
            task.run();
        }
    }

    /**
     * Waits in one-second steps with no overall limit and logs only once. On interrupt the flag is
     * restored and shutdown proceeds to the final save.
     */
    private void stopExecutorBeforeFinalSave() {
        if (executor == null) {
            return;
        }
        executor.shutdown();
        boolean loggedWait = false;
        try {
            while (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                if (!loggedWait) {
                    pl.getLogger().warning("Waiting for queued credit storage writes before final main-thread save.");
                    loggedWait = true;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            pl.getLogger().warning("Credit storage worker shutdown was interrupted. Running final save on the main thread.");
        }
        // With the executor gone, runStorageTask runs tasks inline and flushPendingSaves skips its
        // barrier.
        executor = null;
    }

    private void loadOnlinePlayersAsync() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            loadAsync(player);
        }
    }

    private long getStartingBalance() {
        return getLongSetting("Settings.Credits.StartingBalance", 0);
    }

    private long getMaxBalance() {
        return getLongSetting("Settings.Credits.MaxBalance", 0);
    }

    private long applyMaxBalance(long amount) {
        long maxBalance = getMaxBalance();
        if (maxBalance <= 0) {
            return amount;
        }
        return Math.min(amount, maxBalance);
    }

    /**
     * Accepts numbers or numeric strings: 1.5 as a Number gives 1, "500" gives 500, and "abc" or
     * "1.5" as text fall back to the default.
     */
    private long getLongSetting(String path, long defaultValue) {
        Object rawValue = pl.getSettings().get(path);
        if (rawValue instanceof Number) {
            return ((Number) rawValue).longValue();
        }
        if (rawValue == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(String.valueOf(rawValue));
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    private String getPlayerName(OfflinePlayer player) {
        return player.getName() == null ? "Unknown" : player.getName();
    }

    /**
     * A non-blank LegacyYamlFile setting wins; otherwise Storage.File is read, then the built-in
     * path.
     */
    private String getLegacyYamlFile() {
        Object modernPath = pl.getSettings().get("Settings.Credits.Storage.LegacyYamlFile");
        if (modernPath != null && !String.valueOf(modernPath).trim().isEmpty()) {
            return String.valueOf(modernPath);
        }
        return pl.getSettings().getString("Settings.Credits.Storage.File", DEFAULT_LEGACY_YAML_FILE);
    }
}
