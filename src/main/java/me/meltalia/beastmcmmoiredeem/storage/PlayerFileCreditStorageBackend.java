/*
 * Keeps each player's credits in their own YAML file, opened through PlayerYaml by UUID, under the
 * keys Name, UUID, Credits, CreditsSpent and LastSeen. load fills in whichever of the first four
 * keys are missing and writes the file only when it added one. save overwrites all five from a
 * snapshot. load and save share the instance lock.
 */
package me.meltalia.beastmcmmoiredeem.storage;

import java.io.File;
import java.util.UUID;

import me.meltalia.beastlib.filemanager.PlayerYaml;
import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;

final class PlayerFileCreditStorageBackend implements CreditStorageBackend {

    private static final String CREDITS_PATH = "Credits";
    private static final String CREDITS_SPENT_PATH = "CreditsSpent";
    private static final String LAST_SEEN_PATH = "LastSeen";

    private final BeastMcMMORedeemPlugin plugin;

    PlayerFileCreditStorageBackend(final BeastMcMMORedeemPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void init() {
        // Only the Players folder under the plugin's data folder is prepared here; no player file
        // is opened.
        File playersFolder = new File(plugin.getDataFolder(), "Players");
        if (!playersFolder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            playersFolder.mkdirs();
        }
    }

    @Override
    public synchronized CreditData load(OfflinePlayer player, long startingBalance) {
        UUID uuid = player.getUniqueId();
        PlayerYaml yaml = new PlayerYaml(uuid, plugin);
        FileConfiguration file = yaml.getFile();
        String name = getPlayerName(player);
        boolean changed = false;

        // A stored name wins over the player's current one. The current name, or "Unknown", is
        // written only when the key is unset.
        if (!file.isSet("Name")) {
            file.set("Name", name);
            changed = true;
        } else {
            name = file.getString("Name", name);
        }

        if (!file.isSet("UUID")) {
            file.set("UUID", uuid.toString());
            changed = true;
        }

        if (!file.isSet(CREDITS_PATH)) {
            // A negative starting balance is stored as zero; for example, -10 is written as 0.
            file.set(CREDITS_PATH, Math.max(0L, startingBalance));
            changed = true;
        }

        if (!file.isSet(CREDITS_SPENT_PATH)) {
            file.set(CREDITS_SPENT_PATH, 0L);
            changed = true;
        }

        if (changed) {
            yaml.saveFile();
        }

        // Values are read after the defaults are filled in, and any negatives already in the file
        // load as zero.
        return new CreditData(
                uuid,
                name,
                Math.max(0L, file.getLong(CREDITS_PATH, startingBalance)),
                Math.max(0L, file.getLong(CREDITS_SPENT_PATH, 0L))
        );
    }

    @Override
    public synchronized void save(CreditData.Snapshot snapshot) {
        if (snapshot == null) {
            return;
        }

        PlayerYaml yaml = new PlayerYaml(snapshot.getUuid(), plugin);
        FileConfiguration file = yaml.getFile();
        file.set("Name", snapshot.getName());
        file.set("UUID", snapshot.getUuid().toString());
        file.set(CREDITS_PATH, snapshot.getCredits());
        file.set(CREDITS_SPENT_PATH, snapshot.getCreditsSpent());
        // LastSeen is written only here, never by load.
        file.set(LAST_SEEN_PATH, System.currentTimeMillis());
        yaml.saveFile();
    }

    @Override
    public void close() {
    }

    private String getPlayerName(OfflinePlayer player) {
        return player.getName() == null ? "Unknown" : player.getName();
    }
}
