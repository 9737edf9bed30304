/*
 * Holds the transaction-history settings read from a configuration section. The defaults are
 * enabled, 30 days kept, reasons recorded and a reason length of 64, and a null section keeps all
 * of them. `enabled` and `maxDays` are read once when the object is built, while the reason
 * settings are read from the section on each call.
 */
package com.obrarix.ctk;

import com.obrarix.ctk.currency.settings.Transactions;

import lombok.Getter;

import org.bukkit.configuration.ConfigurationSection;

@Getter
class BaseTransactions implements Transactions {
    private boolean enabled = true;
    private int maxDays = 30;
    private Reasons reasons = new Reasons() {
        @Override
        public boolean record() {
            return true;
        }

        @Override
        public int getMaxLength() {
            return 64;
        }
    };

    BaseTransactions(ConfigurationSection section) {
        if (section == null) return;
        enabled = section.getBoolean("enabled", true);
        // A missing `max-days` key keeps the default of 30.
        maxDays = section.getInt("max-days", maxDays);
        final Reasons defaultReasons = reasons;
        // Reason settings are read from the section on every call. They fall back to the defaults
        // captured in defaultReasons.
        reasons = new Reasons() {
            @Override
            public boolean record() {
                return section.getBoolean("reasons.record", defaultReasons.record());
            }

            @Override
            public int getMaxLength() {
                return section.getInt("reasons.max-length", defaultReasons.getMaxLength());
            }
        };
    }
}
