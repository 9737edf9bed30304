/*
 * Checks the balance and pay commands end to end on a scripted TestServer. The scripted commands
 * join players, grant permissions and run commands as a player or as the console, and expect then
 * waits for the chat lines in the order given. Every player starts at 100, as the outputs show.
 * Extra constructor arguments are config key and value pairs that override the defaults, such as
 * cooldown and tax. The offline test reuses one folder across three servers so that stored
 * balances carry over.
 */
package com.obrarix.ctk;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** /balance and /pay, run by players and the console in the host. */
class BalanceAndPayTest {

    /**
     * Granted to Alice before every pay scenario, since the console cannot pay and Bob only
     * receives.
     */
    private static final String PAY = "cybertokens.command.pay";

    /**
     * JUnit makes a new directory for each test and removes it afterwards, so servers in different
     * tests share no stored users.
     */
    @TempDir
    Path folder;

    /** Waits for each line; returns the output since the last run. */
    static String expect(TestServer server, String... lines) {
        for (String line : lines) server.await(line);
        return server.since();
    }

    static int count(String out, String text) {
        // The limit of -1 keeps trailing empty strings, so a match at the very end still counts:
        // "a$b$" split on "$" gives three pieces, which is two matches. Pattern.quote makes the
        // text literal.
        return out.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test
    void balanceShowsOwnAndOthersWithTheNodeAndGivesTheConsoleItsUsage() throws Exception {
        try (TestServer server = new TestServer(folder.toFile())) {
            // The first /bal Bob fails without the other-balance node, and the console's bare
            // /balance gets the usage. Once the node is granted, /money Bob and /token balance
            // reach the same command through its other names.
            server.run("join Alice", "join Bob", "as Alice /bal Bob", "/balance",
                    "perm Alice cybertokens.command.balance.other", "as Alice /money Bob", "as Alice /token balance");
            expect(server, "[Alice] CyberTokens > You don't have permission to check other balances.",
                    "[CONSOLE] CyberTokens > Usage: /balance [player]",
                    "[Alice] CyberTokens > Bob's balance: $100",
                    "[Alice] CyberTokens > Your balance: $100");
        }
    }

    @Test
    void payMovesTheAmountAndTellsBothSides() throws Exception {
        try (TestServer server = new TestServer(folder.toFile())) {
            // Words after the amount become the reason, shown on both sides: 100 - 12.5 = 87.5 for
            // Alice, and 100 + 12.5 = 112.5 for Bob.
            server.run("join Alice", "join Bob", "perm Alice " + PAY, "as Alice /transfer Bob 12.5 for lunch");
            expect(server, "[Alice] CyberTokens > You sent $12.5 to Bob. New balance: $87.5 | for lunch",
                    "[Bob] CyberTokens > You received $12.5 from Alice. New balance: $112.5 | for lunch");
        }
    }

    @Test
    void payRefusesBadAmountsBoundsSelfUnknownsPoorSendersAndTheCooldown() throws Exception {
        // A one-second cooldown lets the second /pay Bob 10 be refused, while the later paid run
        // proves that it ends.
        try (TestServer server = new TestServer(folder.toFile(), "config.currency.payments.cooldown", 1)) {
            // Each command triggers one refusal in the expected order: the console, a missing
            // amount, -5, abc, paying herself, an unknown name, 0.5 under the minimum of 1,
            // 2000000 over 1M, and 500 against a balance of 100. Then one payment of 10 succeeds
            // and the next hits the cooldown.
            server.run("join Alice", "join Bob", "perm Alice " + PAY, "/pay Bob 5", "as Alice /pay Bob",
                    "as Alice /pay Bob -5", "as Alice /pay Bob abc", "as Alice /pay Alice 5", "as Alice /pay Nobody 5",
                    "as Alice /pay Bob 0.5", "as Alice /pay Bob 2000000", "as Alice /pay Bob 500",
                    "as Alice /pay Bob 10", "as Alice /pay Bob 10");
            expect(server, "[CONSOLE] CyberTokens > Only players can use this command!",
                    "[Alice] CyberTokens > Usage: /pay <player> <amount> [reason...]",
                    "[Alice] CyberTokens > Invalid amount: -5",
                    "[Alice] CyberTokens > Invalid amount: abc",
                    "[Alice] CyberTokens > You cannot pay yourself.",
                    "[Alice] CyberTokens > Player not found: Nobody",
                    "[Alice] CyberTokens > Minimum payment is $1.",
                    "[Alice] CyberTokens > Maximum payment is $1M.",
                    "[Alice] CyberTokens > You don't have enough balance. Current: $100",
                    "New balance: $90",
                    "[Alice] CyberTokens > You must wait 1s before paying again.");
            // 1100 ms is just over the one-second cooldown; 90 - 10 gives the awaited 80.
            Thread.sleep(1100);
            server.run("as Alice /pay Bob 10").await("New balance: $80");
        }
    }

    @Test
    void taxIsClampedToItsBoundsAndNeverTakesTheWholePayment() throws Exception {
        try (TestServer server = new TestServer(folder.toFile(), "config.currency.payments.cooldown", 0,
                "config.currency.payments.tax.enabled", true, "config.currency.payments.tax.percent", 10,
                "config.currency.payments.tax.minimum", 2, "config.currency.payments.tax.maximum", 5)) {
            // 10% of 10 is raised to the minimum 2, 10% of 80 cut to the maximum 5.
            server.run("join Alice", "join Bob", "perm Alice " + PAY, "as Alice /pay Bob 10");
            // The sender is charged the full 10 while Bob gets 10 - 2 = 8, so Bob's balance is
            // 108.
            expect(server, "[Alice] CyberTokens > Tax applied: $2", "[Bob] CyberTokens > You received $8 from Alice. New balance: $108");
            server.run("as Alice /pay Bob 80");
            // Alice has 90 - 80 = 10 left, and Bob gets 80 - 5 = 75, so his balance is 108 + 75 =
            // 183.
            expect(server, "[Alice] CyberTokens > You sent $80 to Bob. New balance: $10", "[Alice] CyberTokens > Tax applied: $5",
                    "[Bob] CyberTokens > You received $75 from Alice. New balance: $183");
            // On a payment of 2, 10% is 0.2, which is raised to the minimum of 2 and would equal
            // the whole payment, so the payment is refused and Alice keeps 10.
            server.run("as Alice /pay Bob 2", "/balance Alice");
            expect(server, "[Alice] CyberTokens > Could not complete this action.", "[CONSOLE] CyberTokens > Alice's balance: $10");
        }
    }

    @Test
    void offlineTargetsFollowTheCommandAndPaymentSettings() throws Exception {
        // All three servers share this folder, so Bob's stored 105 and Alice's 95 carry from the
        // first server to the later ones.
        final File dir = folder.toFile();
        try (TestServer server = new TestServer(dir, "config.currency.payments.cooldown", 0)) {
            // Bob quits before the payment, so he is an offline target, and with the default
            // settings he is paid: 100 + 5 = 105.
            server.run("join Alice", "join Bob", "quit Bob", "perm Alice " + PAY, "as Alice /pay Bob 5", "/balance Bob");
            expect(server, "[Alice] CyberTokens > You sent $5 to Bob.", "[CONSOLE] CyberTokens > Bob's balance: $105");
        }
        // Bob never joins here, and the payment is refused by the payment setting, so his stored
        // 105 is unchanged.
        try (TestServer server = new TestServer(dir, "config.currency.payments.allow-offline", false)) {
            server.run("join Alice", "perm Alice " + PAY, "as Alice /pay Bob 5", "/balance Bob");
            expect(server, "[Alice] CyberTokens > Paying offline players is disabled.", "[CONSOLE] CyberTokens > Bob's balance: $105");
        }
        try (TestServer server = new TestServer(dir, "config.currency.payments.allow-offline", true,
                "config.commands.offline-players.as-targets", false)) {
            // With offline payments allowed but offline command targets off, the payment is still
            // refused, and /balance Bob and /token give Bob are refused too; Alice still has the
            // 95 left from the first server.
            server.run("join Alice", "perm Alice " + PAY, "as Alice /pay Bob 5", "/balance Bob", "/token give Bob 5",
                    "/balance Alice");
            final String out = expect(server, "[Alice] CyberTokens > Paying offline players is disabled.",
                    "[CONSOLE] CyberTokens > Alice's balance: $95");
            // /balance and /token give both refuse the offline name.
            assertEquals(2, count(out, "Offline targets are disabled for this command."), out);
        }
    }
}
