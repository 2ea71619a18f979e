/*
 * Opens the main redeem menu for a player with set credits, spent credits and Mining progress. It
 * checks the 54-slot view while the opening animation runs and again once it is done, then clicks
 * two items that answer in chat. The mcMMO config caps Mining at 50, and the plug-in config lists
 * three skills with Swords disabled.
 */
package me.meltalia.beastmcmmoiredeem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import com.gmail.nossr50.api.ExperienceAPI;

import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RedeemMenuTest {

    @TempDir
    File root;

    /**
     * Builds the expected view in the form the server's view method returns: one "slot text" line
     * for each of the 54 slots, with filler wherever items has no entry. For example, Map.of()
     * with a gray pane gives "0 GRAY_STAINED_GLASS_PANE  " through "53 GRAY_STAINED_GLASS_PANE  ".
     */
    private static List<String> slots(Map<Integer, String> items, String filler) {
        return IntStream.range(0, 54).mapToObj(slot -> slot + " " + items.getOrDefault(slot, filler)).toList();
    }

    @Test
    void menuShowsEnabledSkillsInfoAndFillersAfterTheAnimation() throws Exception {
        TestServer.preset(root, "plugins/mcMMO/config.yml", "Skills:\n  Mining:\n    Level_Cap: 50\n");
        // Swords is both listed and disabled, so it shows as a BARRIER whose click gives the
        // disabled message. Acrobatics has no cap in the mcMMO config and shows "Level: 0/None".
        TestServer test = TestServer.start(root, "Settings:\n  Redeem:\n    Skills: [Acrobatics, Mining, Swords]\n"
                + "  DisabledSkills:\n    Enabled: true\n    SkillsToDisable: [Swords]\n");
        StandInPlayer steve = test.join("Steve", false);
        test.plugin().getCreditStorage().setCredits(steve, 7);
        test.plugin().getCreditStorage().addCreditsSpent(steve, 3);
        ExperienceAPI.setLevel(steve, "Mining", 12);
        ExperienceAPI.setXP(steve, "Mining", 5);
        // Opening the menu sends no chat line, and right after it every slot is a gray pane.
        assertEquals(List.of(), test.run(steve, "mcmmoredeem"));
        assertEquals(slots(Map.of(), "GRAY_STAINED_GLASS_PANE  "), test.server.view("Steve"));
        // After two ticks slot 4 already shows the guide while slot 9 is still gray, so items
        // appear over several ticks. After twelve ticks in all, the skills, the info items and the
        // black filler are all in place.
        test.server.tick(2);
        assertEquals("4 BOOK Guide | Credit redemption |  | Select a skill to continue.", test.server.view("Steve").get(4));
        assertEquals("9 GRAY_STAINED_GLASS_PANE  ", test.server.view("Steve").get(9));
        test.server.tick(10);
        assertEquals(slots(Map.of(
                4, "BOOK Guide | Credit redemption |  | Select a skill to continue.",
                10, "LEATHER_BOOTS Acrobatics |  | Click to redeem credits. |  | Level: 0/None | XP: 0/1020",
                21, "DIAMOND_PICKAXE Mining |  | Click to redeem credits. |  | Level: 12/50 | XP: 5/1255",
                23, "BARRIER Swords | This skill cannot be redeemed.",
                47, "EMERALD mcMMO Credits | Balance: 7",
                49, "NETHER_STAR BeastMcMMORedeem | Version 1.0.0 | by Meltalia",
                51, "GOLD_INGOT Credits Spent | Spent: 3"), "BLACK_STAINED_GLASS_PANE  "), test.server.view("Steve"));
        test.server.click("Steve", 49);
        assertEquals("[BeastMcMMORedeem] BeastMcMMORedeem v1.0.0 by Meltalia.", TestServer.last(steve));
        test.server.click("Steve", 23);
        assertEquals("[BeastMcMMORedeem] Redeeming into Swords is disabled.", TestServer.last(steve));
        test.stop();
    }
}
