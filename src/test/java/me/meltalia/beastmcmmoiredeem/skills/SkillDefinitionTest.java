/*
 * Checks SkillDefinition's name lookup and default slots. fromInput ignores case, underscores,
 * hyphens and spaces but needs the whole name, so "wood" fails. It returns null for names without
 * a constant and for null. Every constant must have a distinct default slot.
 */
package me.meltalia.beastmcmmoiredeem.skills;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SkillDefinitionTest {

    @Test
    void fromInputIgnoresCaseAndSeparators() {
        assertEquals(SkillDefinition.WOODCUTTING, SkillDefinition.fromInput("woodcutting"));
        assertEquals(SkillDefinition.WOODCUTTING, SkillDefinition.fromInput("Wood_Cutting"));
        assertEquals(SkillDefinition.WOODCUTTING, SkillDefinition.fromInput("wood-cutting"));
        assertEquals(SkillDefinition.ACROBATICS, SkillDefinition.fromInput("ACRO BATICS"));
        assertNull(SkillDefinition.fromInput("wood"));
        assertNull(SkillDefinition.fromInput("Salvage"));
        assertNull(SkillDefinition.fromInput(null));
    }

    @Test
    void eachSkillHasItsOwnDefaultSlot() {
        Set<Integer> slots = new HashSet<>();
        for (SkillDefinition skill : SkillDefinition.values()) {
            // HashSet.add returns false for a slot already seen, and the test then fails with the
            // skill's name as its message.
            assertTrue(slots.add(skill.getSlot()), skill.name());
        }
    }
}
