// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) {
        super(cause);
    }
}
