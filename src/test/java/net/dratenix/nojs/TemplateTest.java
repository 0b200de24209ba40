/*
 * Checks that a template made with custom delimiters still renders with them after a second
 * template is created with Template.from.
 */
package net.dratenix.nojs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TemplateTest {

    @Test
    void aTemplateKeepsItsSeparatorsWhenAnotherIsCreated() {
        Template custom = Template.newInstance("Hello {{name}}", "{{", "}}");
        Template plain = Template.from("Bye $__name__");
        assertEquals("Hello Ann", custom.render(Map.of("name", "Ann")));
        assertEquals("Bye Ann", plain.render(Map.of("name", "Ann")));
    }
}
