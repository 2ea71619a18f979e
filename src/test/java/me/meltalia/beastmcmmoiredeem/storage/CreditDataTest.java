/*
 * Checks the per-player credit record. Balances stay between 0 and an optional cap, sums stop at
 * Long.MAX_VALUE, and a dirty flag tracks unsaved changes by version.
 */
package me.meltalia.beastmcmmoiredeem.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class CreditDataTest {

    /**
     * JUnit builds a new instance for each test, so each test starts from this record; the
     * negative start values read back as 0.
     */
    private final CreditData data = new CreditData(UUID.randomUUID(), "Steve", -5, -1);

    @Test
    void balancesStayWithinZeroAndTheCap() {
        assertEquals(0, data.getCredits());
        assertEquals(0, data.getCreditsSpent());
        // A cap of 0 means no cap: 250 is kept with cap 0 but cut to 100 with cap 100, and a
        // negative value becomes 0.
        assertEquals(100, data.setCredits(250, 100));
        assertEquals(250, data.setCredits(250, 0));
        assertEquals(0, data.setCredits(-3, 100));
        assertEquals(10, data.addCredits(10, 0));
        // Adding a negative amount leaves the balance at 10, and 10 + Long.MAX_VALUE stops at
        // Long.MAX_VALUE instead of wrapping.
        assertEquals(10, data.addCredits(-4, 0));
        assertEquals(Long.MAX_VALUE, data.addCredits(Long.MAX_VALUE, 0));
        // A cap below the balance cuts it down even when adding, so MAX + 1 with cap 500 gives
        // 500. Taking 600 from 500 stops at 0.
        assertEquals(500, data.addCredits(1, 500));
        assertEquals(0, data.takeCredits(600));
        assertEquals(Long.MAX_VALUE, data.addCreditsSpent(Long.MAX_VALUE));
        assertEquals(Long.MAX_VALUE, data.addCreditsSpent(7));
    }

    @Test
    void changesStayDirtyUntilTheirVersionIsSaved() {
        assertFalse(data.isDirty());
        data.addCredits(5, 0);
        CreditData.Snapshot first = data.snapshot();
        data.takeCredits(2);
        // Marking an older snapshot's version as saved keeps the record dirty while a later change
        // exists. Marking that old version again after a newer save does not make the record
        // dirty.
        data.markSaved(first.getVersion());
        assertTrue(data.isDirty());
        data.markSaved(data.snapshot().getVersion());
        assertFalse(data.isDirty());
        data.markSaved(first.getVersion());
        assertFalse(data.isDirty());
        // Changes that leave the values as they are, such as the same name or adding 0, do not
        // mark the record dirty.
        data.updateName("Steve");
        assertFalse(data.isDirty());
        data.addCredits(0, 0);
        assertFalse(data.isDirty());
    }
}
