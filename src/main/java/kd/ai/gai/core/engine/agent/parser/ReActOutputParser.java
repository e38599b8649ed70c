/*
 * Parses plain-text ReAct output that has Action: and Action_input: lines or a Final_answer
 * marker. A parsable action gives an AgentAction with an empty thought, and a final answer gives
 * an AgentFinish. Every other shape throws a KDBizException whose code names the missing part, so
 * callers get an exception rather than an error result.
 */
package kd.ai.gai.core.engine.agent.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.agent.AgentParser;
import kd.ai.gai.core.engine.agent.AgentResult;
import kd.ai.gai.core.engine.agent.result.AgentAction;
import kd.ai.gai.core.engine.agent.result.AgentFinish;
import kd.bos.exception.KDBizException;

public class ReActOutputParser implements AgentParser {

    public static final String FINAL_ANSWER_ACTION = "Final_answer";

    @Override
    public AgentResult parse(String text) {
        // Final_answer is searched anywhere in the text, even inside an action input, and its
        // presence together with a parsable action is rejected.
        boolean includesAnswer = text.contains(FINAL_ANSWER_ACTION);
        // Action and Action_input may carry a number and spaces before the colon, and the input is
        // everything after it, across lines. Example: Action: search, then a newline, then
        // Action_input: "cats" gives action search and input cats, with the outer quotes stripped
        // below.
        String regex = "Action\\s*\\d*\\s*:\\s*(.*?)\\s*Action_input\\s*\\d*\\s*:\\s*(.*)";
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        Matcher actionMatcher = pattern.matcher(text);
        if (actionMatcher.find()) {
            if (includesAnswer) {
                throw new KDBizException(Errors.FINAL_ANSWER_AND_PARSABLE_ACTION_ERROR_MESSAGE);
            }

            String action = actionMatcher.group(1).trim();
            // This strips a literal backslash followed by n, which is two characters and not a
            // newline; trim has already removed real newlines.
            if (action.endsWith("\\n")) {
                action = action.substring(0, action.length() - 2);
            }

            String actionInput = actionMatcher.group(2);
            String toolInput = actionInput.trim().replaceAll("^\"|\"$", "");

            return new AgentAction(action, "", toolInput, text);
        } else if (includesAnswer) {
            // The answer is the text after the first Final_answer, up to any second one. A leading
            // colon is dropped but the space after it is kept, so Final_answer: hi gives " hi".
            // Text that ends with Final_answer throws ArrayIndexOutOfBoundsException, because
            // split drops the empty tail.
            String output = text.split(FINAL_ANSWER_ACTION)[1].trim();
            if (output.startsWith(":")) {
                output = output.substring(1);
            }

            return new AgentFinish(output, text);
        } else {
            // These checks only choose the error. No Action: gives the missing-action error, and
            // no Action_input: gives the missing-input error. When both are present in the wrong
            // order, the whole text is reported as unparsable.
            Pattern p = Pattern.compile("Action\\s*\\d*\\s*:\\s*(.*?)", Pattern.DOTALL);
            Matcher m = p.matcher(text);
            if (!m.find()) {
                throw new KDBizException(Errors.MISSING_ACTION_AFTER_THOUGHT_ERROR_MESSAGE);
            } else {
                Pattern p2 = Pattern.compile("\\s*Action_input\\s*\\d*\\s*:\\s*(.*)", Pattern.DOTALL);
                Matcher m2 = p2.matcher(text);
                if (!m2.find()) {
                    throw new KDBizException(Errors.MISSING_ACTION_INPUT_AFTER_ACTION_ERROR_MESSAGE);
                } else {
                    throw new KDBizException(Errors.parserLLMOutputError(text));
                }
            }
        }
    }
}
