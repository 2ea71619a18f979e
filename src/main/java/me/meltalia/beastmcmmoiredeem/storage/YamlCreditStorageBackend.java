/*
 * Keeps each player's credit balance in one YAML document, under "Players.<uuid>" with Name,
 * Credits and CreditsSpent keys. init must run first, because it loads the file (creating it if
 * missing) into the shared document field. After that, load fills any missing keys with defaults
 * and writes the file only if it added one; save overwrites one player's three keys from a
 * snapshot and writes; close writes once more. loadAll reads every entry under Players back as
 * snapshots. Every entry point except the constructor synchronizes on the instance, so calls on
 * the shared document never interleave.
 */
package me.meltalia.beastmcmmoiredeem.storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.meltalia.beastlib.api.yaml.YamlFileOptions;
import me.meltalia.beastlib.lib.boostedyaml.YamlDocument;
import me.meltalia.beastlib.lib.boostedyaml.block.implementation.Section;
import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;

import org.bukkit.OfflinePlayer;

final class YamlCreditStorageBackend implements CreditStorageBackend {

    private final BeastMcMMORedeemPlugin pl;
    private final String dataFile;
    /**
     * Null until init succeeds; load, save and loadAll's section lookups all read this document.
     */
    private YamlDocument data;

    YamlCreditStorageBackend(BeastMcMMORedeemPlugin pl, String dataFile) {
        this.pl = pl;
        this.dataFile = dataFile;
    }

    @Override
    public synchronized void init() {
        try {
            this.data = pl.getYamlFiles().load(pl, YamlFileOptions.builder(dataFile)
                    .setCreateFileIfMissing(true)
                    .build());
        } catch (IOException e) {
            // Turns the checked IOException into an unchecked one, so a bad or unreadable file
            // stops init.
            throw new IllegalStateException("Failed to load " + dataFile, e);
        }
    }

    @Override
    public synchronized CreditData load(OfflinePlayer player, long startingBalance) {
        String basePath = getPlayerPath(player);
        boolean changed = false;
        String name = getPlayerName(player);

        // Once a name is stored, it wins over the player's current name; the current name is only
        // written for a new entry.
        if (data.get(basePath + ".Name") == null) {
            data.set(basePath + ".Name", name);
            changed = true;
        } else {
            name = data.getString(basePath + ".Name", name);
        }
        if (data.get(basePath + ".Credits") == null) {
            // A negative starting balance is stored as 0, so -5 becomes 0.
            data.set(basePath + ".Credits", Math.max(0L, startingBalance));
            changed = true;
        }
        if (data.get(basePath + ".CreditsSpent") == null) {
            data.set(basePath + ".CreditsSpent", 0L);
            changed = true;
        }

        // The file is only written when a default was added, so loading a player who is already
        // known causes no disk IO.
        if (changed) {
            saveDocument();
        }

        // Values are read back through asLong and clamped at 0. A stored Credits of -3 yields 0,
        // and a stored "abc" falls back to startingBalance.
        return new CreditData(
                player.getUniqueId(),
                name,
                Math.max(0L, asLong(data.get(basePath + ".Credits"), startingBalance)),
                Math.max(0L, asLong(data.get(basePath + ".CreditsSpent"), 0L))
        );
    }

    @Override
    public synchronized void save(CreditData.Snapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        // Uses the same "Players.<uuid>" layout as getPlayerPath, keyed by the snapshot's UUID
        // instead of a player object.
        String basePath = "Players." + snapshot.getUuid();
        data.set(basePath + ".Name", snapshot.getName());
        data.set(basePath + ".Credits", snapshot.getCredits());
        data.set(basePath + ".CreditsSpent", snapshot.getCreditsSpent());
        saveDocument();
    }

    @Override
    public synchronized void close() {
        saveDocument();
    }

    /**
     * Does nothing when no document is loaded, so close before init is a no-op.
     */
    private void saveDocument() {
        if (data == null) {
            return;
        }
        try {
            data.save();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to save credit data", e);
        }
    }

    /**
     * Accepts a Number or numeric text. Integer 7 gives 7, Double 4.9 gives 4 through longValue,
     * "42" gives 42, and "4.2" gives the default because parseLong rejects decimals.
     */
    private long asLong(Object rawValue, long defaultValue) {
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

    private String getPlayerPath(OfflinePlayer player) {
        return "Players." + player.getUniqueId();
    }

    private String getPlayerName(OfflinePlayer player) {
        return player.getName() == null ? "Unknown" : player.getName();
    }

    /**
     * Read-only, unlike load: missing values become defaults in the snapshot but are never written
     * back, and keys that do not parse as UUIDs are skipped.
     */
    synchronized List<CreditData.Snapshot> loadAll(long startingBalance) {
        List<CreditData.Snapshot> snapshots = new ArrayList<>();
        if (data == null || !data.isSection("Players")) {
            return snapshots;
        }
        Section players = data.getSection("Players");

        if (players == null) {
            return snapshots;
        }
        for (Object rawKey : players.getKeys()) {
            if (rawKey == null) {
                continue;
            }
            String uuidText = String.valueOf(rawKey);
            UUID uuid;
            try {
                uuid = UUID.fromString(uuidText);
            } catch (IllegalArgumentException ignored) {
                continue;
            }

            String basePath = "Players." + uuidText;
            CreditData creditData = new CreditData(
                    uuid,
                    data.getString(basePath + ".Name", "Unknown"),
                    Math.max(0L, asLong(data.get(basePath + ".Credits"), startingBalance)),
                    Math.max(0L, asLong(data.get(basePath + ".CreditsSpent"), 0L))
            );
            snapshots.add(creditData.snapshot());
        }
        return snapshots;
    }
}
