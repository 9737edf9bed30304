/*
 * Payment settings that group amount limits, cooldown and the offline flag with nested
 * confirmation, tax and anti-abuse settings.
 */
package com.obrarix.ctk.currency.settings.payment;

import org.jetbrains.annotations.NotNull;

public interface Payments {

    double getMinimum();

    double getMaximum();

    int getCooldown();

    boolean allowOffline();

    @NotNull ThresholdFlag getConfirmation();

    @NotNull Tax getTax();

    @NotNull AntiAbuse getAntiAbuse();

}
