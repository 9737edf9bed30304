package com.obrarix.libs.cev;

import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

public final class Expression<T> {
    @Getter
    private final Criterion<T> criterion;
    @Getter
    private final String asString;
    @Getter
    private int count = 1;

    private static final Pattern COUNT = Pattern.compile("\\[(\\d+)]");


    Expression(final Criterion<T> criterion, final String expr) {
        // The limit of 2 splits on the first colon only. "KILL_PLAYER[2]:a:b" keeps "a:b" as the
        // argument string.
        String[] array = expr.split(":", 2);
        String eventName = array[0].trim();

        Matcher matcher = COUNT.matcher(eventName);
        // Only the first [n] is stripped and parsed, and count stays 1 when none is present. A
        // number too large for an int makes parseInt throw NumberFormatException.
        if (matcher.find()) {
            eventName = matcher.replaceFirst("");
            count = Integer.parseInt(matcher.group(1));
        }

        this.criterion = criterion;
        // The event check runs after the count is stripped, so "KILL_PLAYER[2]" is compared as
        // "KILL_PLAYER".
        if (!criterion.hasSameEvent(eventName)) {
            throw new IllegalArgumentException("Expression doesn't match type");
        }
        this.asString = array.length > 1 ? array[1].trim() : "";
    }


    /**
     * Returns this expression's key: the criterion's event type, followed by
     * {@code ":"} and the argument string when arguments are present.
     *
     * @return the event type & args as a string
     */
    public String getKey() {
        return criterion.getType() + (isBlank(asString) ? "" : ":" + asString);
    }


    /**
     * Evaluates whether the supplied event payload satisfies this expression.
     *
     * <ul>
     *   <li>an expression with no arguments always accepts the subject</li>
     *   <li>an expression with arguments evaluates each one against the subject
     *       using the criterion's predicate</li>
     * </ul>
     *
     * @param subject the event payload
     * @return {@code true} if the subject matches, {@code false} otherwise
     */
    public boolean verify(final Object subject) {
        if (!criterion.acceptsSubject(subject)) {
            return false;
        }

        if (criterion.hasArguments() && !isBlank(asString)) {
            final T reference = (T) subject;
            final boolean hasOps = asString.contains("||")
                    || asString.contains("::")
                    || asString.contains("&&")
                    || asString.contains("=")
                    || asString.contains("!");
            // With no operator, the whole argument string goes to the default predicate, the one
            // registered under the null key.
            if (!hasOps) {
                BiPredicate<T, String> predicate = criterion.getPredicate(null);
                return predicate != null && predicate.test(reference, asString);
            }

            // "||" separates alternatives, and inside each one both "::" and "&&" mean AND.
            // Example: "a=1&&b=2||c" is (a=1 AND b=2) OR c. The first alternative that is entirely
            // true returns true.
            for (String part : asString.split("[|]{2}")) {
                boolean result = true;
                for (String and : part.split("::|&&")) {
                    boolean negate = false;
                    // Spaces around the operator are trimmed first, and only the leading '!' is
                    // taken off.
                    and = and.trim();
                    if (and.startsWith("!")) {
                        negate = true;
                        and = and.substring(1);
                    }

                    String[] array = and.trim().split("=", 2);
                    if (array.length == 1) {
                        BiPredicate<T, String> argument = criterion.getPredicate(null);
                        if (argument == null) {
                            // A missing predicate ends the evaluation with false, even if a later
                            // alternative could match.
                            return false;
                        } else {
                            if (negate) {
                                argument = argument.negate();
                            }
                            result &= argument.test(reference, array[0]);
                        }
                    } else {
                        BiPredicate<T, String> argument = criterion.getPredicate(array[0]);
                        if (argument == null) {
                            // An unrecognized key falls back to the default predicate, which
                            // receives only the value after "=".
                            argument = criterion.getPredicate(null);
                        }
                        if (argument == null) {
                            return false;
                        } else {
                            if (negate) {
                                argument = argument.negate();
                            }
                            result &= argument.test(reference, array[1]);
                        }
                    }
                }
                if (result) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Expression{criterion=" + criterion + ", value='" + asString + '\'' + ", count=" + count + '}';
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
