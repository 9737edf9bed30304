package com.obrarix.cybercore;

import lombok.Getter;

import org.bukkit.plugin.Plugin;

/**
 * Boot log around a plugin's enabling: loadStart prints the logo, loadFinish the time it took.
 */
public class CyberCore {
    private final Plugin plugin;
    @Getter
    private final CoreSettings settings = new CoreSettings();
    @Getter
    private final TextLibrary library;
    private long startTime;

    public CyberCore(Plugin plugin) {
        this.plugin = plugin;
        this.library = new TextLibrary(plugin);
    }

    /**
     * Starts the timer and prints the logo in the boot colour; verbose adds the server's name and
     * version under it.
     */
    public void loadStart(boolean verbose) {
        startTime = System.currentTimeMillis();
        final String color = "&" + settings.getBootColor();
        for (String line : settings.getBootLogo()) {
            library.getLogger().log(color + line);
        }
        if (verbose) {
            library.getLogger().log(color + "Server: &f" + plugin.getServer().getName() + " " + plugin.getServer().getVersion());
        }
        library.getLogger().log(" ");
    }

    public void loadFinish() {
        final String color = "&" + settings.getBootColor();
        library.getLogger().log("&fEnabled " + color + plugin.getName() + "&f in " + color
                + (System.currentTimeMillis() - startTime) + "ms&f.");
    }
}
