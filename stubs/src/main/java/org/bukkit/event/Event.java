// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() { return getClass().getSimpleName(); }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() { return async; }
}
