/*
 * Names the request actions. The constants carry no data, so a request string resolves only
 * through the built-in valueOf, which is case-sensitive: "stopStream" matches while "StopStream"
 * throws IllegalArgumentException.
 */
package kd.ai.gai.core.enuz;

public enum RequestActionType {
    initial,
    getProcessList,
    getSkillList,
    chat,
    openWorkFlow,
    playgroundChat,
    getChatInfo,
    stopStream,
    newChat,
    forward,
    showBillForm,
    statusChanged,
    showAgreement,
    showTenantAgreement,
    showAboutCosmic,
    saveFile,
    getChatInfoList,
    getChatItemList,
    getAgentList,
    renameChat,
    deleteChat,
    saveMsgFeedback,
    initAgentPlayground,
    queryTraceLogs,
    agentCancel,
    showForm,
    showNotification,
    doAddAgent,
    doAddProcess,
    preSaveSkillList,
    doSaveSkillList,
    doNotSaveSkillList,
    getTempSkillList,
    saveTempSkillList,
    preview,
    openTraceData,
    confirm,
    cancel,
    keepAlive,
    openAudio,
    error;
}
