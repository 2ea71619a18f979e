/*
 * Checks that the plug-in swaps older default texts in its data files for the current ones and
 * writes the result to disk. The menu file is the bundled redeem-menu.yml with an old skill lore
 * and a five-line guide lore put in. The language file holds prefixes without the bold tags. After
 * a start and a stop, both files are read back with YamlConfiguration, so the assertions see what
 * was saved rather than what the plug-in holds in memory.
 */
package me.meltalia.beastmcmmoiredeem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OldDefaultsTest {

    @TempDir
    File root;

    @Test
    void oldMenuLoreAndLanguagePrefixesAreReplacedAndSaved() throws Exception {
        String bundled = new String(getClass().getResourceAsStream("/Menus/redeem-menu.yml").readAllBytes(), StandardCharsets.UTF_8);
        // Each replace changes the text only if the bundled file contains that exact string. The
        // join puts the first old guide line where the current one stood and adds the others as
        // further list items indented by ten spaces.
        TestServer.preset(root, "plugins/BeastMcMMORedeem/Menus/redeem-menu.yml", bundled.replace("SkillLore: []", "SkillLore: [\"\", \"<gray>Click to open the transaction menu.\", \"\","
                + " \"<aqua>Level Cap:</aqua> <white>%LEVELCAP%\", \"<aqua>Current Level:</aqua> <white>%SKILLLEVEL%\","
                + " \"<aqua>Current XP:</aqua> <white>%SKILLXP%<dark_gray>/<white>%SKILLXP_NEEDED%\"]").replace("\"<gray>Select a skill to continue.\"",
                String.join("\n          - ", "\"<gray>Select a skill to open\"", "\"<gray>the redeem transaction menu.\"", "\"\"",
                        "\"<aqua>Blue controls:</aqua> <white>increase amount\"", "\"<red>Red controls:</red> <white>decrease amount\"")));
        TestServer.preset(root, "plugins/BeastMcMMORedeem/Lang/en-US.yml", "Prefix: \"<dark_gray>[<dark_red>Beast<aqua>McMMORedeem<dark_gray>] <gray>\"\n"
                + "ErrorPrefix: \"<dark_gray>[<dark_red>Beast<aqua>McMMORedeem<dark_gray>] <red>\"\n");

        TestServer test = TestServer.start(root);
        test.stop();
        YamlConfiguration menu = YamlConfiguration.loadConfiguration(test.dataFile("Menus/redeem-menu.yml"));
        YamlConfiguration lang = YamlConfiguration.loadConfiguration(test.dataFile("Lang/en-US.yml"));
        // An empty list rather than null shows that the old lore was replaced by the bundled empty
        // one, not removed.
        assertEquals(List.of(), menu.get("Menus.Redeem.SkillLore"));
        assertEquals(List.of("<dark_gray>Credit redemption", "", "<gray>Select a skill to continue."), menu.get("Menus.Redeem.Items.Guide.DisplayLores"));
        assertEquals("<dark_gray>[<bold><dark_red>Beast<aqua>McMMORedeem</bold><dark_gray>] <gray>", lang.getString("Prefix"));
        assertEquals("<dark_gray>[<bold><dark_red>Beast<aqua>McMMORedeem</bold><dark_gray>] <red>", lang.getString("ErrorPrefix"));
    }
}
