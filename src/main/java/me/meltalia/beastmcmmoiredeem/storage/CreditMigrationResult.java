/*
 * Outcome of a YAML-to-MySQL credit migration, built only through factories. It is either a
 * completed run with counts, an outright failure with a message, or a refusal because another run
 * is active.
 */
package me.meltalia.beastmcmmoiredeem.storage;

public final class CreditMigrationResult {

    private final boolean success;
    private final boolean running;
    private final int scanned;
    private final int migrated;
    private final int failed;
    private final String message;

    private CreditMigrationResult(boolean success, boolean running, int scanned, int migrated, int failed, String message) {
        this.success = success;
        this.running = running;
        this.scanned = scanned;
        this.migrated = migrated;
        this.failed = failed;
        this.message = message;
    }

    /**
     * isSuccess is true only when no record failed. Scanned 10, migrated 9, failed 1 completes the
     * run but reports isSuccess false, with an empty message.
     */
    public static CreditMigrationResult success(int scanned, int migrated, int failed) {
        return new CreditMigrationResult(failed == 0, false, scanned, migrated, failed, "");
    }

    /**
     * All counts are 0 because the run stopped before any per-record tally.
     */
    public static CreditMigrationResult failed(String message) {
        return new CreditMigrationResult(false, false, 0, 0, 0, message);
    }

    /**
     * This is the only factory that sets running to true, which lets callers tell a concurrent-run
     * rejection apart from a real failure.
     */
    public static CreditMigrationResult alreadyRunning() {
        return new CreditMigrationResult(false, true, 0, 0, 0, "A credit migration is already running.");
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isRunning() {
        return running;
    }

    public int getScanned() {
        return scanned;
    }

    public int getMigrated() {
        return migrated;
    }

    public int getFailed() {
        return failed;
    }

    public String getMessage() {
        return message;
    }
}
