/*
 * Read-only view of balance settings: starting amount, BigDecimal cap and negative-balance flag.
 */
package com.obrarix.ctk.currency.settings;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

public interface Economy {

    double getStartingBalance();

    @NotNull BigDecimal getMaxBalance();

    boolean preventNegative();

}
