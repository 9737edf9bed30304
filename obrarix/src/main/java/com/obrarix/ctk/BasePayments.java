/*
 * Holds payment limits, cooldown, offline-payment permission, confirmation, tax and anti-abuse
 * settings read from a configuration section, keeping the field defaults when the section is null.
 * The numeric limits and the flags are read once, at construction. The confirmation,
 * large-transfer and max-transfer objects instead look up the section on every call, falling back
 * to hardcoded defaults for missing keys. Tax and anti-abuse settings are replaced only when their
 * subsections exist.
 */
package com.obrarix.ctk;

import com.obrarix.ctk.currency.settings.payment.AntiAbuse;
import com.obrarix.ctk.currency.settings.payment.Payments;
import com.obrarix.ctk.currency.settings.payment.Tax;
import com.obrarix.ctk.currency.settings.payment.ThresholdFlag;

import lombok.Getter;

import org.bukkit.configuration.ConfigurationSection;

@Getter
class BasePayments implements Payments {

    private double minimum = 1.0;

    private double maximum = 1E6;

    private int cooldown = 3;

    private boolean allowOffline = true;

    /**
     * Default confirmation is always enabled, with a threshold of 100000.
     */
    private ThresholdFlag confirmation = new ThresholdFlag() {
        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public double getThreshold() {
            return 1E5;
        }
    };

    /**
     * The default tax is disabled, at 2.5 percent, with no minimum.
     */
    private Tax tax = new BaseTax();

    private AntiAbuse antiAbuse = new BaseAntiAbuse();

    BasePayments(ConfigurationSection section) {
        if (section == null) return;

        minimum = section.getDouble("min", minimum);
        maximum = section.getDouble("max", maximum);
        cooldown = section.getInt("cooldown", cooldown);
        allowOffline = section.getBoolean("allow-offline", allowOffline);

        // Values are read from the section on each call, falling back to the previous flag
        final ThresholdFlag defaultConfirmation = confirmation;
        confirmation = new ThresholdFlag() {
            @Override
            public boolean isEnabled() {
                return section.getBoolean("require-confirmation.enabled", defaultConfirmation.isEnabled());
            }

            @Override
            public double getThreshold() {
                return section.getDouble("require-confirmation.threshold", defaultConfirmation.getThreshold());
            }
        };

        ConfigurationSection taxSection = section.getConfigurationSection("tax");
        // Without a "tax" subsection the disabled default tax stays in place.
        if (taxSection != null) tax = new BaseTax(taxSection);

        ConfigurationSection antiAbuseSection = section.getConfigurationSection("anti-abuse");
        if (antiAbuseSection != null) antiAbuse = new BaseAntiAbuse(antiAbuseSection);
    }

    @Override
    public boolean allowOffline() {
        return allowOffline;
    }

    @Getter
    static class BaseTax implements Tax {

        private boolean enabled = false;

        private double percent = 2.5;

        private double minimum = 0.0;

        private double maximum = 999999999.0;

        BaseTax() {
        }

        BaseTax(ConfigurationSection config) {
            // No fallback is passed here, so a missing key reads as the configuration's default
            // value for booleans rather than this field's initializer.
            enabled = config.getBoolean("enabled");
            percent = config.getDouble("percent", 2.5);
            // The "minimum" key wins, then "min-tax", then 0.0. For example, a section with only
            // min-tax: 5 yields a minimum of 5.
            minimum = config.getDouble("minimum", config.getDouble("min-tax", 0.0));
            maximum = config.getDouble("maximum", config.getDouble("max-tax", 999999999.0));
        }

    }

    @Getter
    static class BaseAntiAbuse implements AntiAbuse {

        private boolean enabled = true;

        /**
         * By default, transfers of 5000000 or more are flagged.
         */
        private ThresholdFlag largeTransfers = new ThresholdFlag() {
            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public double getThreshold() {
                return 5E6;
            }
        };

        /**
         * The default limit is 20 payments per 60 seconds.
         */
        private MaxTransfers maxTransfers = new MaxTransfers() {
            @Override
            public int getSeconds() {
                return 60;
            }

            @Override
            public int getPaymentsCount() {
                return 20;
            }
        };

        BaseAntiAbuse() {
        }

        BaseAntiAbuse(ConfigurationSection section) {
            enabled = section.getBoolean("enabled", true);

            // The old object is captured in a local first. If the new getters read the field
            // instead, they would reach the replacement itself and recurse without end.
            ThresholdFlag defaultLargeTransfers = largeTransfers;
            largeTransfers = new ThresholdFlag() {
                @Override
                public boolean isEnabled() {
                    return section.getBoolean("large-transfers.flag", defaultLargeTransfers.isEnabled());
                }

                @Override
                public double getThreshold() {
                    return section.getDouble("large-transfers.threshold", defaultLargeTransfers.getThreshold());
                }
            };

            // Captured for the same reason as the large-transfer default, so missing keys fall
            // back to 60 seconds and 20 payments.
            MaxTransfers defaultMaxTransfers = maxTransfers;
            maxTransfers = new MaxTransfers() {
                @Override
                public int getSeconds() {
                    return section.getInt("max-transfers.seconds", defaultMaxTransfers.getSeconds());
                }

                @Override
                public int getPaymentsCount() {
                    return section.getInt("max-transfers.payments-count", defaultMaxTransfers.getPaymentsCount());
                }
            };
        }
    }

}
