/*
 * Holds one agent step that calls a named tool: the tool name, an optional reasoning text, the
 * call's arguments as a key-to-value map, and the log kept by the parent result type. The
 * constructors differ only in how the arguments arrive. A ready map is stored as given, while a
 * JSON text is parsed and its top-level entries are copied into a new HashMap.
 */
package kd.ai.gai.core.engine.agent.result;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.agent.AgentResult;

public class AgentAction extends AgentResult {

    private String name;
    private String thought;
    private Map<String, Object> inputs;

    /**
     * The caller's map is stored by reference, so the caller's later changes show through
     * getInputs; a null map stays null and thought stays null.
     */
    public AgentAction(String name, Map<String, Object> inputs, String log) {
        this.name = name;
        this.inputs = inputs;
        this.setLog(log);
    }

    public AgentAction(String name, String thought, String input, String log) {
        this.name = name;
        this.thought = thought;
        this.inputs = new HashMap<>();
        // Null or empty input leaves inputs as an empty map rather than null.
        if(input != null && input.length() != 0){
            // Only a top-level JSON object has its keys copied; for example {"q":"a","n":2} gives
            // inputs q→"a" and n→2.
            if(JSONObject.parse(input) instanceof JSONObject){
                JSONObject param = JSONObject.parseObject(input);
                for(String key : param.keySet()){
                    inputs.put(key,param.get(key));
                }
            } else if(JSONObject.parse(input) instanceof JSONArray){
                JSONArray.parseArray(input);
            }
        }
        this.setLog(log);
    }

    public AgentAction(String name, String input, String log) {
        this.name = name;
        this.inputs = new HashMap<>();
        // Unlike the four-argument form, the text is parsed directly as a JSON object with no
        // check of its kind, and thought is left null.
        if(input != null && input.length() != 0){
            JSONObject param = JSONObject.parseObject(input);
            for(String key : param.keySet()){
                inputs.put(key,param.get(key));
            }
        }

        this.setLog(log);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Object> getInputs() {
        return inputs;
    }

    public void setInputs(Map<String, Object> inputs) {
        this.inputs = inputs;
    }

    public String getThought() {
        return thought;
    }

    public void setThought(String thought) {
        this.thought = thought;
    }
}
