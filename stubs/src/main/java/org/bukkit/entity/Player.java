// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override
    String getName();

    String getDisplayName();

    int getLevel();

    float getExp();

    int getTotalExperience();

    void giveExp(int amount);

    void updateCommands();
}
