/*
 * Builds and sends one chat message. Lines come from Lang getters or raw strings, target or player
 * sets the recipients and the player used for parsing, and placeholders and an optional per-line
 * operator are stored until send. Send then drops null lines, replaces placeholders, applies the
 * operator and passes the lines to the library's MessageSender. Every setter returns this for
 * chaining, and logging stays on unless a Player is targeted.
 */
package com.obrarix.ctk.cache;

import com.obrarix.ctk.user.CTKUser;
import com.obrarix.libs.common.util.ReplaceUtils;
import com.obrarix.libs.takion.message.MessageSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.apache.commons.lang.StringUtils;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Message {

    /**
     * The map keeps insertion order, so replaceEach receives placeholders in the order they were
     * added. Keys are stored already wrapped in braces.
     */
    private final Map<String, String> placeholders = new LinkedHashMap<>();
    private final MessageSender sender;
    private final Lang lang;
    private final List<String> messages = new ArrayList<>();
    /**
     * This stays true until a Player is targeted; send hands it to setLogger.
     */
    private boolean logger = true;

    private UnaryOperator<String> operator = null;

    /**
     * Takes the library's loaded sender, marks it non-sensitive and clears its error prefix before
     * any targets are set.
     */
    public Message(Lang lang) {
        this.lang = lang;
        this.sender = lang.getMain().getLibrary().getLoadedSender()
                .setSensitive(false)
                .setErrorPrefix(null);
    }

    /**
     * A non-Player sender, such as the console, becomes a target but sets no parser and leaves
     * logging on. A null sender is ignored.
     */
    public Message target(CommandSender sender) {
        if (sender != null) {
            this.sender.setTargets(sender);
            if (sender instanceof Player) {
                this.sender.setParser((Player) sender);
                logger = false;
            }
        }
        return this;
    }

    public Message player(Player player) {
        if (player != null) {
            sender.setTargets(player);
            sender.setParser(player);
            logger = false;
        }
        return this;
    }

    /**
     * Nothing happens when the user has no Player object, so such a user adds no target.
     */
    public Message player(CTKUser user) {
        if (user != null && user.getPlayer() != null) {
            player(user.getPlayer());
        }
        return this;
    }

    /**
     * Lines are appended, so several list calls concatenate their lines. Null or empty lists are
     * ignored.
     */
    public Message list(List<String> list) {
        if (list != null && !list.isEmpty()) {
            messages.addAll(list);
        }
        return this;
    }

    public Message list(String... messages) {
        if (messages != null) {
            list(Arrays.asList(messages));
        }
        return this;
    }

    public Message list(Function<Lang, List<String>> function) {
        if (lang != null && function != null) {
            list(function.apply(lang));
        }
        return this;
    }

    /**
     * For example, placeholder("amount", 5) stores {amount} mapped to "5", while a key that
     * already starts with { is kept as it is. Blank keys and null values are ignored. Repeating a
     * key overwrites its value but keeps its first position in the order.
     */
    public Message placeholder(String key, Object value) {
        if (StringUtils.isBlank(key) || value == null) {
            return this;
        }
        if (!key.startsWith("{")) {
            key = '{' + key + '}';
        }
        placeholders.put(key, String.valueOf(value));
        return this;
    }

    /**
     * Changes the stored lines in place, so calling send again re-applies the replacements to text
     * that was already processed. Returns false without sending when no non-null lines remain or
     * when the first line is blank after processing; otherwise returns the sender's result.
     */
    public boolean send() {
        messages.removeIf(Objects::isNull);
        if (messages.isEmpty()) {
            return false;
        }

        // Placeholders are filled before the operator runs, so the operator sees the completed
        // text.
        messages.replaceAll(s -> ReplaceUtils.replaceEach(placeholders, s));

        if (operator != null) {
            messages.replaceAll(operator);
        }

        sender.setLogger(logger);

        return !messages.isEmpty()
                && !StringUtils.isBlank(messages.get(0))
                && sender.send(messages);
    }

    public boolean send(CommandSender sender) {
        return target(sender).send();
    }

    public Message operator(UnaryOperator<String> operator) {
        this.operator = operator;
        return this;
    }
}
