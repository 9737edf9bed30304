package com.obrarix.libs.common.applier;

/**
 * Declared lowest to highest, so a later constant runs earlier.
 */
public enum Priority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST
}
