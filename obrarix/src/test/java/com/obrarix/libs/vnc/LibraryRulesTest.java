/*
 * Checks library rules that the plug-in relies on. These are version comparison, config values
 * typed by the default passed in, MessageSender's prefix and colour replacement, and the order in
 * which the two StringApplier kinds run their functions. Proxies stand in for Plugin, which only
 * answers getDataFolder, and for CommandSender, which only records messages.
 */
package com.obrarix.libs.vnc;

import com.obrarix.libs.common.applier.Priority;
import com.obrarix.libs.common.applier.StringApplier;
import com.obrarix.libs.file.ConfigurableFile;
import com.obrarix.libs.takion.message.MessageSender;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The library rules the jobs rest on: versions, typed config defaults, the message prefix, appliers. */
class LibraryRulesTest {

    @Test
    void versionsCompareByNumberPartsAndAMissingPartIsZero() {
        assertEquals(0, VNC.compare("1.16", "1.16.0"));
        assertTrue(VNC.compare("1.16", "1.16.5") < 0);
        // Parts compare as numbers, so 9 sits below 16, unlike a text comparison.
        assertTrue(VNC.compare("1.9.4", "1.16") < 0);
        assertTrue(VNC.compare("1.20.4", "1.16") > 0);
    }

    @Test
    void configValuesAreTypedByTheirDefault(@TempDir Path folder) throws Exception {
        Files.writeString(folder.resolve("t.yml"), "a: text\nb: 3\nflag: true\nlist: [x, y]\n");
        final Plugin plugin = (Plugin) Proxy.newProxyInstance(Plugin.class.getClassLoader(), new Class<?>[]{Plugin.class},
                (proxy, method, args) -> method.getName().equals("getDataFolder") ? folder.toFile() : null);
        final ConfigurableFile file = new ConfigurableFile(plugin, "t");
        file.reload();
        assertEquals("text", file.get("a", "def"));
        // A value whose type differs from the default's returns the default. Here b is the number
        // 3, not text.
        assertEquals("def", file.get("b", "def"));
        assertEquals(true, file.get("flag", false));
        assertEquals(false, file.get("a", false));
        assertEquals(7, file.get("missing", 7));
        assertEquals(List.of("x", "y"), file.toStringList("list", List.of()));
        // A single string becomes a one-element list, while a number falls back to the default
        // list.
        assertEquals(List.of("text"), file.toStringList("a", List.of()));
        assertEquals(List.of("d"), file.toStringList("b", List.of("d")));
    }

    @Test
    void senderPutsThePrefixAndColoursIntoEveryLine() {
        final List<String> received = new ArrayList<>();
        final CommandSender target = (CommandSender) Proxy.newProxyInstance(CommandSender.class.getClassLoader(), new Class<?>[]{CommandSender.class},
                (proxy, method, args) -> method.getName().equals("sendMessage") && received.add((String) args[0]));
        final MessageSender sender = new MessageSender(() -> "&eCT &8>&r").setTargets(target);
        // In case-sensitive mode only {p} becomes the prefix, so "{P} {e}" is sent unchanged.
        // Every & code is turned into §.
        assertTrue(sender.send(List.of("{p} &cNo", "{P} {e}")));
        // With sensitivity off, {P} matches the prefix and {E} the error prefix.
        assertTrue(sender.setSensitive(false).setErrorPrefix("&4!").send(List.of("{P} {E}")));
        // An empty list sends nothing and returns false.
        assertFalse(sender.send(List.of()));
        assertEquals(List.of("§eCT §8>§r §cNo", "{P} {e}", "§eCT §8>§r §4!"), received);
    }

    @Test
    void prioritizedApplierRunsHighestFirstAndSimpleOneInOrder() {
        // The prioritized applier runs HIGH (2), then the call without a priority (3), then LOW
        // (1). The simplified applier ignores priorities and keeps call order.
        assertEquals("a231", StringApplier.prioritized("a").apply(Priority.LOW, s -> s + "1")
                .apply(Priority.HIGH, s -> s + "2").apply(s -> s + "3").toString());
        assertEquals("a123", StringApplier.simplified("a").apply(Priority.LOW, s -> s + "1")
                .apply(Priority.HIGH, s -> s + "2").apply(s -> s + "3").toString());
    }
}
