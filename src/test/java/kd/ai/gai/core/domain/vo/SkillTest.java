/*
 * Skill.getTypeByName matches Type names regardless of case and returns null, without throwing,
 * for unknown names and for null.
 */
package kd.ai.gai.core.domain.vo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Skill types arrive as names in any case (API "PROCESS", stored "process") and unknown ones give none. */
class SkillTest {

    @Test
    void typeIsParsedByNameIgnoringCase() {
        assertEquals(Skill.Type.PROCESS, Skill.getTypeByName("process"));
        assertEquals(Skill.Type.AGENT, Skill.getTypeByName("Agent"));
        assertNull(Skill.getTypeByName("tool"));
        assertNull(Skill.getTypeByName(null));
    }
}
