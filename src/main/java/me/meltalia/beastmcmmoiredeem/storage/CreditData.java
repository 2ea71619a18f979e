/*
 * Holds one player's credit balance and lifetime spent total, with every accessor synchronized on
 * the instance. Each mutation that changes state bumps a version counter. A storage layer takes a
 * snapshot, writes it, then calls markSaved with that snapshot's version. isDirty therefore clears
 * only if nothing changed after the snapshot was taken. Balances never drop below zero and are
 * optionally capped at a maximum.
 */
package me.meltalia.beastmcmmoiredeem.storage;

import java.util.UUID;

public final class CreditData {

    private final UUID uuid;
    private String name;
    private long credits;
    private long creditsSpent;
    private long version;
    private long savedVersion;

    public CreditData(UUID uuid, String name, long credits, long creditsSpent) {
        this.uuid = uuid;
        // Null or blank names become "Unknown", so name is never null or blank.
        this.name = name == null || name.trim().isEmpty() ? "Unknown" : name;
        // Negative values coming from storage are clamped to zero.
        this.credits = Math.max(0, credits);
        this.creditsSpent = Math.max(0, creditsSpent);
        this.version = 0;
        this.savedVersion = 0;
    }

    public UUID getUuid() {
        return uuid;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized long getCredits() {
        return credits;
    }

    public synchronized long getCreditsSpent() {
        return creditsSpent;
    }

    /**
     * Blank or unchanged names return early without touching, so repeating the same name does not
     * make the record dirty.
     */
    public synchronized void updateName(String name) {
        if (name == null || name.trim().isEmpty() || name.equals(this.name)) {
            return;
        }
        this.name = name;
        touch();
    }

    /**
     * Always bumps the version, even if the value is unchanged, so any set leads to a save. A
     * maxBalance of 0 or less means no cap.
     */
    public synchronized long setCredits(long amount, long maxBalance) {
        credits = cap(Math.max(0, amount), maxBalance);
        touch();
        return credits;
    }

    /**
     * Non-positive amounts are ignored and leave the record clean. A sum that wraps negative
     * saturates at Long.MAX_VALUE before the cap: adding 10 to Long.MAX_VALUE - 5 yields
     * Long.MAX_VALUE.
     */
    public synchronized long addCredits(long amount, long maxBalance) {
        if (amount <= 0) {
            return credits;
        }
        long newBalance = credits + amount;
        if (newBalance < credits) {
            newBalance = Long.MAX_VALUE;
        }
        credits = cap(newBalance, maxBalance);
        touch();
        return credits;
    }

    /**
     * Floors at zero: taking 50 from a balance of 30 leaves 0. The method returns the resulting
     * balance.
     */
    public synchronized long takeCredits(long amount) {
        if (amount <= 0) {
            return credits;
        }
        long newBalance = credits - amount;
        credits = Math.max(0, newBalance);
        touch();
        return credits;
    }

    /**
     * Uses the same overflow saturation as addCredits, but no maximum applies to the spent total.
     */
    public synchronized long addCreditsSpent(long amount) {
        if (amount <= 0) {
            return creditsSpent;
        }
        long newSpent = creditsSpent + amount;
        if (newSpent < creditsSpent) {
            newSpent = Long.MAX_VALUE;
        }
        creditsSpent = newSpent;
        touch();
        return creditsSpent;
    }

    public synchronized boolean isDirty() {
        return version > savedVersion;
    }

    public synchronized Snapshot snapshot() {
        return new Snapshot(uuid, name, credits, creditsSpent, version);
    }

    /**
     * savedVersion only moves forward, so a late save of an older snapshot cannot hide newer
     * edits. For example, after a snapshot at version 3 is written while edits reach version 5,
     * markSaved(3) leaves isDirty true.
     */
    public synchronized void markSaved(long savedVersion) {
        if (savedVersion > this.savedVersion) {
            this.savedVersion = savedVersion;
        }
    }

    private void touch() {
        version++;
    }

    /**
     * Shared cap rule: a maxBalance of 0 or less disables the limit, so the amount is returned
     * unchanged.
     */
    private long cap(long amount, long maxBalance) {
        if (maxBalance <= 0) {
            return amount;
        }
        return Math.min(amount, maxBalance);
    }

    /**
     * Immutable copy taken under the instance lock, so a backend can write it without holding
     * CreditData's monitor.
     */
    public static final class Snapshot {

        private final UUID uuid;
        private final String name;
        private final long credits;
        private final long creditsSpent;
        private final long version;

        private Snapshot(UUID uuid, String name, long credits, long creditsSpent, long version) {
            this.uuid = uuid;
            this.name = name;
            this.credits = credits;
            this.creditsSpent = creditsSpent;
            this.version = version;
        }

        public UUID getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }

        public long getCredits() {
            return credits;
        }

        public long getCreditsSpent() {
            return creditsSpent;
        }

        public long getVersion() {
            return version;
        }
    }
}
