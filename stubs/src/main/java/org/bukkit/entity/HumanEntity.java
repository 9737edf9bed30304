// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.entity;

import org.bukkit.GameMode;

public interface HumanEntity extends LivingEntity {
    String getName();

    GameMode getGameMode();

    void setGameMode(GameMode mode);
}
