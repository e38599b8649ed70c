/*
 * Checks that isMatchType with integer accepts only text that is a whole number within long range,
 * spaces around it allowed.
 */
package kd.ai.gai.core.flow.connector.sys.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The proxy user is looked up by id when its text is an integer that fits a long. */
class DataTypeEqualsUtilTest {

    @Test
    void integerMeansWholeNumberInLongRange() {
        assertTrue(DataTypeEqualsUtil.isMatchType("10086", "integer"));
        assertTrue(DataTypeEqualsUtil.isMatchType(" -42 ", "integer"));
        assertFalse(DataTypeEqualsUtil.isMatchType("zhangsan", "integer"));
        assertFalse(DataTypeEqualsUtil.isMatchType("1.5", "integer"));
        // Twenty digits exceed Long.MAX_VALUE, which has nineteen, so this is rejected even though
        // it is all digits.
        assertFalse(DataTypeEqualsUtil.isMatchType("99999999999999999999", "integer"));
        assertFalse(DataTypeEqualsUtil.isMatchType(null, "integer"));
    }
}
