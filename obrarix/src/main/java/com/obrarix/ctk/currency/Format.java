/*
 * Display settings for a currency amount: output template, decimal count and rounding, zero
 * trimming, overflow style and large-number suffixes.
 */
package com.obrarix.ctk.currency;

import java.math.RoundingMode;

import org.jetbrains.annotations.NotNull;

public interface Format {
    @NotNull String getOutput();

    int getDecimals();

    boolean trimZeroDecimals();

    @NotNull RoundingMode getRoundingMode();

    @NotNull Overflow getOverflow();

    @NotNull SuffixMap getSuffixes();

    enum Overflow {
        SCIENTIFIC,
        POWER
    }
}
