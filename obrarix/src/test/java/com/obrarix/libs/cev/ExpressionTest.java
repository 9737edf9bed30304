/*
 * Checks the criteria expression language. DefaultCriteria fills a registry, and a type's entry
 * parses an expression and verifies a subject against it. matches() takes the event type from the
 * expression text itself, parses with that type's criteria and verifies. The tests cover counts in
 * brackets, type aliases, operators, negation and named predicates.
 */
package com.obrarix.libs.cev;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExpressionTest {

    private final CriteriaRegistry registry = new DefaultRegistry();

    {
        // JUnit makes a new instance for each test by default, so the predicate registered in one
        // test does not reach the other.
        DefaultCriteria.registerAll(registry);
    }

    private boolean matches(String expression, Object subject) {
        return registry.get(EventType.fromExpression(expression)).parse(expression).verify(subject);
    }

    @Test
    void countAndAliasesResolveTheTypeAndTheArgument() {
        // "chatting" is an alias of CHAT, the bracket gives the count, and the argument is trimmed
        // to "hi".
        final Expression<?> chat = registry.get(EventType.CHAT).parse("chatting[3]: hi ");
        assertEquals(3, chat.getCount());
        assertEquals("CHAT:hi", chat.getKey());
        assertEquals(1, registry.get(EventType.CHAT).parse("CHAT").getCount());
        assertEquals(EventType.DYING, EventType.fromExpression("DEATH[2]"));
        assertEquals(EventType.BREAK_BLOCK, EventType.fromExpression("breaking:STONE"));
        // An unknown name yields UNKNOWN rather than an error. A type's parser, though, throws on
        // another type's expression.
        assertEquals(EventType.UNKNOWN, EventType.fromExpression("FLYING[2]"));
        assertThrows(IllegalArgumentException.class, () -> registry.get(EventType.CHAT).parse("MOVE[2]"));
    }

    @Test
    void operatorsCombineTheArguments() {
        registry.<String>get(EventType.CHAT).predicate("starts", String::startsWith);
        final String message = "Hello world";
        // "hello" matches "Hello world", so the default test ignores case.
        assertTrue(matches("CHAT:hello", message));
        assertFalse(matches("CHAT:bye", message));
        assertTrue(matches("CHAT:bye||WORLD", message));
        assertFalse(matches("CHAT:hello&&bye", message));
        assertTrue(matches("CHAT:hello::world", message));
        assertTrue(matches("CHAT:hello&&bye||world", message));
        assertTrue(matches("CHAT:!bye", message));
        assertFalse(matches("CHAT:!hello", message));
        assertTrue(matches("CHAT:hello&&!bye", message));
        assertTrue(matches("CHAT:hello && !bye", message));
        assertTrue(matches("CHAT:starts=Hell", message));
        assertFalse(matches("CHAT:starts=world", message));
        assertTrue(matches("CHAT:!starts=world", message));
        // A key with no predicate of its own tests its value with the default argument.
        assertTrue(matches("CHAT:other=world", message));
        // A subject that is not a String never matches a chat argument.
        assertFalse(matches("CHAT:hello", 42));
    }
}
