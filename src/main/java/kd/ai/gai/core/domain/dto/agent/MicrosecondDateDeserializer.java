package kd.ai.gai.core.domain.dto.agent;

import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.util.TypeUtils;

/**
 * Reads the agent's step and message times, such as "2024-01-01T12:00:00.123456": the digits after
 * the point are a fraction of the second (six of them are microseconds), kept to the millisecond.
 * Any other value is read as fastjson reads a date.
 */
public class MicrosecondDateDeserializer implements ObjectDeserializer {

    @SuppressWarnings("unchecked")
    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        Object value = parser.parse(fieldName);
        if (value instanceof String && ((String) value).indexOf('T') > 0) {
            LocalDateTime time = LocalDateTime.parse((String) value);
            return (T) Date.from(time.atZone(JSON.defaultTimeZone.toZoneId()).toInstant());
        }
        return (T) TypeUtils.castToDate(value);
    }

    @Override
    public int getFastMatchToken() {
        return JSONToken.LITERAL_STRING;
    }
}
