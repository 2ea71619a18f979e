package me.meltalia.beastmcmmoiredeem.skills;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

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
}
