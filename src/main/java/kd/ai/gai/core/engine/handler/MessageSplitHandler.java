/*
 * Post-processes a task's model output callbacks before they reach the next handler: it runs the
 * trust-layer output check on the content, reverses masking, and routes the result through a
 * per-task queue that a background thread drains. callback decodes each packet with the model's
 * LlmService, cuts streamed text at sentence punctuation and keeps the leftover in the task's
 * local cache, then hands each piece to toTrusty, which checks, de-masks and enqueues it. Queue
 * items, their slot counter, the end flag and the consumer-thread flag live in the task's app
 * cache under keys built from the task id. The consumer replays items in slot order and sends
 * streamed text in small pieces. It stops when the end flag is set and the next slot is empty,
 * after about 300 empty polls, or when the task is stopped.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.gai.core.domain.dto.TrustLayerContext;
import kd.ai.gai.core.domain.dto.TrustLayerResult;
import kd.ai.gai.core.domain.llm.LLMSearchInfo;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.TrustLayerData;
import kd.ai.gai.core.engine.message.llmcallback.LLMRawMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMSplitMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.service.trusty.TrustLayerService;
import kd.ai.gai.core.thread.SameTraceRunnable;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * The three flags and trustLayerContext are instance state that callback rewrites from the task
 * cache on every packet, so they describe the task of the latest callback.
 */
public class MessageSplitHandler implements IActionCallBack<LLMSplitMessage> {

  private static final Log logger = LogFactory.getLog(MessageSplitHandler.class);

  /**
   * Each prefix gets the task id appended; the prefixes down to MASKING_CONTEXT are read from the
   * task's local cache, while the two seqNo prefixes key the app cache and hold the next free
   * queue slot and the end flag.
   */
  private static final String MSG_SPLIT_LLM = "MsgSplit.LLM";
  private static final String MSG_SPLIT_SEARCH_INFO = "MsgSplit.searchInfo";
  private static final String MSG_SPLIT_STREAM_BUFFER = "MsgSplit.streamBuffer";
  private static final String MSG_SPLIT_STREAM_THINK_BUFFER = "MsgSplit.streamThinkBuffer";
  private static final String MSG_SPLIT_ENABLE = "MsgSplit.Enable";
  private static final String MASKING_CONTEXT = "TrustLayer.MaskingContext";
  private static final String MSG_SPLIT_SEQ_NO_QUEUE = "MsgSplit.seqNo/queue/";
  private static final String MSG_SPLIT_SEQ_NO_QUEUE_END = "MsgSplit.seqNo/queue_end/";

  private boolean isNeedDeMasking = false;
  private boolean isNeedCheck = false;
  private boolean isAgentFuncCall = false;

  /**
   * Static, so it is shared by all handler instances; createTaskMessageQueue submits one consumer
   * runnable per task to it.
   */
  private static final ThreadPool threadPool =
      ThreadPools.newCachedThreadPool("FakeStreamReturn", 10, 100);

  private kd.ai.gai.core.domain.dto.TrustLayerContext trustLayerContext;

  /**
   * Items are stored under this key plus "-" and the slot number, e.g.
   * "streamMessageQueueBuffer-42-0" for task 42's first item.
   */
  private String getTaskMessageQueueBufferKey(String taskId) {
    return String.format("%s-%s", "streamMessageQueueBuffer", taskId);
  }

  @Override
  public void callback(LLMSplitMessage msg) {
    try {
      // A packet that already carries an error skips all processing; if a consumer thread exists
      // it is queued, so it arrives after text queued earlier.
      if (!Errors.OK.getCode().equals(msg.getErrCode())) {
        passErrorMessage(msg, -1);
        return;
      }
      String taskId = String.valueOf(msg.getId());
      logger.info("回调" + taskId + ":" + System.currentTimeMillis());
      LocalMemoryCache taskCache = EngineCache.getLocalCache(taskId);
      // Must run before the branches below, because it sets isNeedDeMasking, isNeedCheck and
      // isAgentFuncCall for this task.
      initHandlerProperties(msg, taskCache);
      String llmNumber = (String) taskCache.get(MSG_SPLIT_LLM + taskId);
      LLM llm = LLM.parse(llmNumber);
      if (llm == null) {
        logger.info(String.format("未找到llmNumber=%s 的LLM枚举。llm is null", llmNumber));
        pass(msg, -1);
        return;
      }
      // With neither check nor de-masking configured, the raw packet is forwarded unchanged and
      // bypasses the queue entirely.
      if (!isNeedDeMasking && !isNeedCheck) {
        pass(msg, -1);
        return;
      }
      //agent function call 不进services处理
      if (isAgentFuncCall) {
        pass(msg, -1);
        return;
      }
      boolean stream = msg.isStream();
      LlmService helper = LlmServiceFactory.getExecutor(llm, stream);

      // 拼接本包的回答内容和思考内容
      String msgValue = null;
      String thinkValue = null;
      StringBuilder msgBuild = new StringBuilder();
      StringBuilder thinkBuild = new StringBuilder();
      boolean isEnd = false;
      // Each raw line decodes to answer text, thinking text, or neither; a line with neither marks
      // the end, after which both values stay null while the builders keep any text this packet
      // held.
      for (String line : msg.getResult()) {
        ModelResult content = helper.getResult(new ModelResultParam(stream, line));
        if (content.getContent() != null) {
          msgBuild.append(content.getContent());
        } else if (content.getThink() != null) {
          thinkBuild.append(content.getThink());
        } else {
          isEnd = true;
        }
      }
      // Not ended means both values are strings, possibly empty; ended leaves both null, which the
      // stream branch uses to tell the end packet apart.
      if (!isEnd) {
        thinkValue = thinkBuild.toString();
        msgValue = msgBuild.toString();
      }
      // 如果是第一包异步返回，首先检查是否是联网回答。如果是联网回答，首先检查联网内容是否有敏感信息
      int aiccSeqNo = msg.getStreamSeqNO();
      // Search info is read only from sequence 0, decoding the first raw line again; each summary
      // is checked, and a hit stops generation and queues the packet as a pass-through item. The
      // list is cached so passAfterTrusty can attach it to the item sent with sequence 0.
      if (aiccSeqNo == 0) {
        // 第一包
        // 查询联网信息
        ModelResult content = helper.getResult(new ModelResultParam(stream, msg.getResult().get(0)));
        List<LLMSearchInfo> searchList = content.getSearchInfoList();
        if (searchList != null) {
          for (LLMSearchInfo searchInfo : searchList) {
            String summary = searchInfo.getSummary();
            TrustLayerResult thirdCheckResult = TrustLayerService.checkOutput(summary);
            if (thirdCheckResult.getErrorCode() != null) {
              LlmService.stopGpt(Long.parseLong(taskId));
              sendToQueue(msg, null, null, false, true);
            }
          }
          taskCache.put(MSG_SPLIT_SEARCH_INFO + taskId, searchList);
        }
      }

      // A non-streamed reply is checked whole in one toTrusty call, and the end flag is set right
      // after, so the consumer exits once that item is sent.
      if (!stream) {
        toTrusty(msg, msgValue, thinkValue);
        setEnd(taskId);
      } else {
        // A packet with neither text nor an end line produces no output.
        if ("".equals(msgValue) && "".equals(thinkValue)) {
          return;
        }
        // End of stream: pushes the unfinished thinking and answer tails, queues an empty item,
        // then sets the end flag that lets the consumer thread stop.
        if (msgValue == null && thinkValue == null) {
          // Content lines that came in the same packet as the end line join the tails.
          String streamThinkBuffer = (String) taskCache.get(MSG_SPLIT_STREAM_THINK_BUFFER + taskId);
          streamThinkBuffer = (streamThinkBuffer == null ? "" : streamThinkBuffer) + thinkBuild;
          if (!StringUtils.isEmpty(streamThinkBuffer)) {
            toTrusty(msg, null, streamThinkBuffer);
            taskCache.remove(MSG_SPLIT_STREAM_THINK_BUFFER + taskId);
          }
          String streamBuffer = (String) taskCache.get(MSG_SPLIT_STREAM_BUFFER + taskId);
          streamBuffer = (streamBuffer == null ? "" : streamBuffer) + msgBuild;
          if (!StringUtils.isEmpty(streamBuffer)) {
            toTrusty(msg, streamBuffer, null);
          }
          // Queues an item with no text; the consumer forwards it once with null values, carrying
          // the end packet's status downstream before setEnd lets the thread finish.
          toTrusty(msg, null, null);
          setEnd(taskId);
          return;
        }

        // 先处理thinkingValue
        List<String> splitThinkList = new ArrayList<String>();
        if (thinkValue != null) {
          // Complete sentences are taken from the thinking text; the unfinished tail stays in the
          // cache and is prefixed to the next packet's thinking.
          splitMsg(taskId, taskCache, thinkValue, splitThinkList, MSG_SPLIT_STREAM_THINK_BUFFER);
        } else {
          // 推最后一包
          String streamThinkBuffer = (String) taskCache.get(MSG_SPLIT_STREAM_THINK_BUFFER + taskId);
          if (StringUtils.isNotEmpty(streamThinkBuffer)) {
            splitThinkList.add(streamThinkBuffer);
            taskCache.remove(MSG_SPLIT_STREAM_THINK_BUFFER + taskId);
          }
        }
        // splitMsg leaves at most one joined entry, so the thinking goes out as a single toTrusty
        // call per packet, always before the answer text.
        if (!splitThinkList.isEmpty()) {
          for (String thinkLine : splitThinkList) {
            toTrusty(msg, null, thinkLine);
          }
        }

        List<String> splitList = new ArrayList<String>();
        if (msgValue != null) {
          // Same sentence cut for answer text, with its own buffer key so thinking and answer
          // tails never mix.
          splitMsg(taskId, taskCache, msgValue, splitList, MSG_SPLIT_STREAM_BUFFER);
        }
        if (!splitList.isEmpty()) {
          for (String line : splitList) {
            toTrusty(msg, line, null);
          }
        }
      }
    } catch (Exception e) {
      logger.error(e);
      // Maps the failure to an ErrorCode: the platform KDException keeps its code, the gai
      // KDException's code and message are copied, and anything else becomes TRUSTY_SPLIT_ERROR
      // with the exception message; the packet then goes out through passErrorMessage.
      kd.bos.exception.ErrorCode errorCode = null;
      if (e instanceof KDException) {
        errorCode = ((KDException) e).getErrorCode();
      } else {
        if (e instanceof kd.ai.gai.exception.KDException) {
          kd.ai.gai.exception.KDException kdException = (kd.ai.gai.exception.KDException) e;
          errorCode = new kd.bos.exception.ErrorCode(kdException.getErrorCode().getCode(), kdException.getMessage());
        } else {
          errorCode = Errors.builErrorCode(Errors.TRUSTY_SPLIT_ERROR, e.getMessage());
        }
      }
      msg.setErrCode(errorCode.getCode());
      msg.setErrMsg(errorCode.getMessage());
      passErrorMessage(msg, -1);
      return;

    }

  }

  private void initHandlerProperties(kd.ai.gai.core.engine.message.llmcallback.LLMSplitMessage msg,
      LocalMemoryCache taskCache) {
    String taskId = String.valueOf(msg.getId());
    // 初始化是否需要脱敏
    String enable = (String) taskCache.get(MSG_SPLIT_ENABLE + taskId);
    String maskingContextStr = (String) taskCache.get(MASKING_CONTEXT + taskId);
    TrustLayerContext tlCtx = null;
    if (!StringUtils.isEmpty(maskingContextStr)) {
      try {
        tlCtx = JSON.parseObject(maskingContextStr, TrustLayerContext.class);
      } catch (Exception e) {
      }
    }
    boolean noDeMasking = tlCtx == null || !tlCtx.isEnableMasking()
        || tlCtx.getMaskingInfoList() == null
        || tlCtx.getMaskingInfoList().isEmpty();
    isNeedDeMasking = "true".equals(enable) || !noDeMasking;
    this.trustLayerContext = tlCtx;
    //初始化是否需要三方检测
    String checkEnable = (String) taskCache.get("TrustLayer.SensitiveCheck.Enable");
    isNeedCheck = "true".equals(checkEnable);
    //初始化是否function call执行
    if (taskCache.get("function_call_mask") != null) {
      isAgentFuncCall = (Boolean) taskCache.get("function_call_mask");
    } else {
      isAgentFuncCall = false;
    }
  }

  private String deMasking(String llmRespLine) {
    return TrustLayerService.deMasking(llmRespLine, trustLayerContext);
  }

  /**
   * Example: buffer "Hi" and value "，there。ok" give pieces "Hi，" and "there。", which are joined
   * into one list entry "Hi，there。", and "ok" is saved back as the new buffer.
   */
  private void splitMsg(String taskId, LocalMemoryCache taskCache, String msgValue,
      List<String> splitList, String cacheKeyPre) {
    String streamBuffer = (String) taskCache.get(cacheKeyPre + taskId);
    streamBuffer = streamBuffer == null ? "" : streamBuffer;
    StringBuilder sb = new StringBuilder(streamBuffer);
    int len = msgValue.length();
    for (int i = 0; i < len; i++) {
      char ch = msgValue.charAt(i);
      sb.append(ch);
      // Full-width punctuation and newline always end a sentence; ASCII , . ? ! end one only when
      // a space follows inside this chunk, so "3.14" stays whole and a "." at the chunk's last
      // position waits in the buffer.
      if (ch == '，' || ch == '。' || ch == '？' || ch == '！' || ch == '：' || ch == '；' || ch == '\n' ||
          ((ch == ',' || ch == '.' || ch == '?' || ch == '!') && i < len - 1 && msgValue.charAt(i + 1) == ' ')) {
        splitList.add(sb.toString());
        sb = new StringBuilder();

      }
    }
    // Collapses all complete sentences into one entry so that each packet yields at most one
    // toTrusty call.
    if (!splitList.isEmpty()) {
      String one = String.join("", splitList);
      splitList.clear();
      splitList.add(one);
    }
    taskCache.put(cacheKeyPre + taskId, sb.toString());
  }

  /**
   * Forwards the packet's raw lines unparsed; -1 keeps the packet's own sequence number, and any
   * other value replaces it, as the consumer does with its send counter.
   */
  private void pass(LLMSplitMessage msg, int streamSeqNO) {
    LLMRawMessage llmRawMessage = new LLMRawMessage();;
    llmRawMessage.setId(msg.getId());
    llmRawMessage.setStatus(msg.getStatus());
    llmRawMessage.setResult(msg.getResult());;
    llmRawMessage.setErrCode(msg.getErrCode());
    llmRawMessage.setErrMsg(msg.getErrMsg());
    llmRawMessage.setStream(msg.isStream());
    llmRawMessage.setSearchInfoList(msg.getSearchInfoList()); // 联网信息
    if (streamSeqNO == -1) {
      llmRawMessage.setStreamSeqNO(msg.getStreamSeqNO());
    } else {
      llmRawMessage.setStreamSeqNO(streamSeqNO);
    }
    HandlerFactory.callback(llmRawMessage);
  }

  /**
   * Sends processed text as a parsed result with the raw lines still attached; search info cached
   * by callback is attached only to the item numbered 0.
   */
  private void passAfterTrusty(LLMSplitMessage msg, String llmValue, String llmThink, int streamSeqNO) {
    LLMRawMessage llmRawMessage = new LLMRawMessage();
    llmRawMessage.setId(msg.getId());
    llmRawMessage.setStatus(msg.getStatus());
    llmRawMessage.setErrCode(msg.getErrCode());
    llmRawMessage.setErrMsg(msg.getErrMsg());
    llmRawMessage.setStream(msg.isStream());
    llmRawMessage.setParsedResult(true);
    llmRawMessage.setStreamSeqNO(streamSeqNO);
    llmRawMessage.setResult(msg.getResult());
    llmRawMessage.setParsedResult(true);
    llmRawMessage.setLlmValue(llmValue);
    llmRawMessage.setLlmThinkValue(llmThink);
    // seqNo为0的情况下把联网信息放上去
    if (streamSeqNO == 0) {
      LocalMemoryCache taskCache = EngineCache.getLocalCache(String.valueOf(msg.getId()));
      List<LLMSearchInfo> searchInfoJson = (List<LLMSearchInfo>) taskCache.get(MSG_SPLIT_SEARCH_INFO + msg.getId());
      if (searchInfoJson != null) {
        llmRawMessage.setSearchInfoList(searchInfoJson);
      }

    }
    HandlerFactory.callback(llmRawMessage);
  }

  /**
   * Once a consumer thread exists, errors must go through the queue too, otherwise they could
   * overtake text still waiting there.
   */
  private void passErrorMessage(LLMSplitMessage msg, int streamSeqNO) {
    if (isExistsTaskMessageQueue(String.valueOf(msg.getId()))) {
      sendToQueue(msg, null, null, false, true);
    } else {
      pass(msg, streamSeqNO);
    }
  }

  /**
   * Type 1 is answer text; any other type, 2 here for thinking, uses the thinking key.
   */
  private String getTaskTrustyBufferCacheKey(long taskId, int type) {
    if (type == 1) {
      return String.format("%s-%s", "streamTrustyBuffer", taskId);
    }
    return String.format("%s-%s", "streamTrustyThinkBuffer", taskId);
  }

  /**
   * For streams, each check sees everything so far: every piece is appended to the app-cache
   * buffer for its type and the total is returned, e.g. "Hello，" then "world。" checks
   * "Hello，world。". Non-streamed content is returned as is.
   */
  private String getToCheckContent(kd.ai.gai.core.engine.message.llmcallback.LLMSplitMessage msg,
      TrustLayerData trustLayerData) {
    long taskId = msg.getId();
    if (!msg.isStream()) {
      return trustLayerData.getContent();
    }
    String sToCheckText = trustLayerData.getContent();
    IAppCache taskCache = EngineCache.getAppCache(String.valueOf(taskId));
    String cacheKey = getTaskTrustyBufferCacheKey(taskId, trustLayerData.getType());
    if (sToCheckText == null) {
      taskCache.remove(cacheKey);
    } else {
      String sTrustyCache = (String) taskCache.get(cacheKey, String.class);
      sToCheckText = StringUtils.isEmpty(sTrustyCache) ? sToCheckText : (sTrustyCache + sToCheckText);
      if (StringUtils.isNotEmpty(sToCheckText)) {
        taskCache.put(cacheKey, sToCheckText);
      }
    }
    return sToCheckText;
  }

  private void sendToQueue(kd.ai.gai.core.engine.message.llmcallback.LLMSplitMessage msg, String msgValue, String thinkValue, boolean isNeedSplitMessage) {
    sendToQueue(msg, msgValue, thinkValue, isNeedSplitMessage, false);
  }

  /**
   * Ensures the consumer thread exists, then writes the item to the next slot and stores the
   * advanced counter; e.g. a stored "3" writes slot 3 and saves "4". A missing counter starts at
   * slot 0.
   */
  private void sendToQueue(kd.ai.gai.core.engine.message.llmcallback.LLMSplitMessage msg, String msgValue, String thinkValue, boolean isNeedSplitMessage,boolean isOnlyPass) {
    String taskId = String.valueOf(msg.getId());
    createTaskMessageQueue(taskId);
    IAppCache taskCache = EngineCache.getAppCache(taskId);
    String seqNoStr = (String) taskCache.get(MSG_SPLIT_SEQ_NO_QUEUE + taskId, String.class);
    AtomicInteger seqNo = new AtomicInteger(0);
    if (!StringUtils.isEmpty(seqNoStr)) {
      seqNo.set(Integer.parseInt(seqNoStr));
    }
    JSONObject item = new JSONObject();
    item.put("isNeedSplitMessage", isNeedSplitMessage);
    item.put("isOnlyPass", isOnlyPass);
    item.put("msg", msgValue);
    item.put("think", thinkValue);
    item.put("result", msg);
    taskCache.put(getTaskMessageQueueBufferKey(taskId) + "-" + (seqNo.getAndIncrement()),
        JSON.toJSONString(item), 60 * 60);
    taskCache.put(MSG_SPLIT_SEQ_NO_QUEUE + taskId, String.valueOf(seqNo.get()));
    logger.info("cacheMessage:" + JSON.toJSONString(item));
    logger.info("taskId:" + taskId);
    logger.info("cacheMessage-SEQ_NO:" + seqNo.get());
  }

  private void toTrusty(kd.ai.gai.core.engine.message.llmcallback.LLMSplitMessage msg, String msgValue, String thinkValue) {
    // 如果是替换过后的事件，直接返回
    if (msg.getErrCode().equals(Errors.MESSAGE_REPLACE_OK.getCode())) {
      return;
    }
    // Both values null queue an empty item, used for the end of a stream.
    if (msgValue == null && thinkValue == null) {
      sendToQueue(msg, null, null, false);
      return;
    }
    long taskId = msg.getId();
    String errCode = msg.getErrCode();
    String errMsg = msg.getErrMsg();
    boolean isNeedToStop = false;
    // 检测
    if (isNeedCheck) {
      // 先检测Thinking部分
      if (thinkValue != null) {
        TrustLayerData trustLayerData = new TrustLayerData();
        trustLayerData.setContent(thinkValue);
        trustLayerData.setType(2);
        String sToCheckThinkText = getToCheckContent(msg, trustLayerData);
        TrustLayerResult thirdCheckResult = TrustLayerService.checkOutput(sToCheckThinkText);
        if (thirdCheckResult.getErrorCode() != null) {
          errCode = Errors.MESSAGE_REPLACE_OK.getCode();
          errMsg = thirdCheckResult.getErrorMsg();
          isNeedToStop = true;
          LlmService.stopGpt(taskId);
        }
      }
      if (msgValue != null) {
        TrustLayerData trustLayerData = new TrustLayerData();
        trustLayerData.setContent(msgValue);
        trustLayerData.setType(1);
        String sToCheckText = getToCheckContent(msg, trustLayerData);
        TrustLayerResult thirdCheckResult = TrustLayerService.checkOutput(sToCheckText);
        if (thirdCheckResult.getErrorCode() != null) {
          errCode = Errors.MESSAGE_REPLACE_OK.getCode();
          errMsg = thirdCheckResult.getErrorMsg();
          isNeedToStop = true;
          LlmService.stopGpt(taskId);
        }
      }
    }
    msg.setErrCode(errCode);
    msg.setErrMsg(errMsg);
    // 脱敏
    if (!isNeedToStop && isNeedDeMasking) {
      if (msgValue != null) {
        msgValue =  deMasking(msgValue) ;
      }
      if (thinkValue != null ) {
        thinkValue =  deMasking(thinkValue) ;
      }
    }
    // Only streamed text that passed the check is dripped out in pieces; non-streamed text and
    // flagged items go out whole in one send.
    if (!isNeedToStop && msg.isStream()) {
      sendToQueue(msg, msgValue, thinkValue, true);
    } else {
      sendToQueue(msg, msgValue, thinkValue, false);
    }
  }

  /**
   * 是否存在消息发送队列
   */
  private boolean isExistsTaskMessageQueue(String taskId) {
    // The consumer thread's existence is a flag in the app cache, set by createTaskMessageQueue
    // and removed in the thread's finally block.
    IAppCache taskCache = EngineCache.getAppCache(taskId);
    String threadId = (String) taskCache.get(String.format("threadId-taskId-%s", taskId), String.class);
    return StringUtils.isNotEmpty(threadId);
  }

  /**
   * The lock is this handler instance, so the existence check and flag write are serialized only
   * among calls on the same instance.
   */
  private synchronized void createTaskMessageQueue(String taskId) {
    //判断别的线程有没有创建
    if (isExistsTaskMessageQueue(taskId)) {
      return;
    }
    RequestContext taskContext = RequestContext.get();
    SameTraceRunnable sameTraceRunnable =  new SameTraceRunnable(() -> {
      IAppCache taskCache = EngineCache.getAppCache(taskId);
      // queueSeqNo is the next slot to read; sendSeqNo numbers every forwarded message from 0, so
      // downstream numbers stay dense even when one item becomes many pieces.
      AtomicInteger queueSeqNo = new AtomicInteger();
      AtomicInteger sendSeqNo = new AtomicInteger();
      LLMSplitMessage result = null;
      try {
        logger.info("TaskMessageQueue-Thread：threadId=%s,taskid=%s", Thread.currentThread().getId(), taskId);
        int checkCount = 0;
        // Each empty poll sleeps 200 ms and counts; 300 consecutive empty polls, about 60 seconds,
        // end the thread, and any item resets the count. The end flag is honoured only when the
        // next slot is empty, so queued items still drain first.
        while (checkCount< 300) {
          String isEnd = (String) taskCache.get(MSG_SPLIT_SEQ_NO_QUEUE_END + taskId, String.class);
          String itemjson = (String) taskCache.get(getTaskMessageQueueBufferKey(taskId) + "-"
              + queueSeqNo.get(), String.class);
          JSONObject item = JSON.parseObject(itemjson);
          if (item == null) {
            if (StringUtils.isNotEmpty(isEnd)) {
              break;
            }
            checkCount++;
            try {
              Thread.sleep(200);
            } catch (Exception e) {
            }
            continue;
          }
          checkCount = 0;
          boolean isNeedSplitMessage = item.getBooleanValue("isNeedSplitMessage");
          boolean isOnlyPass = item.getBooleanValue("isOnlyPass");
          String msg = item.getString("msg");
          String think = item.getString("think");
          result = item.getObject("result", LLMSplitMessage.class);
          // 判断一下是否stop了？
          if (StopStreamHandler.isTaskStopped(taskId)){
            logger.info("messageQueue stop。task : {} is stopped.", taskId);
            result.setErrCode(Errors.STOP_STREAM.getCode());
            result.setErrMsg(Errors.STOP_STREAM.getMessage());
            pass(result, sendSeqNo.getAndIncrement());
            break;
          }
          // Each pass sends one piece of thinking and one of answer together, 20 ms apart, until
          // both are empty; an item with no text is sent exactly once.
          do {
            String splitThinkLeft = think;
            if (StringUtils.isNotEmpty(think)) {
              String[] splitThinkResult = splitMessage(think, isNeedSplitMessage);
              splitThinkLeft = splitThinkResult[0];
              think = splitThinkResult[1];
            }
            String splitMsgLeft = msg;
            if (StringUtils.isNotEmpty(msg)) {
              String[] splitResult = splitMessage(msg, isNeedSplitMessage);
              splitMsgLeft = splitResult[0];
              msg = splitResult[1];
            }
            if(isOnlyPass){
              pass(result, sendSeqNo.getAndIncrement());
            } else {
              passAfterTrusty(result, splitMsgLeft, splitThinkLeft, sendSeqNo.getAndIncrement());
            }
            try {
              Thread.sleep(20);
            } catch (Exception e) {
              // ignore
            }
          } while (StringUtils.isNotEmpty(msg) || StringUtils.isNotEmpty(think));
          queueSeqNo.getAndIncrement();
        }
      } catch (Exception ex) {
        logger.error("消息推送异常：", ex);
        // If the failure comes before any item was read, a bare message holding only the task id
        // carries the error.
        if (result == null) {
          result = new LLMSplitMessage();
          result.setId(Long.parseLong(taskId));
        }
        ErrorCode errorCode = null;
        if (ex instanceof KDException) {
          errorCode = ((KDException) ex).getErrorCode();
        } else {
          errorCode = Errors.builErrorCode(Errors.TRUSTY_SPLIT_ERROR, ex.getMessage());
        }
        result.setErrCode(errorCode.getCode());
        result.setErrMsg(errorCode.getMessage());
        pass(result, sendSeqNo.getAndIncrement());
      } finally {
        // Removing the flag lets a later sendToQueue start a new thread; slots below the stored
        // counter are deleted, while the counter and end flag stay in the cache.
        taskCache.remove(String.format("threadId-taskId-%s", taskId));
        // 清理缓存
        int maxSeqNo = -1;
        String seqNo = (String) taskCache.get(MSG_SPLIT_SEQ_NO_QUEUE + taskId, String.class);
        if (StringUtils.isNotEmpty(seqNo)) {
          maxSeqNo = Integer.parseInt(seqNo);
        }
        for (int i = 0; i < maxSeqNo; i++) {
          taskCache.remove(getTaskMessageQueueBufferKey(taskId) + "-" + i);
        }
      }
    }, taskContext);
    // 创建线程执行
    threadPool.execute(sameTraceRunnable, taskContext);
    IAppCache taskCache = EngineCache.getAppCache(taskId);
    taskCache.put(String.format("threadId-taskId-%s", taskId), "true");
  }

  /**
   * 拆分消息
   */
  private String[] splitMessage(String msg, boolean isNeedSplitMessage) {
    // Without splitting, the whole text is the piece and the rest is ""; with splitting, one code
    // point is taken at a time, so an emoji's surrogate pair is never cut.
    String[] result = new String[2];
    if (!isNeedSplitMessage) {
      result[0] = msg;
      result[1] = "";
      return result;
    }
    // A "########" at the very start is taken as one unit instead of a single character.
    final String repoIndicate = "########";
    StringBuilder splitMsgLeft = new StringBuilder();
    // Takes units until the piece has non-blank content, e.g. "  ab" gives piece "  a" and rest
    // "b".
    while (StringUtils.isBlank(splitMsgLeft.toString()) && StringUtils.isNotEmpty(msg)) {
      int code = msg.codePointAt(0); // emoji 多字节字符，避免被分隔
      String firstCodeString = new String(Character.toChars(code));
      int splitStartIndex = 0;
      int splitMessageLen = firstCodeString.length();

      int iRepoStartIndex = msg.indexOf(repoIndicate);
      if (iRepoStartIndex == 0) {
        splitMessageLen =repoIndicate.length();
      }
      splitMsgLeft.append(msg, splitStartIndex, splitMessageLen);
      msg = msg.substring(splitStartIndex + splitMessageLen);
    }
    // A blank remainder is merged into the piece, e.g. "a  " gives piece "a  " and rest "", so the
    // caller's loop ends.
    if (StringUtils.isBlank(msg)) {
      splitMsgLeft.append(msg);
      msg = "";
    }
    result[0] = splitMsgLeft.toString();
    result[1] = msg;
    return result;
  }

  // 整体结束，保存一个结束标志
  private void setEnd(String taskId) {
    IAppCache taskCache = EngineCache.getAppCache(taskId);
    taskCache.put(MSG_SPLIT_SEQ_NO_QUEUE_END + taskId, "true");
  }

}
