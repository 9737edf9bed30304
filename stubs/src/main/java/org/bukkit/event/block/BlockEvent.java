// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public abstract class BlockEvent extends Event {
    private final Block block;

    public BlockEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() { return block; }
}
