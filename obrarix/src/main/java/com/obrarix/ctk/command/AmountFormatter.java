/*
 * Turns an amount into display text using the currency's Format, which supplies the output
 * template, decimal count, rounding mode, zero trimming, suffixes and overflow style. compact
 * takes the sign off, picks a SuffixMap tier by comparing the absolute value with powers of ten,
 * and divides by that tier and adds its suffix. At or above a fixed ceiling it replaces that text
 * with power or scientific notation, then puts the minus sign back.
 */
package com.obrarix.ctk.command;

import com.obrarix.ctk.currency.Currency;
import com.obrarix.ctk.currency.Format;
import com.obrarix.ctk.currency.SuffixMap;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Locale;

import lombok.experimental.UtilityClass;

import org.jetbrains.annotations.NotNull;

@UtilityClass
final class AmountFormatter {

    private static final BigDecimal TEN = new BigDecimal("10");

    @NotNull
    static String format(@NotNull final Currency currency, @NotNull final BigDecimal value) {
        final Format format = currency.getFormat();
        String output = format.getOutput();
        // A blank template falls back to the symbol followed directly by the amount.
        if (output.trim().isEmpty()) {
            output = "{symbol}{amount}";
        }
        final String amount = compact(value, format);
        return output
                .replace("{symbol}", currency.getSymbol())
                .replace("{amount}", amount);
    }

    @NotNull
    private static String compact(@NotNull final BigDecimal value, @NotNull final Format format) {
        final boolean negative = value.signum() < 0;
        final BigDecimal abs = value.abs();
        // A negative decimals setting is clamped to 0, because setScale and divide need a scale of
        // zero or more here.
        final int decimals = Math.max(0, format.getDecimals());
        final RoundingMode rounding = format.getRoundingMode();

        SuffixMap.Tier selectedTier = null;
        // The loop never breaks, so the last tier in declaration order whose threshold is reached
        // is the one kept. Example: with a power-6 tier, 2 decimals and trimming on, 2,500,000
        // divides to 2.50 and prints as 2.5 plus that tier's suffix.
        for (final SuffixMap.Tier tier : SuffixMap.Tier.values()) {
            final BigDecimal threshold = TEN.pow(tier.getPower());
            if (abs.compareTo(threshold) >= 0) {
                selectedTier = tier;
            }
        }

        String result;
        if (selectedTier != null) {
            final BigDecimal divisor = TEN.pow(selectedTier.getPower());
            final BigDecimal shortValue = abs.divide(divisor, decimals, rounding);
            result = normalize(shortValue, format.trimZeroDecimals()) + format.getSuffixes().getSuffix(selectedTier);
        } else {
            // Below every threshold, the value is only rounded to the set number of decimals.
            result = normalize(abs.setScale(decimals, rounding), format.trimZeroDecimals());
        }

        // The ceiling is 10 to the DECILLION power plus 3. At or above it, the tier text built
        // above is thrown away.
        if (abs.compareTo(TEN.pow(SuffixMap.Tier.DECILLION.getPower() + 3)) >= 0) {
            if (format.getOverflow() == Format.Overflow.POWER) {
                // The power is the exponent of the leading digit. Example: 12345 has precision 5
                // and scale 0, so the power is 4, the coefficient is 1.2345 rounded to the set
                // decimals, and the text ends in x10^4.
                final int power = Math.max(0, abs.precision() - abs.scale() - 1);
                final BigDecimal coefficient = abs.divide(TEN.pow(power), decimals, rounding);
                result = normalize(coefficient, format.trimZeroDecimals()) + "x10^" + power;
            } else {
                // Rounds to decimals + 1 significant digits, at least 1. BigDecimal.toString then
                // prints E notation at this size, and the upper-casing keeps the E capital.
                result = abs.round(new MathContext(Math.max(1, decimals + 1), rounding))
                        .toString()
                        .toUpperCase(Locale.ENGLISH);
            }
        }

        return negative ? "-" + result : result;
    }

    /**
     * toPlainString keeps exponent notation out of normal output. With trimming on, 2.50 becomes
     * 2.5 and 100.00 becomes 100, not 1E+2.
     */
    @NotNull
    private static String normalize(@NotNull final BigDecimal value, final boolean trimZeroDecimals) {
        if (!trimZeroDecimals) {
            return value.toPlainString();
        }
        return value.stripTrailingZeros().toPlainString();
    }

}
