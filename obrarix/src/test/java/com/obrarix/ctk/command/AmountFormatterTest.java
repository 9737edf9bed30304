/*
 * Checks AmountFormatter.format against formats built in the test. Each case builds an anonymous
 * Format from its arguments, with default tier suffixes, and a Proxy Currency that answers "$" for
 * getSymbol and the Format for any other method. The cases cover the overflow forms from 10^36,
 * tier suffixes, decimals, trimming, rounding and negative amounts.
 */
package com.obrarix.ctk.command;

import com.obrarix.ctk.currency.Currency;
import com.obrarix.ctk.currency.Format;
import com.obrarix.ctk.currency.SuffixMap;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static java.math.BigDecimal.TEN;
import static java.math.RoundingMode.DOWN;
import static java.math.RoundingMode.HALF_UP;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** config.currency.format: tiers, the overflow form from 10^36, symbol, decimals and rounding. */
class AmountFormatterTest {

    @Test
    void amountsFromTenToTheThirtySixTakeTheOverflowFormAndSmallerOnesTheirTier() {
        // 10^40 is past 10^36, so SCIENTIFIC gives a mantissa with the configured two decimals.
        assertEquals("$1.00E+40", format("{symbol}{amount}", 2, true, HALF_UP, Format.Overflow.SCIENTIFIC, TEN.pow(40)));
        // A stored balance carries a scale, which the exponent must not count.
        assertEquals("$1x10^40", format("{symbol}{amount}", 2, true, HALF_UP, Format.Overflow.POWER, new BigDecimal(TEN.pow(40).toString() + ".00")));
        // 5e35 is just below 10^36, so it stays in its tier and shows as 500 with the Dc suffix.
        assertEquals("$500Dc", format("{symbol}{amount}", 2, true, HALF_UP, Format.Overflow.POWER, new BigDecimal("5e35")));
        // 2500000 becomes 2.50M, and trimming drops the trailing zero.
        assertEquals("$2.5M", format("{symbol}{amount}", 2, true, HALF_UP, Format.Overflow.POWER, new BigDecimal("2500000")));
    }

    @Test
    void symbolDecimalsAndRounding() {
        // With DOWN, 12.39 truncates to 12.3. HALF_UP on the next line rounds 12.35 up to 12.4.
        assertEquals("12.3 $", format("{amount} {symbol}", 1, false, DOWN, Format.Overflow.SCIENTIFIC, new BigDecimal("12.39")));
        assertEquals("12.4 $", format("{amount} {symbol}", 1, false, HALF_UP, Format.Overflow.SCIENTIFIC, new BigDecimal("12.35")));
        // The minus sign stays with the tier, and without trimming both decimals show.
        assertEquals("-1.50K", format("{amount}", 2, false, HALF_UP, Format.Overflow.SCIENTIFIC, new BigDecimal("-1500")));
        // 5.001 rounds to 5.00 and trims to 5, and this output text still yields the symbol before
        // the amount.
        assertEquals("$5", format(" ", 2, true, HALF_UP, Format.Overflow.SCIENTIFIC, new BigDecimal("5.001")));
    }

    private static String format(String output, int decimals, boolean trim, RoundingMode rounding, Format.Overflow overflow, BigDecimal amount) {
        final Format format = new Format() {
            public @NotNull String getOutput() { return output; }
            public int getDecimals() { return decimals; }
            public boolean trimZeroDecimals() { return trim; }
            public @NotNull RoundingMode getRoundingMode() { return rounding; }
            public @NotNull Overflow getOverflow() { return overflow; }
            public @NotNull SuffixMap getSuffixes() { return SuffixMap.Tier::getDefaultValue; }
        };
        final Currency currency = (Currency) Proxy.newProxyInstance(Currency.class.getClassLoader(), new Class<?>[]{Currency.class},
                (proxy, method, args) -> method.getName().equals("getSymbol") ? "$" : format);
        return AmountFormatter.format(currency, amount);
    }
}
