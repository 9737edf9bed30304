/*
 * Turns one configuration section into a currency reward source, or into null when the section is
 * disabled or yields nothing usable. load reads the event expressions and parses each one through
 * the criterion that the event engine registers for its type. Parsed rules go either into the
 * timed list (TIMED_EXP) or into per-type direct lists, keeping config order. Callers pick a rule
 * with firstMatch, gate the player with canReward, then get an amount from rollAmount, multiply or
 * fraction. All of those return amounts no lower than zero at the currency format's scale, except
 * the early ZERO returns.
 */
package com.obrarix.ctk;

import com.obrarix.libs.cev.CriteriaRegistry;
import com.obrarix.libs.cev.Criterion;
import com.obrarix.libs.cev.EventType;
import com.obrarix.libs.cev.Expression;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import lombok.Getter;

import org.bukkit.GameMode;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Compiled currency reward source.
 */
final class CurrencyEventSource {

    @Getter
    private final String id;
    /**
     * Rule lists keyed by event type, in the order each type first appears in config; within a
     * list config order is kept, so firstMatch prefers earlier entries.
     */
    private final Map<EventType, List<Rule>> directRules;
    private final List<Rule> timedRules;
    /**
     * Both bounds come from parseAmountRange, so they are non-negative with min <= max, and load
     * only builds a source when max > 0.
     */
    private final BigDecimal minAmount;
    private final BigDecimal maxAmount;
    @Getter
    private final boolean partialExcessive;
    private final boolean allowCreative;
    /**
     * Null means no permission is required; otherwise only the first non-blank configured value is
     * checked.
     */
    private final String permission;
    @Getter
    private final String reason;
    /**
     * Clamped at zero in the constructor so setScale in normalize never gets a negative scale.
     */
    private final int decimals;
    private final RoundingMode roundingMode;

    private CurrencyEventSource(@NotNull BaseCurrency currency, @NotNull String id, @NotNull Map<EventType, List<Rule>> directRules,
                                @NotNull List<Rule> timedRules, @NotNull BigDecimal minAmount, @NotNull BigDecimal maxAmount,
                                boolean partialExcessive, boolean allowCreative, @Nullable String permission) {
        Objects.requireNonNull(currency, "currency");
        this.id = Objects.requireNonNull(id, "id");
        this.directRules = directRules;
        this.timedRules = timedRules;
        this.minAmount = minAmount;
        this.maxAmount = maxAmount;
        this.partialExcessive = partialExcessive;
        this.allowCreative = allowCreative;
        this.permission = permission;
        this.reason = "event:" + id;
        this.decimals = Math.max(0, currency.getFormat().getDecimals());
        this.roundingMode = currency.getFormat().getRoundingMode();
    }

    /**
     * Returns null without a warning when the section is missing or not enabled. It returns null
     * with a logged warning when there are no events, the amount maximum is not above zero, or no
     * expression parses.
     */
    static @Nullable CurrencyEventSource load(@NotNull BaseCurrency currency, @NotNull String sourceId, @Nullable ConfigurationSection section) {
        Objects.requireNonNull(currency, "currency");
        Objects.requireNonNull(sourceId, "sourceId");

        if (section == null || !section.getBoolean("enabled", false)) {
            return null;
        }

        // The events key may be a YAML list or a single scalar; stringList turns either into a
        // list of strings.
        final List<String> rawExpressions = stringList(section, "events");
        if (rawExpressions.isEmpty()) {
            warn(currency, sourceId, "Skipping source because it has no events configured.");
            return null;
        }

        final String amountText = section.getString("amount", "0");
        final AmountRange range = parseAmountRange(amountText);
        // Example: an amount of "0", "-5" or "abc" all end with max 0 and skip the source, while
        // "0,5" passes with range 0 to 5.
        if (range.max.compareTo(BigDecimal.ZERO) <= 0) {
            warn(currency, sourceId, "Skipping source because amount is missing or not greater than 0.");
            return null;
        }

        final boolean partialExcessive = section.getBoolean("partial-excessive", true);
        final boolean allowCreative = section.getBoolean("apply.on-creative", false);
        final String permission = firstNonBlank(stringList(section, "apply.permission"));

        final CriteriaRegistry registry = currency.getMain().getEventEngine().criteria();
        final Map<EventType, List<Rule>> directRules = new LinkedHashMap<>();
        final List<Rule> timedRules = new ArrayList<>();
        // Rule index, advanced only once parse has succeeded, so keys run sourceId:0, sourceId:1,
        // … over the rules actually kept.
        int index = 0;

        for (final String rawExpression : rawExpressions) {
            final String expression = rawExpression == null ? "" : rawExpression.trim();
            if (expression.isEmpty()) {
                continue;
            }

            final EventType type = EventType.fromExpression(expression);
            if (type == EventType.UNKNOWN) {
                warn(currency, sourceId, "Skipping invalid event expression `" + expression + "`.");
                continue;
            }

            final Criterion<?> criterion = registry.get(type);
            if (criterion == null) {
                warn(currency, sourceId, "Skipping `" + expression + "` because no criterion is registered for " + type + ".");
                continue;
            }

            // Catching Throwable keeps one malformed expression from aborting the rest of the
            // list.
            try {
                final Expression<?> parsed = criterion.parse(expression);
                final Rule rule = new Rule(sourceId, index++, type, parsed);
                if (type == EventType.TIMED_EXP) {
                    timedRules.add(rule);
                } else {
                    directRules.computeIfAbsent(type, ignored -> new ArrayList<>()).add(rule);
                }
            } catch (Throwable t) {
                warn(currency, sourceId, "Skipping invalid expression `" + expression + "`: " + t.getMessage());
            }
        }

        if (directRules.isEmpty() && timedRules.isEmpty()) {
            warn(currency, sourceId, "Skipping source because it has no valid events.");
            return null;
        }

        return new CurrencyEventSource(currency, sourceId, directRules, timedRules, range.min, range.max,
                partialExcessive, allowCreative, permission);
    }

    @NotNull Map<EventType, List<Rule>> directRules() {
        return directRules;
    }

    @NotNull List<Rule> timedRules() {
        return timedRules;
    }

    /**
     * Linear scan in list order; returns null for an empty list or when no rule's expression
     * verifies the subject.
     */
    @Nullable Rule firstMatch(@NotNull List<Rule> rules, @Nullable Object subject) {
        for (final Rule rule : rules) {
            if (rule.matches(subject)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Checks run in order: a null player is rejected, then creative mode unless allowed, then the
     * optional permission.
     */
    boolean canReward(@Nullable Player player) {
        if (player == null) return false;
        if (!allowCreative && player.getGameMode() == GameMode.CREATIVE) return false;
        return permission == null || player.hasPermission(permission);
    }

    /**
     * Uniform pick in [min, max), since nextDouble is below 1, then normalized. Example: min 1,
     * max 3, random 0.25 gives 1.5, which becomes 2 with 0 decimals and HALF_UP.
     */
    @NotNull BigDecimal rollAmount() {
        // Equal bounds mean a fixed reward with no random draw.
        if (maxAmount.compareTo(minAmount) <= 0) {
            return normalize(minAmount);
        }

        final BigDecimal range = maxAmount.subtract(minAmount);
        final BigDecimal random = BigDecimal.valueOf(ThreadLocalRandom.current().nextDouble());
        return normalize(minAmount.add(range.multiply(random)));
    }

    /**
     * A multiplier of zero or less short-circuits to an unscaled ZERO. Example: 2.50 times 3 gives
     * 7.50 at 2 decimals.
     */
    @NotNull BigDecimal multiply(@NotNull BigDecimal value, int multiplier) {
        if (multiplier <= 0) return BigDecimal.ZERO;
        return normalize(value.multiply(BigDecimal.valueOf(multiplier)));
    }

    /**
     * The ratio is computed as a double before multiplying. Example: 10 with 1/4 gives 2.5, stored
     * as 2.50 at 2 decimals. Non-positive parts return ZERO.
     */
    @NotNull BigDecimal fraction(@NotNull BigDecimal value, int numerator, int denominator) {
        if (numerator <= 0 || denominator <= 0) return BigDecimal.ZERO;
        return normalize(value.multiply(BigDecimal.valueOf((double) numerator / denominator)));
    }

    /**
     * Negative results are lifted to zero before rounding to the currency's scale.
     */
    private @NotNull BigDecimal normalize(@NotNull BigDecimal value) {
        return value.max(BigDecimal.ZERO).setScale(decimals, roundingMode);
    }

    /**
     * Null entries in a list are dropped, and a non-list value becomes a one-element list via
     * String.valueOf.
     */
    private static @NotNull List<String> stringList(@Nullable ConfigurationSection section, @NotNull String path) {
        if (section == null) {
            return Collections.emptyList();
        }

        final Object raw = section.get(path);
        if (raw == null) {
            return Collections.emptyList();
        }

        final List<String> values = new ArrayList<>();
        if (raw instanceof Iterable) {
            for (final Object value : (Iterable<?>) raw) {
                if (value != null) {
                    values.add(String.valueOf(value));
                }
            }
            return values;
        }

        values.add(String.valueOf(raw));
        return values;
    }

    private static @Nullable String firstNonBlank(@NotNull List<String> values) {
        for (final String value : values) {
            final String trimmed = trimToNull(value);
            if (trimmed != null) {
                return trimmed;
            }
        }
        return null;
    }

    private static @Nullable String trimToNull(@Nullable String value) {
        if (value == null) return null;
        final String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * The text is read as "min" or "min,max". Example: "5" gives 5..5, "10, 2" is swapped to
     * 2..10, and "-3,4" clamps to 0..4. An unparsable min stays 0, and an unparsable max falls
     * back to min, so "1,2,3" becomes 1..1 because "2,3" fails.
     */
    private static @NotNull AmountRange parseAmountRange(@Nullable String raw) {
        BigDecimal min = BigDecimal.ZERO;
        BigDecimal max = BigDecimal.ZERO;

        final String text = raw == null ? "0" : raw;
        final String[] parts = text.split(",", 2);
        try {
            min = new BigDecimal(parts[0].trim());
        } catch (Exception ignored) {
        }

        try {
            max = parts.length > 1 ? new BigDecimal(parts[1].trim()) : min;
        } catch (Exception ignored) {
            max = min;
        }

        min = min.max(BigDecimal.ZERO);
        max = max.max(BigDecimal.ZERO);
        if (max.compareTo(min) < 0) {
            final BigDecimal temp = min;
            min = max;
            max = temp;
        }

        return new AmountRange(min, max);
    }

    private static void warn(@NotNull BaseCurrency currency, @NotNull String sourceId, @NotNull String message) {
        currency.getMain().getLogger().warning("[CurrencyEvents] " + sourceId + ": " + message);
    }

    private static final class AmountRange {
        private final BigDecimal min;
        private final BigDecimal max;

        private AmountRange(BigDecimal min, BigDecimal max) {
            this.min = min;
            this.max = max;
        }
    }

    /**
     * Lombok generates getters for key, type, expression and count.
     */
    @Getter
    static final class Rule {

        private final String key;
        private final EventType type;
        private final Expression<?> expression;
        private final int count;

        private Rule(@NotNull String sourceId, int index, @NotNull EventType type, @NotNull Expression<?> expression) {
            // Key is sourceId plus the rule's position among parsed rules, unique within one
            // source.
            this.key = sourceId + ":" + index;
            this.type = type;
            this.expression = expression;
            // Count is never below 1, even if the expression reports zero or a negative value.
            this.count = Math.max(1, expression.getCount());
        }

        /**
         * Casts away the wildcard so a subject of any type can be handed to verify.
         */
        @SuppressWarnings("unchecked")
        boolean matches(@Nullable Object subject) {
            return ((Expression<Object>) expression).verify(subject);
        }
    }
}
