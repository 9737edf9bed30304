/*
 * Contract for something that can register, unregister and report that state.
 */
package com.obrarix.libs.common;

public interface Registrable {
    boolean isRegistered();
    boolean register();
    boolean unregister();
}
