/*
 * Settings for payment abuse checks: a master switch, a large-transfer threshold flag and a limit
 * on payments within a span of seconds.
 */
package com.obrarix.ctk.currency.settings.payment;

import org.jetbrains.annotations.NotNull;

public interface AntiAbuse {

    boolean isEnabled();

    @NotNull ThresholdFlag getLargeTransfers();

    @NotNull MaxTransfers getMaxTransfers();

    interface MaxTransfers {

        int getSeconds();

        int getPaymentsCount();

    }

}
