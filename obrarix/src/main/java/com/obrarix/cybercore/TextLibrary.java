package com.obrarix.cybercore;

import com.obrarix.libs.takion.logger.TakionLogger;
import com.obrarix.libs.takion.message.MessageSender;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * The plugin's console logger and message senders. Senders read the lang prefix when they send,
 * so a new prefix reaches every sender.
 */
public class TextLibrary {
    @Getter
    private final TakionLogger logger;
    @Setter
    private String langPrefix = "";

    TextLibrary(Plugin plugin) {
        this.logger = new TakionLogger(plugin);
    }

    /**
     * A new sender on each call, so a caller can configure it without touching anyone else's.
     */
    public @NotNull MessageSender getLoadedSender() {
        return new MessageSender(() -> langPrefix);
    }
}
