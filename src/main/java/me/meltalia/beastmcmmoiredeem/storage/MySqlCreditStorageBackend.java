/*
 * Stores player credit rows in a MySQL or MariaDB table through a HikariCP connection pool. init
 * reads the table name, starts the pool, creates the table if it is absent, then adds any of the
 * four data columns it lacks. load and save each borrow a pooled connection and return it in a
 * finally block. Settings come from the plugin's configuration; well-known driver names are mapped
 * to class names under me.meltalia.beastlib.lib, and the URL protocol is chosen from the resolved
 * driver. At pool start and shutdown, Hikari's own info lines give way to the plugin's, by
 * lowering log levels and, where reflection allows, wrapping Hikari's static logger.
 */
package me.meltalia.beastmcmmoiredeem.storage;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.meltalia.beastlib.lib.hikari.HikariConfig;
import me.meltalia.beastlib.lib.hikari.HikariDataSource;
import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;

import org.bukkit.OfflinePlayer;

final class MySqlCreditStorageBackend implements CreditStorageBackend {

    private final BeastMcMMORedeemPlugin plugin;

    /**
     * Set by setupPool during init. Every database method dereferences it, so none may run before
     * init.
     */
    private HikariDataSource dataSource;
    /**
     * The unquoted name is kept for the metadata lookup in columnExists; the quoted form is what
     * goes into SQL text.
     */
    private String tableName;
    private String quotedTableName;

    MySqlCreditStorageBackend(final BeastMcMMORedeemPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public synchronized void init() {
        this.tableName = getString("Settings.Credits.Storage.MySQL.Table", "beastmcmmoredeem_credits");
        this.quotedTableName = quoteIdentifier(tableName);
        // Order matters: the pool must exist before createTable and ensureColumn borrow
        // connections, and the table must exist before its columns are checked.
        setupPool();
        createTable();
        // CREATE TABLE IF NOT EXISTS leaves an existing table's columns untouched, so each column
        // is checked and added one at a time when missing.
        ensureColumn("name", "VARCHAR(16)");
        ensureColumn("credits", "BIGINT NOT NULL DEFAULT 0");
        ensureColumn("credits_spent", "BIGINT NOT NULL DEFAULT 0");
        ensureColumn("last_seen", "BIGINT NOT NULL DEFAULT 0");
    }

    /**
     * Unlike init and close, load and save take no instance lock; each uses its own pooled
     * connection. A matched row is returned with a blank name replaced and negative amounts raised
     * to zero. Otherwise a record holding startingBalance is inserted and then returned.
     */
    @Override
    public CreditData load(OfflinePlayer player, long startingBalance) {
        String uuid = player.getUniqueId().toString();
        String name = getPlayerName(player);
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet result = null;

        try {
            connection = dataSource.getConnection();
            statement = connection.prepareStatement(
                    "SELECT name, credits, credits_spent FROM " + quotedTableName + " WHERE uuid=?"
            );
            statement.setString(1, uuid);
            result = statement.executeQuery();
            if (result.next()) {
                String storedName = result.getString("name");
                return new CreditData(
                        player.getUniqueId(),
                        storedName == null || storedName.trim().isEmpty() ? name : storedName,
                        Math.max(0L, result.getLong("credits")),
                        Math.max(0L, result.getLong("credits_spent"))
                );
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load credit data for " + uuid, e);
        } finally {
            // Resources are closed in reverse order of opening. closeQuietly skips the nulls left
            // when an earlier step failed.
            closeQuietly(result);
            closeQuietly(statement);
            closeQuietly(connection);
        }

        // Reached only when no row matched; the early return above still runs the finally block
        // first.
        CreditData created = new CreditData(player.getUniqueId(), name, startingBalance, 0L);
        save(created.snapshot());
        created.markSaved(created.snapshot().getVersion());
        return created;
    }

    /**
     * This is an upsert keyed on the uuid_unique index. A new UUID inserts a row, while a known
     * one has its name, both amounts and last_seen overwritten, with last_seen taken from the
     * current time.
     */
    @Override
    public void save(final CreditData.Snapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = dataSource.getConnection();
            statement = connection.prepareStatement(
                    "INSERT INTO " + quotedTableName + " (uuid,name,credits,credits_spent,last_seen) VALUES(?,?,?,?,?) " +
                            "ON DUPLICATE KEY UPDATE name=VALUES(name), credits=VALUES(credits), " +
                            "credits_spent=VALUES(credits_spent), last_seen=VALUES(last_seen)"
            );
            statement.setString(1, snapshot.getUuid().toString());
            statement.setString(2, snapshot.getName());
            statement.setLong(3, snapshot.getCredits());
            statement.setLong(4, snapshot.getCreditsSpent());
            statement.setLong(5, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to save credit data for " + snapshot.getUuid(), e);
        } finally {
            closeQuietly(statement);
            closeQuietly(connection);
        }
    }

    /**
     * Filtering is applied again so Hikari's own shutdown info lines are dropped before the plugin
     * writes its own completion line. A second close does nothing, because a closed pool is
     * skipped.
     */
    @Override
    public synchronized void close() {
        filterHikariDataSourceLifecycleLogs();
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            plugin.getLogger().info("Database - HikariPool - Shutdown completed.");
        }
    }

    private void setupPool() {
        final HikariConfig config = new HikariConfig();
        final String configuredDriver = getString("Settings.Credits.Storage.MySQL.Driver", "com.mysql.jdbc.Driver");
        final String resolvedDriver = resolveDriverClassName(configuredDriver);
        final String jdbcUrl = buildJdbcUrl(resolvedDriver);

        config.setJdbcUrl(jdbcUrl);
        config.setPoolName("BeastMcMMORedeem - HikariPool");
        config.setDriverClassName(resolvedDriver);
        // The Username key wins; if it is unset, User is used, and then root.
        config.setUsername(getString(
                "Settings.Credits.Storage.MySQL.Username",
                getString("Settings.Credits.Storage.MySQL.User", "root")
        ));
        config.setPassword(getString("Settings.Credits.Storage.MySQL.Password", ""));
        config.setMinimumIdle(getInt("Settings.Credits.Storage.MySQL.Pool.MinimumIdle", 1));
        config.setMaximumPoolSize(getInt("Settings.Credits.Storage.MySQL.Pool.MaximumPoolSize", 5));
        // Values are in milliseconds. The defaults are 30 minutes of connection lifetime and 30
        // seconds of wait for a connection, and connections held over 60 seconds are reported as
        // possible leaks.
        config.setMaxLifetime(getLong("Settings.Credits.Storage.MySQL.Pool.MaximumLifetime", 1800000L));
        config.setConnectionTimeout(getLong("Settings.Credits.Storage.MySQL.Pool.ConnectionTimeout", 30000L));
        config.setLeakDetectionThreshold(60000L);

        // One flag drives all three SSL properties, so enabling it also turns on server
        // certificate verification.
        final boolean useSSL = plugin.getSettings().getBoolean("Settings.Credits.Storage.MySQL.UseSSL", false);
        config.addDataSourceProperty("useSSL", useSSL);
        config.addDataSourceProperty("requireSSL", useSSL);
        config.addDataSourceProperty("verifyServerCertificate", useSSL);
        config.addDataSourceProperty("characterEncoding", "utf8");
        config.addDataSourceProperty("useUnicode", "true");
        config.addDataSourceProperty("allowPublicKeyRetrieval", "true");

        filterHikariDataSourceLifecycleLogs();
        plugin.getLogger().info("Database - HikariPool - Starting...");
        try {
            // Creating the HikariDataSource starts the pool here, so bad settings surface as a
            // RuntimeException. The details are logged and the exception is rethrown, so init
            // fails.
            this.dataSource = new HikariDataSource(config);
        } catch (RuntimeException ex) {
            logMySqlConnectionFailure(ex, configuredDriver, resolvedDriver, jdbcUrl);
            throw ex;
        }

        plugin.getLogger().info("Database - HikariPool - Start completed.");
    }

    /**
     * uuid is declared as a unique key, which is the index that save's ON DUPLICATE KEY UPDATE
     * depends on.
     */
    private void createTable() {
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = dataSource.getConnection();
            statement = connection.prepareStatement(
                    "CREATE TABLE IF NOT EXISTS " + quotedTableName + " (" +
                            "uuid VARCHAR(36) NOT NULL," +
                            "name VARCHAR(16)," +
                            "credits BIGINT NOT NULL DEFAULT 0," +
                            "credits_spent BIGINT NOT NULL DEFAULT 0," +
                            "last_seen BIGINT NOT NULL DEFAULT 0," +
                            "UNIQUE KEY uuid_unique (uuid)" +
                            ")"
            );
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to create MySQL credit table", e);
        } finally {
            closeQuietly(statement);
            closeQuietly(connection);
        }
    }

    private void ensureColumn(String column, String definition) {
        // Existing columns are skipped, so repeated init calls leave the table as it is.
        if (columnExists(column)) {
            return;
        }
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = dataSource.getConnection();
            // The column name goes through quoteIdentifier, while the definition is inserted
            // exactly as written.
            statement = connection.prepareStatement(
                    "ALTER TABLE " + quotedTableName + " ADD COLUMN " + quoteIdentifier(column) + " " + definition
            );
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to add MySQL column " + column, e);
        } finally {
            closeQuietly(statement);
            closeQuietly(connection);
        }
    }

    private boolean columnExists(String column) {
        Connection connection = null;
        ResultSet columns = null;
        try {
            connection = dataSource.getConnection();
            DatabaseMetaData metaData = connection.getMetaData();
            // Null catalog and schema mean those values do not narrow the search. Any matching
            // metadata row counts as the column being present.
            columns = metaData.getColumns(null, null, tableName, column);
            return columns.next();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to inspect MySQL table " + tableName, e);
        } finally {
            closeQuietly(columns);
            closeQuietly(connection);
        }
    }

    private String resolveDriverClassName(final String driverClassName) {
        // Maps well-known public driver names to their me.meltalia.beastlib.lib counterparts; for
        // example, org.mariadb.jdbc.Driver becomes me.meltalia.beastlib.lib.mariadb.jdbc.Driver. A
        // blank name gives the com.mysql.jdbc counterpart, and any other name passes through
        // unchanged.
        if (driverClassName == null || driverClassName.trim().isEmpty()) {
            return "me.meltalia.beastlib.lib.mysql.jdbc.Driver";
        }
        if ("com.mysql.jdbc.Driver".equals(driverClassName)) {
            return "me.meltalia.beastlib.lib.mysql.jdbc.Driver";
        }
        if ("com.mysql.cj.jdbc.Driver".equals(driverClassName)) {
            return "me.meltalia.beastlib.lib.mysql.cj.jdbc.Driver";
        }
        if ("org.mariadb.jdbc.Driver".equals(driverClassName)) {
            return "me.meltalia.beastlib.lib.mariadb.jdbc.Driver";
        }
        return driverClassName;
    }

    private String buildJdbcUrl(final String resolvedDriver) {
        // Any resolved driver whose name contains ".mariadb." selects the mariadb scheme; all
        // others use mysql. Host, port and database are inserted as configured, with no escaping.
        final String protocol = resolvedDriver.contains(".mariadb.") ? "mariadb" : "mysql";
        return "jdbc:"
                + protocol
                + "://"
                + getString("Settings.Credits.Storage.MySQL.Host", "localhost")
                + ":"
                + getString("Settings.Credits.Storage.MySQL.Port", "3306")
                + "/"
                + getString("Settings.Credits.Storage.MySQL.Database", "minecraft");
    }

    private void logMySqlConnectionFailure(final Throwable throwable, final String configuredDriver, final String resolvedDriver, final String jdbcUrl) {
        // Logs the configured and resolved driver, the URL and the innermost cause, so the server
        // log shows why the pool failed to start.
        plugin.getLogger().severe("BeastMcMMORedeem could not connect to MySQL.");
        plugin.getLogger().severe("Check Settings.Credits.Storage.MySQL in config.yml.");
        plugin.getLogger().severe("Configured driver: " + configuredDriver + " (" + resolvedDriver + ")");
        plugin.getLogger().severe("JDBC URL: " + jdbcUrl);
        plugin.getLogger().severe("Original error: " + getRootCauseMessage(throwable));
    }

    private String getRootCauseMessage(final Throwable throwable) {
        // Follows getCause to the innermost exception. For example, a pool error caused by a
        // ConnectException with message "Connection refused" yields "ConnectException: Connection
        // refused". Line breaks become spaces, so the text stays on one log line.
        Throwable cause = throwable;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return cause.getClass().getSimpleName();
        }
        return cause.getClass().getSimpleName() + ": " + message.replace('\r', ' ').replace('\n', ' ');
    }

    private static void filterHikariDataSourceLifecycleLogs() {
        // The system property sets the level for slf4j's simple logger, and the next line does the
        // same for java.util.logging. replaceHikariDataSourceLogger then filters whatever logger
        // Hikari already holds.
        final String loggerName = HikariDataSource.class.getName();
        System.setProperty("org.slf4j.simpleLogger.log." + loggerName, "warn");
        Logger.getLogger(loggerName).setLevel(Level.WARNING);
        replaceHikariDataSourceLogger();
    }

    private static void replaceHikariDataSourceLogger() {
        // Reads Hikari's static LOGGER field and swaps in a dynamic proxy implementing
        // org.slf4j.Logger, loaded through Hikari's class loader. Any exception is swallowed,
        // leaving only the level settings to filter.
        try {
            final Field loggerField = HikariDataSource.class.getDeclaredField("LOGGER");
            loggerField.setAccessible(true);
            final Object originalLogger = loggerField.get(null);
            if (originalLogger == null) {
                return;
            }
            final Class<?> loggerInterface = Class.forName("org.slf4j.Logger", false, HikariDataSource.class.getClassLoader());
            final Object filteredLogger = Proxy.newProxyInstance(
                    loggerInterface.getClassLoader(),
                    new Class<?>[]{loggerInterface},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
                            // Matching lifecycle info calls are dropped, and every other call is
                            // forwarded to the original logger. An exception that logger throws is
                            // unwrapped, so callers see it rather than InvocationTargetException.
                            if (isHikariLifecycleInfoLog(method, args)) {
                                return null;
                            }
                            try {
                                return method.invoke(originalLogger, args);
                            } catch (InvocationTargetException ex) {
                                throw ex.getCause();
                            }
                        }
                    }
            );
            setStaticField(loggerField, filteredLogger);
        } catch (Exception ignored) {
        }
    }

    private static boolean isHikariLifecycleInfoLog(final Method method, final Object[] args) {
        // Only info calls whose first argument is one of the four start or shutdown format strings
        // match. A call with another template or a non-String first argument passes through.
        if (!"info".equals(method.getName()) || args == null || args.length == 0 || !(args[0] instanceof String)) {
            return false;
        }
        final String message = (String) args[0];
        return "{} - Starting...".equals(message)
                || "{} - Start completed.".equals(message)
                || "{} - Shutdown initiated...".equals(message)
                || "{} - Shutdown completed.".equals(message);
    }

    private static void setStaticField(final Field field, final Object value) throws Exception {
        // The first attempt clears FINAL through Field's modifiers field and sets the value
        // normally. If any part of that throws, the value is written through sun.misc.Unsafe at
        // the field's static base and offset, looked up by reflection.
        try {
            final Field modifiersField = Field.class.getDeclaredField("modifiers");
            modifiersField.setAccessible(true);
            modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
            field.set(null, value);
            return;
        } catch (Exception ignored) {
        }

        final Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        final Field unsafeField = unsafeClass.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        final Object unsafe = unsafeField.get(null);
        final Object staticBase = unsafeClass.getMethod("staticFieldBase", Field.class).invoke(unsafe, field);
        final long staticOffset = (Long) unsafeClass.getMethod("staticFieldOffset", Field.class).invoke(unsafe, field);
        unsafeClass.getMethod("putObject", Object.class, long.class, Object.class).invoke(unsafe, staticBase, staticOffset, value);
    }

    private String getPlayerName(OfflinePlayer player) {
        return player.getName() == null ? "Unknown" : player.getName();
    }

    private String getString(final String path, final String fallback) {
        return plugin.getSettings().getString(path, fallback);
    }

    private int getInt(final String path, final int fallback) {
        // Accepts a Number directly and parses anything else as text, falling back otherwise. For
        // example, "5" gives 5, 5.7 gives 5 via intValue, and "five" or an unset path gives
        // fallback.
        Object rawValue = plugin.getSettings().get(path);
        if (rawValue instanceof Number) {
            return ((Number) rawValue).intValue();
        }
        if (rawValue == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(String.valueOf(rawValue));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private long getLong(final String path, final long fallback) {
        // Follows the same rules as getInt but with long parsing; for example, "1800000" gives
        // 1800000.
        Object rawValue = plugin.getSettings().get(path);
        if (rawValue instanceof Number) {
            return ((Number) rawValue).longValue();
        }
        if (rawValue == null) {
            return fallback;
        }
        try {
            return Long.parseLong(String.valueOf(rawValue));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private void closeQuietly(AutoCloseable closeable) {
        // Close errors are ignored, so cleanup in finally never replaces the exception thrown by
        // the main step.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    private String quoteIdentifier(String identifier) {
        // Wraps the name in backticks with inner backticks doubled; for example, a`b becomes
        // `a``b`.
        if (identifier == null || identifier.trim().isEmpty()) {
            return "``";
        }
        return "`" + identifier.replace("`", "``") + "`";
    }
}
