// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.entity.HumanEntity;

public interface Inventory {
    List<HumanEntity> getViewers();
}
