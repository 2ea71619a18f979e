/*
 * Exercises the static API on a server limited to Mining, Maces and Swords, with Maces disabled
 * and balances capped at 100. It covers balance calls, skill-name lookups and the BeastWithdraw
 * credit and skill-note exchanges. It ends by matching the exact audit lines those exchanges
 * write.
 */
package me.meltalia.beastmcmmoiredeem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import com.gmail.nossr50.api.ExperienceAPI;
import me.meltalia.beastmcmmoiredeem.api.BeastMcMMORedeemAPI;

import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiTest {

    @TempDir
    File root;

    @Test
    void creditCallsSkillNamesAndBeastWithdrawExchangeWithAuditLines() throws Exception {
        // Redeem skills are Mining, Maces and Swords, and Maces is disabled. MaxBalance 100 caps
        // every balance change below.
        TestServer test = TestServer.start(root, "Settings:\n  Redeem:\n    Skills: [Mining, Maces, Swords]\n  DisabledSkills:\n"
                + "    Enabled: true\n    SkillsToDisable: [Maces]\n  Credits:\n    MaxBalance: 100\n");
        StandInPlayer steve = test.join("Steve", false);

        assertTrue(BeastMcMMORedeemAPI.isAvailable());
        assertEquals(70, BeastMcMMORedeemAPI.addCredits(steve, 70));
        // The preview returns the capped result, 100, without applying it. The capacity check that
        // follows still reports 30, which is 100 − 70.
        assertEquals(100, BeastMcMMORedeemAPI.previewAddCredits(steve, 50));
        assertEquals(30, BeastMcMMORedeemAPI.getRedeemableCapacity(steve));
        assertEquals(100, BeastMcMMORedeemAPI.addCredits(steve, 50));
        // takeCredits returns the new balance, 100 − 40 = 60.
        assertEquals(60, BeastMcMMORedeemAPI.takeCredits(steve, 40));
        assertEquals(60, BeastMcMMORedeemAPI.getCredits(steve));
        assertEquals(70, BeastMcMMORedeemAPI.addCreditsFromBeastWithdraw(steve, 10));
        // Taking 80 when only 70 are held yields 0. The audit line keeps the requested amount=80
        // alongside before=70 after=0.
        assertEquals(0, BeastMcMMORedeemAPI.takeCreditsForBeastWithdraw(steve, 80));

        assertEquals("Woodcutting", BeastMcMMORedeemAPI.normalizeSkillName("wood_cutting"));
        assertNull(BeastMcMMORedeemAPI.normalizeSkillName("cooking"));
        // The names come back lower-cased, with the disabled Maces left out.
        assertArrayEquals(new String[] {"mining", "swords"}, BeastMcMMORedeemAPI.getEnabledSkillNames());
        assertTrue(BeastMcMMORedeemAPI.isValidSkillForBeastWithdraw("MINING"));
        assertFalse(BeastMcMMORedeemAPI.isValidSkillForBeastWithdraw("maces"));
        assertFalse(BeastMcMMORedeemAPI.isValidSkillForBeastWithdraw("axes"));

        // With skill notes in their default mode, a Mining level of 10 counts as 10 withdrawable
        // skill credits.
        ExperienceAPI.setLevel(steve, "Mining", 10);
        assertTrue(BeastMcMMORedeemAPI.isSkillNoteExchangeEnabled());
        assertEquals(10, BeastMcMMORedeemAPI.getSkillCredits(steve, "mining"));
        assertTrue(BeastMcMMORedeemAPI.withdrawSkillCreditsForBeastWithdraw(steve, "mining", 4));
        // After withdrawing 4 only 6 remain, so a withdrawal of 7 is refused and the level stays
        // at 6.
        assertFalse(BeastMcMMORedeemAPI.withdrawSkillCreditsForBeastWithdraw(steve, "mining", 7));
        assertEquals(6, ExperienceAPI.getLevel(steve, "Mining"));
        assertTrue(BeastMcMMORedeemAPI.redeemSkillCreditsFromBeastWithdraw(steve, "mining", 3));
        assertEquals(9, ExperienceAPI.getLevel(steve, "Mining"));

        // The setting is changed in memory with no reload, and the next calls see it at once:
        // credits read 0 and withdrawal fails.
        test.plugin().getSettings().set("Settings.BeastWithdraw.SkillNotes.Enabled", false);
        assertEquals(0, BeastMcMMORedeemAPI.getSkillCredits(steve, "mining"));
        assertFalse(BeastMcMMORedeemAPI.withdrawSkillCreditsForBeastWithdraw(steve, "mining", 1));

        String prefix = " actor=Steve(" + steve.getUniqueId() + ") action=";
        String target = " target=Steve target_uuid=" + steve.getUniqueId();
        List<String> audit = Files.readAllLines(test.dataFile("logs/credits-audit.log").toPath());
        // Only the four BeastWithdraw exchanges are logged; the plain add and take calls are not.
        // Every line names Steve as both actor and target. Skill lines add ":Mining" to the
        // command field.
        assertEquals(4, audit.size());
        assertTrue(audit.get(0).endsWith(prefix + "BEASTWITHDRAW_REDEEM" + target + " amount=10 before=60 after=70 silent=false confirmed=true command=beastwithdraw"), audit.get(0));
        assertTrue(audit.get(1).endsWith(prefix + "BEASTWITHDRAW_WITHDRAW" + target + " amount=80 before=70 after=0 silent=false confirmed=true command=beastwithdraw"), audit.get(1));
        assertTrue(audit.get(2).endsWith(prefix + "BEASTWITHDRAW_SKILL_WITHDRAW" + target + " amount=4 before=10 after=6 silent=false confirmed=true command=beastwithdraw:Mining"), audit.get(2));
        assertTrue(audit.get(3).endsWith(prefix + "BEASTWITHDRAW_SKILL_REDEEM" + target + " amount=3 before=6 after=9 silent=false confirmed=true command=beastwithdraw:Mining"), audit.get(3));
        test.stop();
    }
}
