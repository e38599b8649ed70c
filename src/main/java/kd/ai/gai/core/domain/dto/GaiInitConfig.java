/*
 * Carries the state used to open and render an AI assistant panel: layout flags, process selection
 * and start parameters, the current session, the assistant's display data, the chat user and the
 * selectable controls. Most constructors fill the portal flag from ParameterService, the user from
 * ChatService and the assistant fields through initGeneralAssistant, which reads AssistantService.
 * The control-selection constructor and the three-flag constructor skip some or all of these
 * lookups, so those fields stay null unless set later. Constructors that take a slide environment
 * turn a null one into SLIDEENV.MAIN. toString renders the whole object as JSON.
 */
package kd.ai.gai.core.domain.dto;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.ChatUser;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.base.parameter.ParameterService;
import kd.bos.util.StringUtils;

public class GaiInitConfig implements Serializable {

    /**
     * 是否显示AI图标及关闭按钮
     */
    private Boolean showIcon;
    /**
     * 滑动方向
     */
    private Boolean switchSide;
    /**
     * 锁定面板
     */
    private Boolean lockSide;

    /**
     * 当前面板选中的流程编码
     */
    private String selectedProcessNumber;

    /**
     * 打开AI面板预期启动的流程编码
     */
    private String startProcessNumber;

    /**
     * 当前面板选中的流程ID
     */
    private String selectedProcessId;

    /**
     * 打开AI面板预期启动的流程ID
     */
    private String startProcessId;

    /**
     * 流程启动参数
     */
    private Map<String, String> startParams;

    /**
     * 当前面板选中的会话ID
     */
    private String chatSessionId;

    /**
     * 占位ID(AI面板初始化不生成会话ID)
     */
    private String id;

    /**
     * 当前滑动框所处的开发环境
     */
    private SLIDEENV slideEnv;

    /**
     * 是否新版门户
     */
    private Boolean newPortal;

    /**
     * 当前智能助手ID
     */
    private String assistantId;

    /**
     * 当前智能助手名
     */
    private String assistantName;

    /**
     * 智能助手简介
     */
    private String introduce;

    /**
     * 欢迎语
     */
    private String openingSpeech;

    /**
     * 助手图标
     */
    private String avatar;

    /**
     * 是否第一次点击确认授权
     */
    private boolean userAgree;

    /**
     * 是否显示确认授权
     */
    private boolean showAgreeIcon = true;

    /**
     * 当前激活的控件ID
     */
    protected String activeControlId;

    /**
     * 可选择控件
     */
    private JSONArray selectionControls;

    /**
     * 当前tab页
     */
    private String tabChangeTo;

    /**
     * 当前用户
     */
    private ChatUser chatUser;
    /**
     * 用户输入
     */
    private String userInput = null;

    /**
     * Not set by any constructor; only setLoginUrl assigns it.
     */
    private String loginUrl;

    /**
     * 是否数据标注
     */
    private boolean isDs;

    /**
     * 语音模型ID
     */
    private String audioModelId;

    /**
     * Builds a panel config for the current user and the default assistant; slideEnv, showIcon,
     * switchSide and lockSide are left null.
     */
    public GaiInitConfig() {
        // The portal flag is read once at construction; later changes to the system parameter do
        // not update this object.
        this.newPortal = ParameterService.isSupportNewPortal();
        this.chatUser = ChatService.getChatUser();
        initGeneralAssistant(AssistantService.DEFAULT_ID);
    }

    /**
     * A null slideEnv falls back to SLIDEENV.MAIN, so getSlideEnv returns a non-null value right
     * after this constructor.
     */
    public GaiInitConfig(Boolean showIcon, Boolean switchSide, Boolean lockSide, SLIDEENV slideEnv, String chatSessionId) {
        this.showIcon = showIcon;
        this.switchSide = switchSide;
        this.slideEnv = slideEnv == null ? SLIDEENV.MAIN : slideEnv;
        this.chatSessionId = chatSessionId;
        this.lockSide = lockSide;
        this.newPortal = ParameterService.isSupportNewPortal();
        this.chatUser = ChatService.getChatUser();
        initGeneralAssistant(AssistantService.DEFAULT_ID);
    }

    /**
     * 获取助手的默认配置
     */
    private void initGeneralAssistant(long assistantId) {
        // If no assistant is found, the block is skipped and assistantId, assistantName,
        // introduce, openingSpeech and avatar keep their current values, which are null on a fresh
        // object.
        Assistant assistant = AssistantService.getOne(assistantId);
        if(assistant!=null){
            // The numeric id is stored as a String through StrUtils.longAsString, matching the
            // String type of the assistantId field.
            this.assistantId = StrUtils.longAsString(assistant.getId());
            this.assistantName = assistant.getName();
            this.introduce = assistant.getIntroduce();
            this.openingSpeech = assistant.getOpeningSpeech();
            String picture = assistant.getPicture();
            // The avatar is set only when the assistant has a non-empty picture, which
            // AgentService turns into a web URL; otherwise it stays null.
            if(StringUtils.isNotEmpty(picture)){
                this.avatar = AgentService.assemblyPictureWebUrl(picture);
            }
        }
    }

    /**
     * Unlike the other panel constructors, this one loads neither the chat user nor the default
     * assistant, so chatUser and all assistant display fields stay null. Instead it records the
     * active control id and the selectable controls.
     */
    public GaiInitConfig(Boolean showIcon, Boolean switchSide, Boolean lockSide, SLIDEENV slideEnv, String chatSessionId, String activeIdString, JSONArray selectionControls) {
        this.showIcon = showIcon;
        this.switchSide = switchSide;
        this.slideEnv = slideEnv == null ? SLIDEENV.MAIN : slideEnv;
        this.chatSessionId = chatSessionId;
        this.lockSide = lockSide;
        this.newPortal = ParameterService.isSupportNewPortal();
        this.activeControlId = activeIdString;
        this.selectionControls = selectionControls;
    }

    /**
     * AI会话历史记录初始化
     */
    public GaiInitConfig(String chatSessionId) {
        // Used to initialize from session history. The slide flags and slideEnv stay null, while
        // the portal flag, the current user and the default assistant are loaded as usual.
        this.chatSessionId = chatSessionId;
        this.switchSide = null;
        this.newPortal = ParameterService.isSupportNewPortal();
        this.chatUser = ChatService.getChatUser();
        initGeneralAssistant(AssistantService.DEFAULT_ID);
    }

    /**
     * 按指定助手和用户初始化
     */
    public GaiInitConfig(String chatSessionId, long assistantId, long userId) {
        // Works like the history constructor but resolves the user by userId and the assistant by
        // assistantId, instead of using the current user and the default assistant;
        // GaiHistoryInitConfig relies on this one. If no assistant matches assistantId, the
        // assistant fields stay null.
        this.chatSessionId = chatSessionId;
        this.switchSide = null;
        this.newPortal = ParameterService.isSupportNewPortal();
        this.chatUser = ChatService.getChatUser(userId);
        initGeneralAssistant(assistantId);
    }

    /**
     * Sets only the three display fields and runs no portal, user or assistant lookup; the boolean
     * arguments are boxed into the Boolean fields.
     */
    public GaiInitConfig(boolean showIcon, boolean switchSide, SLIDEENV slideEnv) {
        this.showIcon = showIcon;
        this.switchSide = switchSide;
        this.slideEnv = slideEnv == null ? SLIDEENV.MAIN : slideEnv;

    }

    public String getStartProcessId() {
        return startProcessId;
    }

    public void setStartProcessId(String startProcessId) {
        this.startProcessId = startProcessId;
    }

    public Boolean getLockSide() {
        return lockSide;
    }

    public String getTabChangeTo() {
        return tabChangeTo;
    }

    public void setTabChangeTo(String tabChangeTo) {
        this.tabChangeTo = tabChangeTo;
    }

    public void setLockSide(Boolean lockSide) {
        this.lockSide = lockSide;
    }

    public Boolean getShowIcon() {
        return showIcon;
    }

    public String getActiveControlId() {
        return activeControlId;
    }

    public void setActiveControlId(String activeControlId) {
        this.activeControlId = activeControlId;
    }

    public JSONArray getSelectionControls() {
        return selectionControls;
    }

    public void setSelectionControls(JSONArray selectionControls) {
        this.selectionControls = selectionControls;
    }

    public void setShowIcon(Boolean showIcon) {
        this.showIcon = showIcon;
    }

    public String getSelectedProcessNumber() {
        return selectedProcessNumber;
    }

    public void setSelectedProcessNumber(String selectedProcessNumber) {
        this.selectedProcessNumber = selectedProcessNumber;
    }

    public String getStartProcessNumber() {
        return startProcessNumber;
    }

    public void setStartProcessNumber(String startProcessNumber) {
        this.startProcessNumber = startProcessNumber;
    }

    public Boolean getSwitchSide() {
        return switchSide;
    }

    public void setSwitchSide(Boolean switchSide) {
        this.switchSide = switchSide;
    }

    public String getSelectedProcessId() {
        return selectedProcessId;
    }

    public void setSelectedProcessId(String selectedProcessId) {
        this.selectedProcessId = selectedProcessId;
    }

    public SLIDEENV getSlideEnv() {
        return slideEnv;
    }

    public void setSlideEnv(SLIDEENV slideEnv) {
        this.slideEnv = slideEnv;
    }

    /**
     * Delegates to fastjson, which reads the object through its getters, so calling toString also
     * runs getId and its copy of the session id into id.
     */
    @Override
    public String toString() {
        return JSONObject.toJSONString(this);
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Map<String, String> getStartParams() {
        return startParams;
    }

    public void setStartParams(Map<String, String> startParams) {
        this.startParams = startParams;
    }

    public Boolean getNewPortal() {
        return newPortal;
    }

    public void setNewPortal(Boolean newPortal) {
        this.newPortal = newPortal;
    }

    public String getAssistantName() {
        return assistantName;
    }

    public void setAssistantName(String assistantName) {
        this.assistantName = assistantName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean isUserAgree() {
        return userAgree;
    }

    public void setUserAgree(boolean userAgree) {
        this.userAgree = userAgree;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getOpeningSpeech() {
        return openingSpeech;
    }

    public void setOpeningSpeech(String openingSpeech) {
        this.openingSpeech = openingSpeech;
    }

    public ChatUser getChatUser() {
        return chatUser;
    }

    public void setChatUser(ChatUser chatUser) {
        this.chatUser = chatUser;
    }

    public String getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(String assistantId) {
        this.assistantId = assistantId;
    }

    public String getId() {
        // When a session id exists, it overwrites the placeholder and is returned; otherwise the
        // value from setId is returned. Example: setId("p1") with no session gives p1. After
        // setChatSessionId("s9") it gives s9, and id now stays s9 even if the session id is later
        // cleared.
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(getChatSessionId())){
            this.id = getChatSessionId();
        }
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    /**
     * isDs and setDs make this a bean property named ds rather than isDs.
     */
    public boolean isDs() {
        return isDs;
    }

    public void setDs(boolean ds) {
        isDs = ds;
    }

    public String getAudioModelId() {
        return audioModelId;
    }

    public void setAudioModelId(String audioModelId) {
        this.audioModelId = audioModelId;
    }

    /**
     * Starts true from the field initializer in every constructor, whereas userAgree starts false.
     */
    public boolean isShowAgreeIcon() {
        return showAgreeIcon;
    }

    public void setShowAgreeIcon(boolean showAgreeIcon) {
        this.showAgreeIcon = showAgreeIcon;
    }
}
