/*
 * Reads a function-call reply as a JSON object and returns an AgentAction holding its name string,
 * its arguments string and the raw text. Absent keys give null values, and text that is not JSON
 * makes fastjson throw.
 */
package kd.ai.gai.core.engine.agent.parser;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.engine.agent.AgentParser;
import kd.ai.gai.core.engine.agent.AgentResult;
import kd.ai.gai.core.engine.agent.result.AgentAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FunctionOutputParser implements AgentParser {
    private static final Log log = LogFactory.getLog(FunctionOutputParser.class);

    @Override
    public AgentResult parse(String text) {

        JSONObject jsonObject = JSONObject.parseObject(text);
        String name = jsonObject.getString("name");
        String arguments = jsonObject.getString("arguments");
        return new AgentAction(name, arguments, text);
    }
}
