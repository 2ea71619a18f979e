/*
 * Checks that "/mcmmoredeem <skill> <amount>" redeems at once when the direct command is set not
 * to open a menu. It walks through every refusal: unknown skill, bad number, too few credits,
 * level cap, disabled skill, redeeming turned off and mcMMO disabled. None of the refusals changes
 * the level or the balance.
 */
package me.meltalia.beastmcmmoiredeem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import com.gmail.nossr50.api.ExperienceAPI;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectRedeemTest {

    @TempDir
    File root;

    @Test
    void skillCommandRedeemsAtOnceOrAnswers() throws Exception {
        // The presets are written before start: Mining is capped at level 10, and the direct skill
        // command skips the menu.
        TestServer.preset(root, "plugins/mcMMO/config.yml", "Skills:\n  Mining:\n    Level_Cap: 10\n");
        TestServer.preset(root, "plugins/BeastMcMMORedeem/Menus/redeem-menu.yml", "Menus:\n  Transaction:\n    DirectCommandOpensMenu: false\n");
        TestServer test = TestServer.start(root, "Settings:\n  DisabledSkills:\n    Enabled: true\n    SkillsToDisable: [Swords]\n");
        StandInPlayer steve = test.join("Steve", false);
        test.plugin().getCreditStorage().setCredits(steve, 20);
        String p = "[BeastMcMMORedeem] ";
        // One credit per level here: 3 credits raise Mining to level 3 and take the balance from
        // 20 to 17.
        assertEquals(List.of(p + "Redeemed 3 credits into Mining. Credits left: 17"), test.run(steve, "mcmmoredeem mining 3"));
        assertEquals(List.of(), test.server.view("Steve"));
        assertEquals(3, ExperienceAPI.getLevel(steve, "Mining"));
        assertEquals(3, test.plugin().getCreditStorage().getCreditsSpent(steve));
        assertEquals(List.of(p + "That is not a redeemable skill."), test.run(steve, "mcmmoredeem flying 3"));
        assertEquals(List.of(p + "Please enter a valid whole number."), test.run(steve, "mcmmoredeem mining three"));
        // An amount of 0 gets the same answer as a word, so amounts must be at least 1.
        assertEquals(List.of(p + "Please enter a valid whole number."), test.run(steve, "mcmmoredeem mining 0"));
        assertEquals(List.of(p + "You need 18 credits but have 17."), test.run(steve, "mcmmoredeem mining 18"));
        // Level 3 plus 8 is 11, past the cap of 10, so nothing is applied.
        assertEquals(List.of(p + "8 credits would take Mining to level 11, above the cap of 10."), test.run(steve, "mcmmoredeem mining 8"));
        assertEquals(List.of(p + "Redeeming into Swords is disabled."), test.run(steve, "mcmmoredeem swords 1"));
        test.plugin().getSettings().set("Settings.Redeem.Enabled", false);
        assertEquals(List.of(p + "Redeeming is disabled."), test.run(steve, "mcmmoredeem mining 1"));
        // Redeeming is switched back on so that the next refusal can come only from mcMMO being
        // disabled.
        test.plugin().getSettings().set("Settings.Redeem.Enabled", true);
        ((JavaPlugin) test.server.getPlugin("mcMMO")).setEnabled(false);
        assertEquals(List.of(p + "mcMMO is not installed."), test.run(steve, "mcmmoredeem mining 1"));
        // The last two asserts confirm that each refused command left level 3 and 17 credits in
        // place.
        assertEquals(3, ExperienceAPI.getLevel(steve, "Mining"));
        assertEquals(17, test.plugin().getCreditStorage().getCredits(steve));
        test.stop();
    }
}
