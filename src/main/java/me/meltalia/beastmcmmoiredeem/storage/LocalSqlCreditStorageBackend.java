/*
 * Keeps each player's credit balance and spent total in one row of a SQLite database file under
 * the plugin's data folder, keyed by the player's UUID string. init must run first: it reads the
 * file path and table name from settings, builds the JDBC URL, loads the driver and creates the
 * table. load and save then use the URL and quoted table name it stored. Each call opens and
 * closes its own connection, and init, load and save share the instance lock, so they run one at a
 * time.
 */
package me.meltalia.beastmcmmoiredeem.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;

import org.bukkit.OfflinePlayer;

final class LocalSqlCreditStorageBackend implements CreditStorageBackend {

    private static final String DEFAULT_FILE = "data/credits.db";
    private static final String DEFAULT_TABLE = "beastmcmmoredeem_credits";

    private final BeastMcMMORedeemPlugin plugin;

    private File databaseFile;
    private String tableName;
    private String quotedTableName;
    private String jdbcUrl;

    LocalSqlCreditStorageBackend(final BeastMcMMORedeemPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public synchronized void init() {
        // The path is resolved against the plugin's data folder below, so the default ends up at
        // data/credits.db inside it.
        String configuredFile = getString("Settings.Credits.Storage.SQL.File", DEFAULT_FILE);
        this.tableName = getString("Settings.Credits.Storage.SQL.Table", DEFAULT_TABLE);
        // The name is wrapped in double quotes with inner quotes doubled, so my"tbl becomes
        // "my""tbl" and reaches SQLite as one identifier. A blank name falls back to the default
        // table.
        this.quotedTableName = quoteIdentifier(tableName);
        this.databaseFile = new File(plugin.getDataFolder(), configuredFile);

        // Any missing folders on the path are created before the first connection opens the file.
        File parent = databaseFile.getParentFile();
        if (parent != null && !parent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }

        jdbcUrl = "jdbc:sqlite:" + databaseFile.getAbsolutePath();
        try {
            // getConnection goes through DriverManager with a jdbc:sqlite URL, so the driver class
            // me.meltalia.beastlib.lib.sqlite.JDBC is loaded first. Without it, init stops with
            // IllegalStateException.
            Class.forName("me.meltalia.beastlib.lib.sqlite.JDBC");
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException("SQLite driver is missing from the plugin jar.", ex);
        }

        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            // IF NOT EXISTS leaves an existing table as it is. The uuid primary key is what lets
            // save's INSERT OR REPLACE overwrite a player's row instead of adding a second one.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + quotedTableName + " (" +
                    "uuid VARCHAR(36) PRIMARY KEY," +
                    "name VARCHAR(16)," +
                    "credits BIGINT NOT NULL DEFAULT 0," +
                    "credits_spent BIGINT NOT NULL DEFAULT 0," +
                    "last_seen BIGINT NOT NULL DEFAULT 0" +
                    ")");
        } catch (SQLException ex) {
            throw new IllegalStateException("Unable to initialize local SQL credit storage.", ex);
        }
    }

    /**
     * Returns the stored row when one exists. Otherwise it creates a record holding
     * startingBalance and writes it at once, so the next load finds the row.
     */
    @Override
    public synchronized CreditData load(OfflinePlayer player, long startingBalance) {
        String uuid = player.getUniqueId().toString();
        String name = getPlayerName(player);

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT name, credits, credits_spent FROM " + quotedTableName + " WHERE uuid=?"
             )) {
            statement.setString(1, uuid);
            try (ResultSet result = statement.executeQuery()) {
                if (result.next()) {
                    // A stored name that is null or blank is replaced by the player's current
                    // name, or by "Unknown" when that is null.
                    String storedName = result.getString("name");
                    // Negative stored amounts load as zero; for example, credits of -5 give 0.
                    return new CreditData(
                            player.getUniqueId(),
                            storedName == null || storedName.trim().isEmpty() ? name : storedName,
                            Math.max(0L, result.getLong("credits")),
                            Math.max(0L, result.getLong("credits_spent"))
                    );
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to load local SQL credit data for " + uuid, ex);
        }

        // Reached only when no row matched. save re-enters the lock this thread already holds,
        // then the version of a fresh snapshot is passed to markSaved for the row just written.
        CreditData created = new CreditData(player.getUniqueId(), name, startingBalance, 0L);
        save(created.snapshot());
        created.markSaved(created.snapshot().getVersion());
        return created;
    }

    /**
     * A null snapshot is ignored. INSERT OR REPLACE writes the whole row, and last_seen is set to
     * the current time rather than taken from the snapshot.
     */
    @Override
    public synchronized void save(CreditData.Snapshot snapshot) {
        if (snapshot == null) {
            return;
        }

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT OR REPLACE INTO " + quotedTableName
                             + " (uuid,name,credits,credits_spent,last_seen) VALUES(?,?,?,?,?)"
             )) {
            statement.setString(1, snapshot.getUuid().toString());
            statement.setString(2, snapshot.getName());
            statement.setLong(3, snapshot.getCredits());
            statement.setLong(4, snapshot.getCreditsSpent());
            statement.setLong(5, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to save local SQL credit data for " + snapshot.getUuid(), ex);
        }
    }

    /**
     * Nothing is held between calls, since each method closes its own connection.
     */
    @Override
    public void close() {
    }

    private Connection getConnection() throws SQLException {
        return DriverManager.getConnection(jdbcUrl);
    }

    private String getPlayerName(OfflinePlayer player) {
        return player.getName() == null ? "Unknown" : player.getName();
    }

    private String getString(final String path, final String fallback) {
        return plugin.getSettings().getString(path, fallback);
    }

    private String quoteIdentifier(String identifier) {
        if (identifier == null || identifier.trim().isEmpty()) {
            return quoteIdentifier(DEFAULT_TABLE);
        }
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
