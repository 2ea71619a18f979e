/*
 * Persistence contract used by CreditStorage: init, per-player load, snapshot save, close.
 */
package me.meltalia.beastmcmmoiredeem.storage;

import org.bukkit.OfflinePlayer;

interface CreditStorageBackend {

    void init();

    CreditData load(OfflinePlayer player, long startingBalance);

    void save(CreditData.Snapshot snapshot);

    void close();
}
