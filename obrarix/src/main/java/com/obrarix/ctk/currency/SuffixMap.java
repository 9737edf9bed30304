/*
 * Maps each power-of-ten tier to the suffix text used for large amounts. Tier covers the powers 3
 * to 33 in steps of three, each with a built-in default suffix.
 */
package com.obrarix.ctk.currency;

import com.google.common.base.Preconditions;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public interface SuffixMap {
    @NotNull
    String getSuffix(final @NotNull SuffixMap.Tier tier);

    @RequiredArgsConstructor
    @Getter
    enum Tier {
        THOUSAND(3, "K"),
        MILLION(6, "M"),
        BILLION(9, "B"),
        TRILLION(12, "T"),
        QUADRILLION(15, "Qa"),
        QUINTILLION(18, "Qi"),
        SEXTILLION(21, "Sx"),
        SEPTILLION(24, "Sp"),
        OCTILLION(27, "Oc"),
        NONILLION(30, "No"),
        DECILLION(33, "Dc");

        private final int power;
        private final String defaultValue;

        /**
         * Matches the exact exponent, so 6 gives MILLION, while 7 or 36 throws
         * IllegalArgumentException instead of returning null.
         */
        public static @NotNull Tier valueOf(final int power) {
            for (Tier tier : values()) {
                if (tier.power == power) {
                    return tier;
                }
            }

            throw new IllegalArgumentException("Tier not found");
        }

        /**
         * Matches the constant name ignoring case, so "million" works but the short suffix "M"
         * does not; blank input fails the precondition and unknown names throw.
         */
        public static @NotNull Tier fromString(final String string) {
            Preconditions.checkArgument(StringUtils.isNotBlank(string), "Tier must not be empty");

            for (Tier tier : values()) {
                if (tier.name().equalsIgnoreCase(string)) {
                    return tier;
                }
            }

            throw new IllegalArgumentException("Tier not found");
        }

    }
}
