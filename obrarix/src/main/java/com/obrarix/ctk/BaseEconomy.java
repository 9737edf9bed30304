/*
 * Holds the economy settings (starting balance, balance cap and whether negative balances are
 * blocked), each read from a configuration section with a built-in default for a missing key.
 */
package com.obrarix.ctk;

import com.obrarix.ctk.currency.settings.Economy;

import java.math.BigDecimal;

import lombok.Getter;

import org.bukkit.configuration.ConfigurationSection;

@Getter
class BaseEconomy implements Economy {

    /**
     * Kept as text so the same exact value serves as the field default and as the fallback when
     * max-balance is missing.
     */
    private static final String DEFAULT_MAX_BALANCE = "999999999999999999999999";

    private double startingBalance = 100.0;

    private BigDecimal maxBalance = new BigDecimal(DEFAULT_MAX_BALANCE);

    private boolean preventNegative = true;

    /**
     * A null section keeps every default.
     */
    BaseEconomy(ConfigurationSection section) {
        if (section == null) return;

        startingBalance = section.getDouble("starting-balance", startingBalance);

        // A missing or unparsable max-balance keeps the 24-digit default.
        try {
            maxBalance = new BigDecimal(section.getString("max-balance", DEFAULT_MAX_BALANCE));
        } catch (Exception ignored) {
        }

        // A missing key falls back to the literal true rather than the current field.
        preventNegative = section.getBoolean("prevent-negative", true);
    }

    @Override
    public boolean preventNegative() {
        return preventNegative;
    }

}
