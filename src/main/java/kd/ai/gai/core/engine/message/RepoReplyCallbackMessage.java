/*
 * Carries a parsed model reply from a repository answer step and turns it into the output a flow
 * reads back. getFlowOutput draws the accumulated message text, reasoning text and citation infos
 * from the inherited LLMParsedMessage state and builds a string map from them. The page id,
 * session id, chat message, display flag and start timestamp are plain holders that callers set
 * and read.
 */
package kd.ai.gai.core.engine.message;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.message.llmcallback.IFlowActionCallBackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.bos.dataentity.utils.StringUtils;

public class RepoReplyCallbackMessage extends LLMParsedMessage implements IFlowActionCallBackMessage {
    private String pageId;

    private String globalSessionId;

    private ChatMessage chatMessage;

    private boolean showMessage;

    public ChatMessage getChatMessage() {
        return chatMessage;
    }

    public void setChatMessage(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    private long startTs;//start timestamp

    public long getStartTs(){
        return this.startTs;
    }

    public void setStartTs(long startTs){
        this.startTs = startTs;
    }
    
    //call back to flow, define the return content
    @Override
    public Map<String, ?> getFlowOutput() {
        
        // A new map is built on each call, and keys with no content are left out, so the result
        // can be empty.
        Map<String, String> data = new HashMap();

        String allMsg = getAllMsg();
        // Null or whitespace-only text counts as absent and the key is skipped, but non-blank text
        // is stored untrimmed; "  hi " is stored as is, "   " is dropped.
        if (StringUtils.isNotEmpty(allMsg==null? null :allMsg.trim())) {
            data.put("answer", allMsg);
        }
        
        String allThink = getAllThink();
        if (StringUtils.isNotEmpty(allThink==null? null :allThink.trim())) {
            data.put("answerThought", allThink);
        }
        
        // The map holds only strings, so citations are serialized with fastjson into a single JSON
        // string. Unlike the text entries, a non-null but empty citation value still produces a
        // reference entry.
        if (getCitationInfos() !=null) {
            data.put("reference", JSONObject.toJSONString(getCitationInfos()));
        }

        return data;
    }
}
