package com.obrarix.libs.takion.message;

import com.obrarix.libs.common.Copyable;

import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Setter;
import lombok.experimental.Accessors;

import me.clip.placeholderapi.PlaceholderAPI;
import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Sends lines to its targets. In each line "{p}" becomes the prefix and "{e}" the error prefix
 * (left as is while that is null), the parser's PlaceholderAPI placeholders are filled when
 * PlaceholderAPI is enabled, and "&" codes become colours.
 */
@Setter
@Accessors(chain = true)
public class MessageSender implements Copyable<MessageSender> {
    private final Supplier<String> prefix;
    /**
     * Whether "{p}" and "{e}" match only in that case.
     */
    private boolean sensitive = true;
    private String errorPrefix;
    private CommandSender[] targets = new CommandSender[0];
    private Player parser;
    /**
     * Whether lines go to the console when there is no target.
     */
    private boolean logger = true;

    public MessageSender(Supplier<String> prefix) {
        this.prefix = prefix;
    }

    public MessageSender setTargets(CommandSender... targets) {
        this.targets = targets;
        return this;
    }

    @Override
    public @NotNull MessageSender copy() {
        return new MessageSender(prefix).setSensitive(sensitive).setErrorPrefix(errorPrefix)
                .setTargets(targets).setParser(parser).setLogger(logger);
    }

    /**
     * Delivers every line to every target; false when there are no lines or no one to send to.
     */
    public boolean send(List<String> lines) {
        final CommandSender[] receivers = targets.length == 0 && logger
                ? new CommandSender[]{Bukkit.getConsoleSender()} : targets;

        for (String line : lines) {
            line = replace(replace(line, "{p}", prefix.get()), "{e}", errorPrefix);
            if (parser != null && Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                line = PlaceholderAPI.setPlaceholders(parser, line);
            }
            line = ChatColor.translateAlternateColorCodes('&', line);
            for (CommandSender receiver : receivers) {
                receiver.sendMessage(line);
            }
        }
        return !lines.isEmpty() && receivers.length > 0;
    }

    private String replace(String line, String key, String value) {
        if (value == null) {
            return line;
        }
        return Pattern.compile(key, Pattern.LITERAL | (sensitive ? 0 : Pattern.CASE_INSENSITIVE))
                .matcher(line).replaceAll(Matcher.quoteReplacement(value));
    }
}
