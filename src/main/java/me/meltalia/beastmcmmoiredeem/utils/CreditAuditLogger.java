/*
 * Appends one audit line per credit change or migration to a text file inside the plugin data
 * folder, as space-separated key=value pairs after a timestamp. Both public methods check
 * Settings.Audit.Enabled (default true) before building a line. They then pass it to the
 * synchronized append, which creates missing parent directories and opens the file in
 * create-and-append mode for each line. The file path and date pattern are read from settings on
 * every write. Write problems are reported as console warnings and are never thrown.
 */
package me.meltalia.beastmcmmoiredeem.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;
import me.meltalia.beastmcmmoiredeem.storage.CreditMigrationResult;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CreditAuditLogger {

    private final BeastMcMMORedeemPlugin pl;

    public CreditAuditLogger(BeastMcMMORedeemPlugin pl) {
        this.pl = pl;
    }

    public void logCreditChange(CommandSender actor, String action, OfflinePlayer target, long amount,
                                long before, long after, boolean silent, boolean confirmed, String commandLabel) {
        if (!isEnabled()) {
            return;
        }
        StringBuilder line = new StringBuilder();
        // Text fields go through sanitize so each one stays a single token, while numbers,
        // booleans and the UUID are appended raw. Example: amount 500, before 100, after 600 gives
        // "amount=500 before=100 after=600".
        line.append("type=CREDIT_CHANGE")
                .append(" actor=").append(sanitize(actorName(actor)))
                .append(" action=").append(sanitize(action))
                .append(" target=").append(sanitize(playerName(target)))
                .append(" target_uuid=").append(target.getUniqueId())
                .append(" amount=").append(amount)
                .append(" before=").append(before)
                .append(" after=").append(after)
                .append(" silent=").append(silent)
                .append(" confirmed=").append(confirmed)
                .append(" command=").append(sanitize(commandLabel));
        append(line.toString());
    }

    public void logMigration(CommandSender actor, String source, String target, CreditMigrationResult result) {
        if (!isEnabled()) {
            return;
        }
        StringBuilder line = new StringBuilder();
        line.append("type=MIGRATION")
                .append(" actor=").append(sanitize(actorName(actor)))
                .append(" source=").append(sanitize(source))
                .append(" target=").append(sanitize(target))
                .append(" success=").append(result.isSuccess())
                .append(" running=").append(result.isRunning())
                .append(" scanned=").append(result.getScanned())
                .append(" migrated=").append(result.getMigrated())
                .append(" failed=").append(result.getFailed())
                .append(" message=").append(sanitize(result.getMessage()));
        append(line.toString());
    }

    /**
     * Synchronized so that concurrent callers on this logger write whole lines one after another.
     */
    private synchronized void append(String body) {
        File file = auditFile();
        File parent = file.getParentFile();
        // A directory is only created when it is missing; if mkdirs fails, the line is dropped
        // with a warning.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            pl.getLogger().warning("Could not create audit log directory: " + parent.getAbsolutePath());
            return;
        }
        String line = timestamp() + " " + body;
        try {
            // Files.write ends each list element with the line separator, so each call adds
            // exactly one line.
            Files.write(file.toPath(), Collections.singletonList(line), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            pl.getLogger().warning("Could not write credit audit log: " + e.getMessage());
        }
    }

    private File auditFile() {
        // The configured path is resolved against the plugin data folder.
        String configuredPath = pl.getSettings().getString("Settings.Audit.File", "logs/credits-audit.log");
        return new File(pl.getDataFolder(), configuredPath);
    }

    private boolean isEnabled() {
        return pl.getSettings().getBoolean("Settings.Audit.Enabled", true);
    }

    private String timestamp() {
        String pattern = pl.getSettings().getString("Settings.Audit.DateFormat", "yyyy-MM-dd HH:mm:ss");
        // A date pattern in config that SimpleDateFormat rejects falls back to the default
        // pattern, so the line is still written.
        try {
            return new SimpleDateFormat(pattern).format(new Date());
        } catch (IllegalArgumentException ignored) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        }
    }

    private String actorName(CommandSender actor) {
        // Players are recorded as name plus UUID in parentheses, other senders by name only, and
        // null as "Unknown".
        if (actor instanceof Player) {
            Player player = (Player) actor;
            return player.getName() + "(" + player.getUniqueId() + ")";
        }
        return actor == null ? "Unknown" : actor.getName();
    }

    private String playerName(OfflinePlayer player) {
        if (player == null) {
            return "Unknown";
        }
        String name = player.getName();
        return name == null ? "Unknown" : name;
    }

    /**
     * Null or blank becomes "-". CR and LF become spaces, and then every space becomes an
     * underscore, so "add credits\n" turns into "add_credits_". This keeps a value from splitting
     * a line or a token.
     */
    private String sanitize(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "-";
        }
        return value.replace('\r', ' ').replace('\n', ' ').replace(' ', '_');
    }
}
