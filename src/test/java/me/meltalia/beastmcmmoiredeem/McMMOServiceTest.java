/*
 * Tests the mcMMO service directly on a Mining level cap of 20 with 100 XP per credit. One test
 * covers level mode, where one credit is one level. The other covers experience mode, where
 * credits become XP and stored skill credits are withdrawn or redeemed again. state() reports
 * "level/xp" so that both values are checked at once.
 */
package me.meltalia.beastmcmmoiredeem;

import static me.meltalia.beastmcmmoiredeem.redeem.RedeemResult.Status.ERROR;
import static me.meltalia.beastmcmmoiredeem.redeem.RedeemResult.Status.SKILL_CAP_REACHED;
import static me.meltalia.beastmcmmoiredeem.redeem.RedeemResult.Status.SUCCESS;
import static me.meltalia.beastmcmmoiredeem.skills.SkillDefinition.AXES;
import static me.meltalia.beastmcmmoiredeem.skills.SkillDefinition.MINING;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import com.gmail.nossr50.api.ExperienceAPI;
import me.meltalia.beastmcmmoiredeem.redeem.McMMOService;
import me.meltalia.beastmcmmoiredeem.redeem.RedeemResult;

import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class McMMOServiceTest {

    @TempDir
    File root;
    TestServer test;
    McMMOService service;
    StandInPlayer steve;

    @BeforeEach
    void start() throws Exception {
        // The mcMMO config is written before start, so Mining is capped at level 20.
        TestServer.preset(root, "plugins/mcMMO/config.yml", "Skills:\n  Mining:\n    Level_Cap: 20\n");
        test = TestServer.start(root, "Settings:\n  Redeem:\n    XPPerCredit: 100\n");
        service = test.plugin().getMcMMOService();
        steve = test.join("Steve", false);
    }

    @AfterEach
    void stop() {
        test.stop();
    }

    private String state(String skill) {
        return ExperienceAPI.getLevel(steve, skill) + "/" + ExperienceAPI.getXP(steve, skill);
    }

    @Test
    void levelModeStopsAtTheLevelCap() {
        ExperienceAPI.setLevel(steve, "Mining", 15);
        assertEquals(SUCCESS, service.applyCredits(steve, MINING, 5).getStatus());
        RedeemResult capped = service.applyCredits(steve, MINING, 3);
        // From level 15, 5 credits reach exactly 20 and succeed. Another 3 would reach 23, so the
        // result reports cap 20 and attempted level 23 and applies nothing.
        assertEquals(SKILL_CAP_REACHED + " 20 23", capped.getStatus() + " " + capped.getCap() + " " + capped.getAttemptedLevel());
        assertEquals(SKILL_CAP_REACHED, service.applyStoredSkillCredits(steve, MINING, 1).getStatus());
        // Removing zero stored credits is an ERROR, not a no-op success.
        assertEquals(ERROR, service.removeStoredSkillCredits(steve, MINING, 0).getStatus());
        assertEquals("20/0", state("Mining"));
    }

    @Test
    void experienceModeTurnsCreditsIntoXpAndBack() {
        test.plugin().getSettings().set("Settings.Redeem.UseExperienceMode", true);
        ExperienceAPI.setLevel(steve, "Axes", 0);
        ExperienceAPI.setLevel(steve, "Mining", 0);

        assertEquals(SUCCESS, service.applyCredits(steve, AXES, 25).getStatus());
        // 25 credits × 100 = 2500 XP from level 0 ends at level 2 with 440 XP left, so reaching
        // level 2 used 2060 XP.
        assertEquals("2/440", state("Axes"));
        // All 2500 XP counts back: 2500 / 100 = 25 withdrawable credits.
        assertEquals(25, service.getWithdrawableSkillCredits(steve, AXES));
        assertEquals(SUCCESS, service.removeStoredSkillCredits(steve, AXES, 11).getStatus());
        // Removing 11 takes 1100 XP, leaving 1400: level 1 with 380 XP. So level 1 cost 1020 and
        // level 2 cost 2060 − 1020 = 1040.
        assertEquals("1/380", state("Axes"));
        // Only 1400 / 100 = 14 credits remain, so withdrawing 15 is refused.
        assertEquals(ERROR, service.removeStoredSkillCredits(steve, AXES, 15).getStatus());
        assertEquals(SUCCESS, service.applyStoredSkillCredits(steve, AXES, 11).getStatus());
        assertEquals("2/440", state("Axes"));

        // 243 credits would go past the Mining cap and are refused. 242 credits end exactly at
        // level 20 with 0 XP.
        assertEquals(SKILL_CAP_REACHED, service.applyStoredSkillCredits(steve, MINING, 243).getStatus());
        assertEquals(SUCCESS, service.applyStoredSkillCredits(steve, MINING, 242).getStatus());
        assertEquals("20/0", state("Mining"));

        test.plugin().getSettings().set("Settings.BeastWithdraw.SkillNotes.Mode", "LEVEL");
        // In LEVEL mode the withdrawable amount is the Axes level, 2, not the 25 counted from XP.
        assertEquals(2, service.getWithdrawableSkillCredits(steve, AXES));
    }
}
