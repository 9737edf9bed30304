/*
 * Settings for transaction history: an on/off switch, a day limit and options for recording
 * reasons.
 */
package com.obrarix.ctk.currency.settings;

import org.jetbrains.annotations.NotNull;

public interface Transactions {

    boolean isEnabled();

    int getMaxDays();

    @NotNull Reasons getReasons();

    interface Reasons {
        boolean record();

        int getMaxLength();
    }

}
