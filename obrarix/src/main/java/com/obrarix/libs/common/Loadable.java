/*
 * Contract for something that can be loaded, unloaded and queried for that state.
 */
package com.obrarix.libs.common;

public interface Loadable {
    boolean isLoaded();
    void load();
    void unload();
}
