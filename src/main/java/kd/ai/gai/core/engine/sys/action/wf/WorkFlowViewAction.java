/*
 * Builds a link that opens a bill form showing the workflow diagram for one bill, then returns it
 * in the caller's own params map under "link". The bill number and id come from the first entry of
 * the "billInfos" JSON, which maps bill number to bill id. The chatSessionId must be present,
 * because the Context cached under it in FlowCacheData supplies the root page id in the link.
 * Missing entityNumber and appId fall back to fixed defaults.
 */
package kd.ai.gai.core.engine.sys.action.wf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Collections;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 用于查看工作流图片的action插件
 */
public class WorkFlowViewAction implements IGPTAction {
  private static Log logger = LogFactory.getLog(WorkFlowViewAction.class);
  private static final String PARAM_BUSINESS_KEY = "id";
  private static final String PARAM_BILL_KEY = "billInfos";
  private static final String PARAM_CHAT_SESSION_ID_KEY = "chatSessionId";
  private static final String PARAM_ENTITYNUMBER = "entityNumber";
  private static final String PARAM_SHOW_VIEW_APPID = "appId";
  private static final String RESULT_SHOW_VIEW_LINK = "link";

  @Override
  public Map<String, String> invokeAction(String actionName, Map<String, String> params) {
      // A null map returns an immutable empty map instead of throwing.
      if (params == null) {
          logger.warn("【WorkFlowViewAction】Input parameters are null");
          return Collections.emptyMap();
      }
      //会话id
      String chatSessionId = params.get(PARAM_CHAT_SESSION_ID_KEY);
      String id = "";
      String billno = "";
      String appId = params.get(PARAM_SHOW_VIEW_APPID);
      String entityNumber = params.get(PARAM_ENTITYNUMBER);

      // The session id is checked before anything else, because the context lookup below depends
      // on it.
      if (StringUtils.isEmpty(chatSessionId)) {
          throw new KDBizException(
                  ResManager.loadKDString("会话ID【chatSessionId】为空，请检查参数", "WorkFlowViewAction_0", "ai-gai-core"));
      }
      String billInfoStr = params.get(PARAM_BILL_KEY);
      if (StringUtils.isNotEmpty(billInfoStr)) {
          logger.info("【WorkFlowViewAction】Input parameters:{}", JsonUtil.toJson(params));
          TypeReference<Map<String, String>> typeRef = new TypeReference<Map<String, String>>() {};
          Map<String, String> billInfos = JSON.parseObject(billInfoStr, typeRef);
          if (billInfos != null && !billInfos.isEmpty()) {
              // Only the first entry is used, in whatever order the parsed map iterates;
              // {"BX001":"123"} gives billno BX001 and id 123. With no entries, both stay empty,
              // so billPkId and the title number are blank.
              Map.Entry<String, String> firstEntry = billInfos.entrySet().iterator().next();
              billno = firstEntry.getKey();
              id = firstEntry.getValue();
          }
      }
      if (StringUtils.isEmpty(entityNumber)) {
          entityNumber = "er_dailyreimbursebill";
      }
      if (StringUtils.isEmpty(appId)) {
          appId = "exp";
      }
      Context context = FlowCacheData.getContext(chatSessionId);
      // The gaiParams JSON is embedded in the query string with menuId fixed to "openwf"; the
      // title reads 流程图（BX001） and remark is empty.
      String link = String.format("bizAction://currentPage?gaiShow=0&selectedProcessNumber=processNumber&gaiAction=showBillForm&gaiParams= {\"appId\":\"%s\",\"billFormId\":\"%s\",\"billPkId\":\"%s\",\"menuId\":\"%s\",\"rootPageId\":\"%s\"}&open=true&title=%s&remark=%s&iconType=web&method=bizAction",
              appId,
              entityNumber,
              id,
              "openwf",
              context.getRootPageId(),
              String.format("流程图（%s）", billno),
              ""
      );
      // This writes into the caller's map, so params must be mutable; the returned map is that
      // same instance.
      params.put(RESULT_SHOW_VIEW_LINK, link);
      logger.info("【WorkFlowViewAction】respone :{}", JsonUtil.toJson(params));
      return params;
  }

}
