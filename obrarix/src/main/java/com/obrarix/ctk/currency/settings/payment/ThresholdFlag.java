/*
 * An on/off switch paired with a numeric threshold, used by payment confirmation and
 * large-transfer settings.
 */
package com.obrarix.ctk.currency.settings.payment;

public interface ThresholdFlag {

    boolean isEnabled();

    double getThreshold();

}
