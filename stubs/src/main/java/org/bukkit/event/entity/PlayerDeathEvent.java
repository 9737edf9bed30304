// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

public class PlayerDeathEvent extends EntityDeathEvent {
    private final String deathMessage;

    public PlayerDeathEvent(Player player, int droppedExp, String deathMessage) {
        super(player, droppedExp);
        this.deathMessage = deathMessage;
    }

    public String getDeathMessage() { return deathMessage; }

    @Override
    public Player getEntity() { return (Player) super.getEntity(); }
}
