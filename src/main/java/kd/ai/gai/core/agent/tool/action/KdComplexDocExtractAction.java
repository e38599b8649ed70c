/*
 * Extracts document content by creating an asynchronous extraction task on the cvp OcrService and
 * polling it until it finishes. invokeAction normalizes the inputs through validateParams and
 * submits the task with callback details. It then calls queryComplexDocExtractInfo every
 * QUERY_TIME_MS until the status is "success" or "error" or the timeout passes. Each poll's
 * response is flattened by handlerQueryComplexDocResult into a String map, and the last map is
 * returned. A non-zero errorCode from either call, a timeout or an interrupted wait ends in a
 * KDBizException.
 */
package kd.ai.gai.core.agent.tool.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.util.GaiFileUtils;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 金蝶复杂文档识别
 *
 */
public class KdComplexDocExtractAction implements IGPTAction {

	private static final Log logger = LogFactory.getLog(KdComplexDocExtractAction.class);
	private static final String ComplexDocExtractAction = "complexDocExtract";
	private static final String GaiOcrCallBackService = "GaiOcrCallBackService";
	/**
	 * Default wait in seconds; the loop multiplies the timeout by 1000 to compare it with elapsed
	 * milliseconds.
	 */
	private static final int DEFAULT_READ_TIMEOUT = 600;
	private static final int QUERY_TIME_MS = 3000; // 3S

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> param) {
		logger.info("complexDocExtract,当前预置操作：{},请求参数:{}", action, param);
		Map<String, String> result = new HashMap<>(0);
		if (ComplexDocExtractAction.equalsIgnoreCase(action)) {
			// 1、请求参数校验
			Map<String, Object> bizParams = validateParams(param);
			String timeout = param.get("timeout");
			int[] numTimeOuts = new int[1];
			// Only a non-empty, all-digit timeout is used; "-5", "1.5" or "abc" fall back to 600
			// seconds.
			if (!StringUtils.isEmpty(timeout)) {
				if (StringUtils.isNumeric(timeout)) {
					numTimeOuts[0] = Integer.parseInt(timeout);
				} else {
					numTimeOuts[0] = DEFAULT_READ_TIMEOUT;
				}
			} else {
				numTimeOuts[0] = DEFAULT_READ_TIMEOUT;
			}

			// 2、复杂文档创建任务接口
			Map<String, String> bizCallBackInfo = new HashMap<>(0);
			bizCallBackInfo.put("bizCloudId", "ai");
			bizCallBackInfo.put("bizAppId", "gai");
			bizCallBackInfo.put("bizCallBackService", GaiOcrCallBackService);
			bizCallBackInfo.put("bizCallBackMethod", "callback");
			logger.info("金蝶复杂文档识别创建任务接口请求参数：{}", JSONObject.toJSONString(bizParams));
			Object param_arr[] = new Object[2];
			param_arr[0] = bizParams;
			param_arr[1] = bizCallBackInfo;
			String resultStr = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService",
					"complexDocExtract", param_arr);
			OcrResult ocrResult = (OcrResult) SerializationUtils.fromJsonString(resultStr, OcrResult.class);
			logger.info("金蝶复杂文档识别创建任务接口返回：{}", JSONObject.toJSONString(ocrResult));
			int errCode = ocrResult.getErrorCode();
			if (0 == errCode) {
				String taskId = String.valueOf(ocrResult.getData());
				logger.info("查询文档解析结果开始...");
				long start = System.currentTimeMillis();
				long end = System.currentTimeMillis();

				Boolean timeoutClose = true;
				Boolean isError = false;

				// end is refreshed at the top of each pass, so the bound is tested against the
				// time of the previous query. With timeout "30", queries run about every 3 s until
				// roughly 30000 ms have passed, about ten polls. A timeout of 0 still allows one
				// query.
				while (true && (end - start) <= numTimeOuts[0] * 1000) {
					end = System.currentTimeMillis();
					result = queryComplexDocExtractInfo(taskId);
					String status = result.get("status");
					logger.info("status:{}", status);
					if (StringUtils.equalsIgnoreCase(status, "success")) {
						timeoutClose = false;
						break;
					} else if (!StringUtils.equalsIgnoreCase(status, "error")) {
						try {
							Thread.sleep(QUERY_TIME_MS);
						} catch (InterruptedException e) {
							logger.error("间隔3秒查询文档解析结果失败,{}", e.getMessage());
							throw new KDBizException(ResManager.loadKDString("金蝶复杂文档结果提取异常中断，请联系管理员处理。",
									"KdComplexDocExtractAction_4", "ai-gai-core", new Object[] {}));
						}
					} else {
						timeoutClose = false;
						isError = true;
						logger.info("金蝶复杂文档结果提取状态:{}退出", status);
						break;
					}
				}

				// Set to false only by a success or error status, so leaving the loop on time
				// alone raises the timeout error.
				if (timeoutClose) {
					throw new KDBizException(ResManager.loadKDString("金蝶复杂文档解析超时，请检查后重试。",
							"KdComplexDocExtractAction_3", "ai-gai-core", new Object[] {}));
				}

				// An error status does not throw: its progress is logged, and the map, with status
				// "error", is returned to the caller.
				if (isError && null != result) {
					String progress = result.get("progress");
					logger.info("金蝶复杂文档结果提取失败,progress:{}", progress);
				}

				logger.info("查询文档解析结果结束,共耗时：{}秒", (System.currentTimeMillis() - start) / 1000l);
			} else {
				throw new KDBizException(
						GaiExceptionUtil.buildCvpErr(errCode, ocrResult.getDescription()));
			}
			logger.info("查询文档解析结果结束,查询结果:{}", result);
			return result;
		} else {
			logger.error("操作action错误，请检查后重试。");
			throw new KDBizException(ResManager.loadKDString("操作action错误，请检查后重试。", "KdComplexDocExtractAction_1",
					"ai-gai-core", new Object[] {}));
		}
	}

	/**
	 * 请求参数处理
	 *
	 * @param param
	 * @return
	 */
	private Map<String, Object> validateParams(Map<String, String> param) {
		Map<String, Object> bizParams = new HashMap<>(0);
		String fileUrl = param.get("fileUrl");
		if (StringUtils.isEmpty(fileUrl)) {
			throw new KDBizException(ResManager.loadKDString("fileUrl参数不存在，请检查后重试。", "KdComplexDocExtractAction_2",
					"ai-gai-core", new Object[] {}));
		}
		// fileId转url
		if (StringUtils.isNumeric(fileUrl)) {
			logger.info("金蝶复杂文档识别 fileId：{}", fileUrl);
			fileUrl = GaiFileUtils.getGaiFilePath(Long.parseLong(fileUrl));
			logger.info("金蝶复杂文档识别 fileUrl：{}", fileUrl);
		}
		bizParams.put("fileUrl", fileUrl);
		// 下面是非必须参数
		String extractTable = param.get("extractTable");

		// Optional entries default when empty: extractTable and extractImageInDoc to true,
		// docWithSiteAndPage to false and tableOutType to "markdown". A given flag is true only
		// for "true" in any case, so "yes" becomes false.
		bizParams.put("extractTable",
				StringUtils.isEmpty(extractTable) ? Boolean.TRUE.booleanValue() : Boolean.parseBoolean(extractTable));
		String extractImageInDoc = param.get("extractImageInDoc");
		bizParams.put("extractImageInDoc", StringUtils.isEmpty(extractImageInDoc) ? Boolean.TRUE.booleanValue()
				: Boolean.parseBoolean(extractImageInDoc));
		String docWithSiteAndPage = param.get("docWithSiteAndPage");
		bizParams.put("docWithSiteAndPage", StringUtils.isEmpty(docWithSiteAndPage) ? Boolean.FALSE.booleanValue()
				: Boolean.parseBoolean(docWithSiteAndPage));
		String tableOutType = param.get("tableOutType");
		bizParams.put("tableOutType", StringUtils.isEmpty(tableOutType) ? "markdown" : tableOutType);
		// 业务侧的唯一taskId
		bizParams.put("bizTaskId", "");
		return bizParams;
	}

	/**
	 * 查询文档解析结果
	 *
	 * @param taskId
	 * @return
	 */
	private Map<String, String> queryComplexDocExtractInfo(String taskId) {
		Map<String, String> result = new HashMap<>(1);
		logger.info("金蝶复杂文档提取结果查询,taskId：{}", taskId);
		Object param_arr[] = new Object[1];
		param_arr[0] = taskId;
		String resultStr = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService",
				"queryComplexDocExtractInfo", param_arr);
		logger.info("金蝶复杂文档提取结果：{}", resultStr);
		OcrResult ocrResult = (OcrResult) SerializationUtils.fromJsonString(resultStr, OcrResult.class);
		// A non-zero errorCode throws at once, which ends the polling loop in invokeAction.
		int errCode = ocrResult.getErrorCode();
		if (0 == errCode) {
			Object obj = ocrResult.getData();
			// data is re-serialized to JSON so it can be parsed as a JSONObject whatever type
			// deserialization produced.
			String data = JSONObject.toJSONString(obj);
			result.putAll(handlerQueryComplexDocResult(data));
		} else {
			throw new KDBizException(
					GaiExceptionUtil.buildCvpErr(errCode, ocrResult.getDescription()));
		}
		return result;
	}

	/**
	 * 文档解析结果处理
	 *
	 * @param data
	 * @return
	 */
	private Map<String, String> handlerQueryComplexDocResult(String data) {
		Map<String, String> result = new HashMap<>(0);
		// Empty data gives an empty map, whose missing status makes the caller keep polling.
		if (!StringUtils.isEmpty(data)) {
			JSONObject ocrRes = JSONObject.parseObject(data);
			result.put("progress", ocrRes.getString("progress"));
			result.put("status", ocrRes.getString("status"));
			result.put("taskId", ocrRes.getString("taskId"));
			// getLongValue yields 0 for an absent key, so the entry then reads "0".
			result.put("endDataTimestamps", String.valueOf(ocrRes.getLongValue("endDataTimestamps")));

			JSONArray layoutData = ocrRes.getJSONArray("layoutData");
			result.put("layoutData", JSONObject.toJSONString(layoutData));
			result.put("docContent", ocrRes.getString("docContent"));
		}
		return result;
	}

	/**
	 * 文档解析结果
	 *
	 */
	static class OcrResult {
		private String requestId;
		private int errorCode;
		private String description;
		private Object data;

		public String getRequestId() {
			return requestId;
		}

		public void setRequestId(String requestId) {
			this.requestId = requestId;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public void setErrorCode(int errorCode) {
			this.errorCode = errorCode;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public Object getData() {
			return data;
		}

		public void setData(Object data) {
			this.data = data;
		}
	}
}
