/*
 * Tax settings: an on/off switch, a percentage, and minimum and maximum bounds.
 */
package com.obrarix.ctk.currency.settings.payment;

public interface Tax {

    boolean isEnabled();

    double getPercent();

    double getMinimum();

    double getMaximum();

}
