/*
 * Checks that balances and credits spent survive a server restart in each of the four storage
 * backends. Each backend runs twice on its own folder, with a different starting balance each
 * time. The shared helpers build the MySQL config section, open a JDBC connection and drop tables;
 * the migration test uses them too.
 */
package me.meltalia.beastmcmmoiredeem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreditStorageTest {

    @TempDir
    File root;

    /**
     * The YAML is indented to sit under Settings.Credits.Storage. The port is written as a quoted
     * string.
     */
    static String mySql(String table, int port) {
        return "      MySQL:\n        Host: localhost\n        Port: \"" + port + "\"\n        Database: beastmcmmoredeem\n"
                + "        Username: beastmcmmoredeem\n        Password: beastmcmmoredeem\n        Table: " + table + "\n";
    }

    static Connection jdbc() throws SQLException {
        // Needs a MySQL server on localhost:3306 with this database and these credentials.
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/beastmcmmoredeem", "beastmcmmoredeem", "beastmcmmoredeem");
    }

    static void dropTable(String table) throws SQLException {
        try (Connection connection = jdbc(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("DROP TABLE IF EXISTS " + table);
        }
    }

    private static String config(String type, int startingBalance) {
        return "Settings:\n  Credits:\n    StartingBalance: " + startingBalance + "\n    Storage:\n      Type: " + type + "\n"
                + mySql("j11_credits", 3306);
    }

    @Test
    void balancesAndCreditsSpentSurviveRestartInEveryBackend() throws Exception {
        // The table is dropped once, before the loop, so the MySQL pass starts from an empty
        // table.
        dropTable("j11_credits");
        for (String type : new String[] {"File", "SQL", "YAML", "MySQL"}) {
            // Each backend gets its own folder, so one backend's files cannot feed another's
            // second start.
            File dir = new File(root, type);
            TestServer first = TestServer.start(dir, config(type, 5));
            StandInPlayer steve = first.join("Steve", false);
            // The backend name is added to both sides of the assertion, so a failure shows which
            // backend broke.
            assertEquals(type + ": [BeastMcMMORedeem] You have 5 mcMMO credits.", type + ": " + first.run(steve, "mcmmocredits").get(0));
            first.plugin().getCreditStorage().setCredits(steve, 30);
            first.plugin().getCreditStorage().addCreditsSpent(steve, 7);
            first.server.quit("Steve");
            // Alex joins only in the first run and receives the starting balance of 5 there.
            first.join("Alex", false);
            first.stop();

            TestServer second = TestServer.start(dir, config(type, 1));
            steve = second.join("Steve", false);
            StandInPlayer alex = second.join("Alex", false);
            StandInPlayer bob = second.join("Bob", false);
            // Expected "30 7 5 1": Steve's stored 30 credits and 7 spent, Alex's 5 from the first
            // run (not the new starting 1), and newcomer Bob's 1.
            assertEquals(type + ": 30 7 5 1", type + ": " + second.plugin().getCreditStorage().getCredits(steve) + " "
                    + second.plugin().getCreditStorage().getCreditsSpent(steve) + " "
                    + second.plugin().getCreditStorage().getCredits(alex) + " " + second.plugin().getCreditStorage().getCredits(bob));
            second.stop();
        }
    }
}
