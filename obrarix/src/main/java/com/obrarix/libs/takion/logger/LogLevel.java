package com.obrarix.libs.takion.logger;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Each level's tag, put before every line it logs.
 */
@Getter
@RequiredArgsConstructor
public enum LogLevel {
    INFO(""),
    WARN("&e[WARN] ");

    private final String prefix;
}
