/*
 * Writes two players to the YAML credits file, runs the migration to MySQL, and reads the table
 * back over JDBC. It then checks the usage reply for a missing argument. Next it points the config
 * at an unreachable port to get the failure reply. Both runs must leave audit lines. The migration
 * answers later than the command returns, so awaitAnswer ticks the server until a new console
 * message appears.
 */
package me.meltalia.beastmcmmoiredeem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.standin.StandInConsole;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrationTest {

    @TempDir
    File root;

    /**
     * The one-second connection timeout makes the unreachable-port run fail quickly.
     */
    private static String config(int port) {
        return "Settings:\n  Credits:\n    Storage:\n" + CreditStorageTest.mySql("j12_credits", port)
                + "        Pool:\n          ConnectionTimeout: 1000\n";
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 seconds), ticking the server each round so
     * scheduled work runs. If no new message arrives in time, it returns the last message that was
     * already there.
     */
    private static String awaitAnswer(TestServer test, StandInConsole console) throws InterruptedException {
        int before = TestServer.messages(console).size();
        for (int i = 0; i < 200 && TestServer.messages(console).size() == before; i++) {
            Thread.sleep(50);
            test.server.tick(1);
        }
        return TestServer.last(console);
    }

    @Test
    void migrateCopiesEveryYamlPlayerToMySqlAndAnswersFailureAndUsage() throws Exception {
        // Dropping the table first means the copied rows are the only rows read back.
        CreditStorageTest.dropTable("j12_credits");
        TestServer test = TestServer.start(root, config(3306));
        test.write("data/credits.yml", "Players:\n"
                + "  11111111-1111-1111-1111-111111111111:\n    Name: Ann\n    Credits: 12\n    CreditsSpent: 3\n"
                + "  22222222-2222-2222-2222-222222222222:\n    Name: Ben\n    Credits: 40\n    CreditsSpent: 0\n");
        StandInConsole console = test.console();

        // The first reply arrives at once; the result comes later and is collected by awaitAnswer.
        assertEquals("[BeastMcMMORedeem] Migrating credits from YAML to MySQL...", test.run(console, "beastmcmmoredeem migrate yaml mysql").get(0));
        assertEquals("[BeastMcMMORedeem] Migration complete: 2 of 2 players copied, 0 failed.", awaitAnswer(test, console));
        List<String> rows = new ArrayList<>();
        try (Connection connection = CreditStorageTest.jdbc(); Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT uuid, name, credits, credits_spent FROM j12_credits ORDER BY name")) {
            while (result.next()) {
                rows.add(result.getString(1) + " " + result.getString(2) + " " + result.getLong(3) + " " + result.getLong(4));
            }
        }
        // ORDER BY name puts Ann before Ben. Each row keeps the UUID, name, balance and credits
        // spent from the YAML file.
        assertEquals(List.of("11111111-1111-1111-1111-111111111111 Ann 12 3", "22222222-2222-2222-2222-222222222222 Ben 40 0"), rows);

        assertEquals("[BeastMcMMORedeem] Usage: /beastmcmmoredeem migrate yaml mysql", test.run(console, "beastmcmmoredeem migrate yaml").get(0));

        // Port 1 is written to config.yml and reloaded, so the next migration is expected to fail
        // connecting.
        test.write("config.yml", config(1));
        test.run(console, "beastmcmmoredeem reload");
        test.run(console, "beastmcmmoredeem migrate yaml mysql");
        String failed = awaitAnswer(test, console);
        // The failure text varies, so only its prefix and its "0/0 copied, 0 failed" ending are
        // checked.
        assertTrue(failed.startsWith("[BeastMcMMORedeem] Migration failed: ") && failed.endsWith(" (0/0 copied, 0 failed)."), failed);

        String audit = new String(Files.readAllBytes(test.dataFile("logs/credits-audit.log").toPath()));
        assertTrue(audit.contains(" type=MIGRATION actor=CONSOLE source=yaml target=mysql success=true running=false scanned=2 migrated=2 failed=0 message=-"), audit);
        // The failed run is logged with success=false and zero counts. Its message is checked only
        // up to "message=", since the failure text varies.
        assertTrue(audit.contains(" type=MIGRATION actor=CONSOLE source=yaml target=mysql success=false running=false scanned=0 migrated=0 failed=0 message="), audit);
        test.stop();
    }
}
