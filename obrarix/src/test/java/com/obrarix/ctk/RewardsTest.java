/*
 * Checks rewards paid by rules in events.yml. start writes the fixed file below before the server
 * starts, so the plug-in reads these rules at startup. Each rule demands its own permission, so a
 * test grants only the one it checks. The tests then read the player's transaction log, where each
 * reward appears as a deposit whose reason names its rule.
 */
package com.obrarix.ctk;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Rewards from events.yml, one source of each kind, each paying only players with its permission. */
class RewardsTest {

    /**
     * Four rules: mining pays 2 for stone, zombie or skeleton kills and vanilla experience, but
     * not in creative; talking pays for chat in groups of three, with partial-excessive on;
     * walking pays for moves and deaths; and playing pays 5 on a timer.
     */
    private static final String EVENTS = String.join("\n",
            "events:",
            "  mining:",
            "    enabled: true",
            "    events: ['BREAK_BLOCK:STONE', 'KILLING_MONSTERS:zombie||skeleton', 'VANILLA_XP']",
            "    amount: '2'",
            "    apply: {on-creative: false, permission: ctk.mine}",
            "  talking:",
            "    enabled: true",
            "    events: ['CHAT[3]']",
            "    amount: '3'",
            "    partial-excessive: true",
            "    apply: {permission: ctk.talk}",
            "  walking:",
            "    enabled: true",
            "    events: ['MOVE[2]', 'DEATH[2]']",
            "    amount: '1'",
            "    apply: {permission: ctk.walk}",
            "  playing:",
            "    enabled: true",
            "    events: ['TIMED_EXP[2]']",
            "    amount: '5'",
            "    apply: {permission: ctk.play}",
            "");

    @TempDir
    Path folder;

    private TestServer start() throws Exception {
        final File events = new File(folder.toFile(), "plugins/CyberTokens/events.yml");
        // The temporary folder starts empty, so the plug-in directory must exist before the file
        // can be written.
        Files.createDirectories(events.getParentFile().toPath());
        Files.write(events.toPath(), EVENTS.getBytes(StandardCharsets.UTF_8));
        return new TestServer(folder.toFile());
    }

    @Test
    void directRulesPayTheirBlockOrEntityOnlyOutsideCreativeAndWithThePermission() throws Exception {
        try (TestServer server = start()) {
            // Only three actions pay 2 each: survival stone, the zombie and the experience, giving
            // 100 to 106. Stone before the permission, dirt, creative stone and the creeper pay
            // nothing.
            final String log = server.run("join Alice", "break Alice STONE", "perm Alice ctk.mine",
                    "break Alice DIRT", "gamemode Alice CREATIVE", "break Alice STONE", "gamemode Alice SURVIVAL",
                    "break Alice STONE", "kill Alice CREEPER", "kill Alice ZOMBIE", "exp Alice 5",
                    "as Alice /token log").await("deposit | $2 | $106 | event:mining");
            assertTrue(log.contains("deposit | $2 | $102 | event:mining"), log);
            assertFalse(log.contains("#4"), log);
        }
    }

    @Test
    void excessiveChatPaysAThirdOfTheAmountPerMessage() throws Exception {
        try (TestServer server = start()) {
            // With partial-excessive, two chats each pay a third of 3, so 100 + 1 + 1 = 102.
            server.run("join Bob", "perm Bob ctk.talk", "chat Bob hello", "chat Bob hello");
            server.ask("as Bob /token log", "deposit | $1 | $102 | event:talking");
        }
    }

    @Test
    void noArgsMovesAndDeathsAreCountedAndPaidByTheRoutine() throws Exception {
        try (TestServer server = start()) {
            server.run("join Carl", "perm Carl ctk.walk", "move Carl", "move Carl", "die Carl");
            // Two moves and a death pay 3 in all, as two deposits of 2 and 1, ending at 103.
            final String log = server.ask("as Carl /token log", "$103 | event:walking");
            assertTrue(log.contains("deposit | $2 |") && log.contains("deposit | $1 |"), log);
        }
    }

    @Test
    void timedExpPaysAPlayerWhoJoinedAfterStart() throws Exception {
        try (TestServer server = start()) {
            server.run("join Dave", "perm Dave ctk.play");
            // Dave joined after startup and is still paid the 5 from the timed rule, ending at
            // 105.
            server.ask("as Dave /token log", "deposit | $5 | $105 | event:playing");
        }
    }
}
