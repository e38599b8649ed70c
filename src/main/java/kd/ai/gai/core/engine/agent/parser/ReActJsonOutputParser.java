/*
 * Parses a ReAct step written as JSON, which may sit inside a json code fence and may be preceded
 * by a think block. It returns AgentAction when the object has a non-empty Action, and AgentFinish
 * otherwise. Invalid JSON and exceptions inside the try both fall back to AgentFinish carrying the
 * text. Example: <think>plan</think>```json {"Action":"search","Action_input":"x"}``` yields
 * action search, thought plan and input x.
 */
package kd.ai.gai.core.engine.agent.parser;

import com.alibaba.fastjson.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.engine.agent.AgentParser;
import kd.ai.gai.core.engine.agent.AgentResult;
import kd.ai.gai.core.engine.agent.result.AgentAction;
import kd.ai.gai.core.engine.agent.result.AgentFinish;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ReActJsonOutputParser implements AgentParser {
    private static final Log log = LogFactory.getLog(ReActJsonOutputParser.class);

    public static final String THOUGHT = "Thought";
    public static final String ACTION = "Action";
    public static final String ActionInput = "Action_input";
    public static final String FinalAnswer = "Final_answer";

    @Override
    public AgentResult parse(String text) {
        AgentResult agentResult = null;
        log.info("llm generation value:{}", text);

        // 正则表达式，用于匹配```json```代码块。DOTALL是为了让.匹配所有字符，包括换行符
        String regex = "```json.*?\\s+(.*?)```";
        // 正则表达式，用于匹配思考过程
        String thoughtRegex = "<think>(.*?)</think>";
        // 匹配thoughtRegex正则表达式的模式
        Pattern thoughtPattern = Pattern.compile(thoughtRegex, Pattern.DOTALL);
        // 创建一个Matcher对象，用于在输入字符串中查找匹配的模式
        Matcher thoughtMatcher = thoughtPattern.matcher(text);
        // 匹配regex正则表达式的模式
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        // 创建一个Matcher对象，用于在输入字符串中查找匹配的模式
        Matcher matcher = pattern.matcher(text);

        // A null text has already thrown NullPointerException when the matchers were built above,
        // outside this try.
        String thought = null;
        try {
            // 查找匹配的模式
            if (matcher.find()) {
                // Only the first fence is used; without one, the whole text, think block included,
                // goes on to the checks below.
                text = matcher.group(1); // 查找```json```后的内容
            }
            // The think block is read from the original text even when a fence was found, and it
            // wins over any Thought key in the JSON.
            if (thoughtMatcher.find()){
                thought = thoughtMatcher.group(1);
            }
            // Leftover ''' or ``` markers are removed, e.g. those of a fence that was never
            // closed.
            text = text.replace("'''", "").replace("```", "");
            int begin = text.indexOf("{");
            int end = text.lastIndexOf("}");
            // Text with no brace is treated as a plain final answer. begin and end are not used to
            // cut the text, so surrounding prose is kept and the whole text must then be valid
            // JSON.
            if (begin < 0 || end < 0) {
                return new AgentFinish(text, text);
            }
            log.info("parse object text:{}", text);

            if (StrUtils.isValidJson(text)) {
                JSONObject jsonObject = JSONObject.parseObject(text);
                // An empty Action string counts as missing, so the object falls through to the
                // Final_answer check.
                if (jsonObject.getString(ACTION) != null && jsonObject.getString(ACTION).length() > 0) {
                    String action = jsonObject.getString(ACTION);
                    String actionInput = jsonObject.getString(ActionInput);
                    // The thought falls back to the Thought key, then to a lowercase thought key,
                    // and may still end up null.
                    if (thought == null){
                        thought = jsonObject.getString(THOUGHT);
                        if (thought == null) {
                            // 兼容小写
                            thought = jsonObject.getString("thought");
                        }
                    }
                    return new AgentAction(action, thought, actionInput, text);
                } else if (jsonObject.getString(FinalAnswer) != null && jsonObject.getString(FinalAnswer).length() > 0) {
                    String finalAnswer = jsonObject.getString(FinalAnswer);
                    return new AgentFinish(finalAnswer, text);
                }
            } else {
                // Text that StrUtils.isValidJson rejects is returned whole as the final answer,
                // without an error.
                return new AgentFinish(text, text);
            }
        }catch (Exception e){
            return new AgentFinish(text, text);
        }
        // Reached only for valid JSON in which neither Action nor Final_answer is non-empty, so
        // the raw text becomes the final answer.
        return new AgentFinish(text, text);
    }
}
