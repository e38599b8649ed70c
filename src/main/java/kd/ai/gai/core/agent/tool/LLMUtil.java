/*
 * Converts between OpenAI-style chat JSON and the agent's own message types. A request's
 * "messages" array of role/content objects becomes one AgentHistoryMessage per element, and
 * getGPTMessageByHistory turns those back into role-tagged MessageItem4AzureBaiduTencentXf items
 * in the same order. Other helpers flatten the last system and user texts into one string, or read
 * and overwrite the content at choices[0].message of a reply. getAllLLMs builds a caption-to-value
 * map from the model combo items.
 */
package kd.ai.gai.core.agent.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.ai.gai.core.agent.entity.AgentHistoryMessage;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboItem;

public class LLMUtil {

    /**
     * Maps each item's locale caption to its value; if two items share a caption, the later one
     * overwrites the earlier. The capacity of 50 only sets the initial size.
     */
    public Map<String, String> getAllLLMs () {
        List<ComboItem> comboItems = GaiFieldTypeInitUtils.createLlmComboItem(null, null);
        Map<String, String> comboMap = new HashMap<>(50);
        for (ComboItem comboItem : comboItems) {
            String key = comboItem.getCaption().getLocaleValue();
            String value = comboItem.getValue();
            comboMap.put(key, value);
        }
        return comboMap;
    }


    /**
     * Each loop pass overwrites the saved text, so only the last system and last user contents are
     * kept. For example, system "A" followed by users "B" and "C" gives "A\nC", and with neither
     * role present the result is just "\n".
     */
    public static String getGPT40Content (JSONObject llmParam) {
        // llmParam 获取问题
        JSONArray messageArray = llmParam.getJSONArray("messages");
        Iterator iterator = messageArray.iterator();
        StringBuilder needCheckStr = new StringBuilder();
        String promptStr = "";
        String contentStr = "";
        while (iterator.hasNext()) {
            JSONObject roleJson = (JSONObject) iterator.next();
            // A message without "role" leaves role null, and the equals call on the next line then
            // throws NullPointerException.
            String role = roleJson.getString("role");

            if (role.equals("system")) {
                promptStr = roleJson.getString("content");
            }
            if (role.equals("user")) {
                contentStr = roleJson.getString("content");
            }
        }
        // A matched message with no "content" sets its string to null, which StringBuilder.append
        // writes as the text "null".
        needCheckStr.append(promptStr);
        needCheckStr.append("\n");
        needCheckStr.append(contentStr);

        return needCheckStr.toString();
    }

    /**
     * Produces one entry per array element, in order, with only the field for that element's role
     * set. A message with any other role still adds an entry whose fields are all unset.
     */
    public static List<AgentHistoryMessage> getGPT40History (JSONObject llmParam) {
        JSONArray messageArray = llmParam.getJSONArray("messages");
        List<AgentHistoryMessage> list = new ArrayList<>(messageArray.size());
        messageArray.stream().forEach(new Consumer<Object>() {
            @Override
            public void accept (Object o) {
                JSONObject contentJson = (JSONObject) o;
                String role = contentJson.getString("role");
                String content = contentJson.getString("content");
                AgentHistoryMessage agentHistoryMessage = new AgentHistoryMessage();
                if (StringUtils.equals(role, "user")) {
                    agentHistoryMessage.setUser(content);
                }
                if (StringUtils.equals(role, "assistant")) {
                    agentHistoryMessage.setAssistant(content);
                }
                if (StringUtils.equals(role, "system")) {
                    agentHistoryMessage.setSystem(content);
                }
                list.add(agentHistoryMessage);
            }
        });
        return list;
    }


    /*
     * 交互历史记录替换成GPT Message。
     */
    public static List<MessageItem4AzureBaiduTencentXf> getGPTMessageByHistory (List<AgentHistoryMessage> userHistoryMessages) {
        // Each history entry adds up to three items, always in the order user, assistant, system.
        // Fields that StringUtils.isEmpty reports as empty are skipped, so an entry with all
        // fields empty adds nothing.
        List<MessageItem4AzureBaiduTencentXf> messageItem = new ArrayList<>(userHistoryMessages.size());
        userHistoryMessages.stream().forEach(new Consumer<AgentHistoryMessage>() {
            @Override
            public void accept (AgentHistoryMessage agentHistoryMessage) {
                MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                String user = agentHistoryMessage.getUser();
                String assistant = agentHistoryMessage.getAssistant();
                String system = agentHistoryMessage.getSystem();

                if (!StringUtils.isEmpty(user)) {
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
                    messageItem4AzureBaiduTencentXf.setContent(user);
                    messageItem.add(messageItem4AzureBaiduTencentXf);
                }

                if (!StringUtils.isEmpty(assistant)) {
                    // A fresh item is created before each later add; reusing the object would put
                    // one instance in the list several times, and its last role would overwrite
                    // the earlier ones.
                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.assistant);
                    messageItem4AzureBaiduTencentXf.setContent(assistant);
                    messageItem.add(messageItem4AzureBaiduTencentXf);
                }

                if (!StringUtils.isEmpty(system)) {
                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
                    messageItem4AzureBaiduTencentXf.setContent(system);
                    messageItem.add(messageItem4AzureBaiduTencentXf);
                }

            }
        });
        return messageItem;
    }

    /*
     * 改变回复的结果的content
     */
    public static String updateOpenAIResultContent (String result, String content) {
        // Parses the whole reply, replaces only choices[0].message.content, and re-serialises the
        // reply so its other fields are kept. A reply with no "choices" array throws
        // NullPointerException here.
        JSONObject resultJson = JSON.parseObject(result);
        JSONObject choiceJson = resultJson.getJSONArray("choices").getJSONObject(0);
        JSONObject messageJSON = choiceJson.getJSONObject("message");
        messageJSON.put("content", content);
        return resultJson.toJSONString();
    }

    /*
     * 获取openAI的回复的content
     */
    public static String getOpenAIContent (String result) {
        // Reads the same path that updateOpenAIResultContent writes, and returns null when the
        // message has no "content" key.
        JSONObject resultJson = JSON.parseObject(result);
        JSONObject choiceJson = resultJson.getJSONArray("choices").getJSONObject(0);
        JSONObject messageJSON = choiceJson.getJSONObject("message");
        String content = messageJSON.getString("content");
        return content;

    }

}
