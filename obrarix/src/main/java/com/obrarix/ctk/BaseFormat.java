/*
 * Builds a currency number format from a configuration section, keeping the field defaults when
 * the section is null or keys are missing. Rounding and overflow are enum names parsed with
 * valueOf, and a missing or unknown name falls back to HALF_UP or SCIENTIFIC. Suffix keys are
 * parsed into tiers, keys that fail to parse are skipped, and tiers left unset report their own
 * default suffix.
 */
package com.obrarix.ctk;

import com.obrarix.ctk.currency.Format;
import com.obrarix.ctk.currency.SuffixMap;

import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.NotNull;

@Getter
class BaseFormat implements Format {

    private String output = "{symbol}{amount}";

    private int decimals = 2;

    private boolean trimZeroDecimals = true;

    private RoundingMode roundingMode = RoundingMode.HALF_UP;

    private Overflow overflow = Overflow.SCIENTIFIC;

    private final BaseSuffixMap suffixes = new BaseSuffixMap();

    BaseFormat(ConfigurationSection section) {
        if (section == null) {
            return;
        }

        output = section.getString("output", output);
        decimals = section.getInt("decimals", decimals);
        trimZeroDecimals = section.getBoolean("trim-zero-decimals", true);

        RoundingMode mode = RoundingMode.HALF_UP;
        try {
            // An absent key gives a null name, and valueOf then throws; the catch keeps the
            // default.
            mode = RoundingMode.valueOf(section.getString("rounding"));
        } catch (Exception ignored) {
        }
        roundingMode = mode;

        Overflow overflow = Overflow.SCIENTIFIC;
        try {
            overflow = Overflow.valueOf(section.getString("overflow"));
        } catch (Exception ignored) {
        }
        this.overflow = overflow;

        final ConfigurationSection suffixes = section.getConfigurationSection("suffixes");
        if (suffixes == null) {
            return;
        }

        // Only direct children are read, each key naming a tier and each value becoming that
        // tier's suffix text.
        suffixes.getValues(false).forEach((key, value) -> {
            try {
                final SuffixMap.Tier tier = SuffixMap.Tier.fromString(key);
                this.suffixes.suffixes.put(tier, value.toString());
            } catch (Exception ignored) {
            }
        });
    }

    @Override
    public boolean trimZeroDecimals() {
        return trimZeroDecimals;
    }

    static class BaseSuffixMap implements SuffixMap {

        @Getter
        final Map<Tier, String> suffixes = new HashMap<>();

        @Override
        public @NotNull String getSuffix(@NotNull Tier tier) {
            Objects.requireNonNull(tier, "tier must not be null");
            // Configured suffixes override; any other tier uses its built-in default.
            return suffixes.getOrDefault(tier, tier.getDefaultValue());
        }
    }
}
