package com.obrarix.libs.scheduler;

/**
 * A scheduled task that can be cancelled.
 */
@FunctionalInterface
public interface GlobalTask {
    void cancel();
}
