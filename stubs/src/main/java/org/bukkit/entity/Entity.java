// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;

public interface Entity {
    EntityType getType();

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    EntityDamageEvent getLastDamageCause();

    void setLastDamageCause(EntityDamageEvent event);
}
