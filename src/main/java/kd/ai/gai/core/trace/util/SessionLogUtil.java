/*
 * Reads logged AI trace records from the gai_log entity, each holding an entryentity collection of
 * step rows, and turns them into fastjson objects for session, trace and step views. Each query
 * method builds a QFilter on chatsessionid, sessionid, traceid or entryentity.stepid, takes a
 * comma-joined field list from the build*Properties helpers, and loads through
 * BusinessDataServiceHelper or QueryServiceHelper. The shared conversion sorts each record's step
 * rows by entry row id, sums latency and token counts per trace and for the whole result, and
 * picks one input and one output per trace. Step rows tied to a process load gai_process and
 * resolve the node name with parseProcessNodeName, while user names and pictures come from
 * bos_user. The class holds no mutable state, so its methods can be called in any order.
 */
package kd.ai.gai.core.trace.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.trace.constant.Constant;
import kd.ai.gai.core.trace.entity.StepLog;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionLogUtil {

	private static final Logger log = LoggerFactory.getLogger(SessionLogUtil.class);

	/**
	 * chatSessionId查询最新traceId
	 */
	public static Long lastTraceIdByChatSessionId(String chatSessionId) {
		// Selects both trace and step columns, although only traceid is read from the result.
		String properties = buildProperties();

		// Sorting createtime descending and capping the query at one row makes the single returned
		// row the newest trace of the chat session.
		String order = String.format("%s desc", "createtime");
		QFilter[] filters = new QFilter("chatsessionid", "=", chatSessionId).toArray();
		DynamicObjectCollection traceInfos = QueryServiceHelper.query("gai_log", properties, filters, order, 1);
		if (traceInfos != null && !traceInfos.isEmpty()) {
			return ((DynamicObject) traceInfos.get(0)).getLong("traceid");
		}
		// No matching record gives null rather than 0, so callers must check before unboxing.
		return null;
	}


	public static Long querySessionIdByChatSessionId(String chatSessionId) {
		// Only trace-level columns are needed because just sessionid is read.
		String traceProperties = buildTraceProperties();
		QFilter[] filters = new QFilter("chatsessionid", "=", chatSessionId).toArray();
		// Goes through the cache-backed single load; null comes back when no record has this chat
		// session id.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("gai_log", traceProperties, filters);
		if (dynamicObject != null) {
			return dynamicObject.getLong("sessionid");
		}
		return null;
	}

	/**
	 * The caller supplies the sort clause, for example "createtime desc", and records are loaded
	 * with load instead of the cache map; the result has the shape that sessionDetailDynConvert
	 * builds.
	 */
	public static JSONObject queryChatSessionDetail(String chatSessionId, String order) {
		String properties = buildProperties();
		QFilter[] filters = new QFilter("chatsessionid", "=", chatSessionId).toArray();
		DynamicObject[] tracesObjects = BusinessDataServiceHelper.load("gai_log", properties, filters, order);
		JSONObject data = sessionDetailDynConvert(tracesObjects);

		return data;
	}

	/**
	 * Delegates to the cache-backed querySessionDetail with oldest-first ordering.
	 */
	public static JSONObject querySessionDetailByChatSessionId(String chatSessionId) {
		QFilter[] filters = new QFilter("chatsessionid", "=", chatSessionId).toArray();
		String order = String.format("%s asc", "createtime");
		return querySessionDetail(filters, order);
	}

	/**
	 * Same as the chat-session variant, but keyed by the numeric sessionid.
	 */
	public static JSONObject querySessionDetail(long sessionId) {

		QFilter[] filters = {new QFilter("sessionid", "=", sessionId)};

		String order = String.format("%s asc", "createtime");
		return querySessionDetail(filters, order);
	}

	/**
	 * Builds the fullest export: a flat header of record fields plus a traces array in which every
	 * step keeps its raw input, output, process, model and tag fields, with no totals and no input
	 * or output picking.
	 */
	public static JSONObject queryLogs(QFilter[] filters) {
		String properties = buildProperties();

		DynamicObject[] tracesObjects = BusinessDataServiceHelper.load("gai_log", properties, filters, String.format("%s asc", "createtime"));

		JSONObject data = new JSONObject();

		if (tracesObjects != null && tracesObjects.length > 0) {
			JSONArray traces = new JSONArray();
			data.put("traces", traces);
			// data and traces are effectively final locals, so the anonymous Consumer can add to
			// them while it walks the records.
			Arrays.stream(tracesObjects).forEach(new Consumer<DynamicObject>() {

				@Override
				public void accept(DynamicObject dynamicObject) {

					JSONObject trace = new JSONObject();
					String chatSessionId = dynamicObject.getString("chatsessionid");
					long sessionId = dynamicObject.getLong("sessionid");
					long traceId = dynamicObject.getLong("traceid");
					String cloudId = dynamicObject.getString("cloudid");
					String appId = dynamicObject.getString("appid");

					// Header keys are overwritten by every record, so with several records they
					// end with the last record's values; cloudid and appid are written only when
					// non-empty, so an empty value never replaces an earlier one.
					if (!StringUtils.isEmpty(cloudId)) {
						data.put("cloudid", cloudId);
					}
					if (!StringUtils.isEmpty(appId)) {
						data.put("appid", appId);
					}

					//组织id
					DynamicObject createOrg = dynamicObject.getDynamicObject("createorg");
					if (createOrg != null) {
						// Organization and user are stored as primary key values here, not as the
						// names the other converters look up.
						data.put("createorg", createOrg.getPkValue());
					}

					//用户id
					DynamicObject user = dynamicObject.getDynamicObject("userid");
					if (user != null) {
						data.put("userid", user.getPkValue());
					}

					// chatsessionid and sessionid are written for every record without a check, so
					// they always end with the last record's values.
					data.put("chatsessionid", chatSessionId);
					data.put("sessionid", sessionId);
					trace.put("traceid", traceId);
					trace.put("createtime", dynamicObject.getDate("createtime"));

					DynamicObjectCollection stepsCollection = dynamicObject.getDynamicObjectCollection("entryentity");
					// Sorting the step collection in place by entry row id puts steps in row order
					// before they are copied out.
					stepsCollection.sort(new Comparator<DynamicObject>() {
						@Override
						public int compare(DynamicObject o1, DynamicObject o2) {
							return Long.compare(o1.getLong("id"), o2.getLong("id"));
						}
					});

					JSONArray steps = new JSONArray();
					trace.put("steps", steps);

					for (DynamicObject stepDynamicObject : stepsCollection) {
						JSONObject step = new JSONObject();
						BigDecimal time = stepDynamicObject.getBigDecimal("latency");
						step.put("latency", time);
						// stepid is the logged step identifier, distinct from the entry row id
						// used for sorting.
						long id = stepDynamicObject.getLong("stepid");
						int token = stepDynamicObject.getInt("totaltoken");
						step.put("totaltoken", token);

						String input = stepDynamicObject.getString("stepinput_tag");
						String output = stepDynamicObject.getString("stepoutput_tag");

						step.put("stepid", id);
						//原始input output
						step.put("stepinput", input);
						step.put("stepoutput", output);

						String stepType = stepDynamicObject.getString("steptype");
						step.put("steptype", stepType);
						DynamicObject gptProcess = stepDynamicObject.getDynamicObject("gptprocessid");

						if (gptProcess != null) {
							step.put("gptprocessid", gptProcess.getPkValue());
							step.put("gptprocessname", gptProcess.getString("name"));
							step.put("gptprocessnumber", gptProcess.getString("number"));
							// A separate gai_process load runs for each step that references a
							// process, to read its flow and resolve the node's display name; if
							// that load returns null, the node id and name are left out of the
							// step.
							DynamicObject process = BusinessDataServiceHelper.loadSingle(gptProcess.getPkValue(), "gai_process");
							if (process != null) {
								String flowJson = process.getString("flow");
								long nodeId = stepDynamicObject.getLong("gptprocessnodeid");
								String gptNodeName = parseProcessNodeName(nodeId, flowJson);
								step.put("gptprocessnodeid", nodeId);
								step.put("gptprocessnodename", gptNodeName);
							}
						} else {
							// Steps without a process get node id 0 and no process name fields.
							step.put("gptprocessnodeid", 0);
						}

						step.put("modelname", stepDynamicObject.getString("modelname"));
						step.put("metadata_tag", stepDynamicObject.getString("metadata_tag"));
						step.put("tags", stepDynamicObject.getString("tags"));
						step.put("createtime", stepDynamicObject.getDate("step_createtime"));
						step.put("thought_tag", stepDynamicObject.getString("thought_tag"));
						step.put("conversation_tag", stepDynamicObject.getString("conversation_tag"));

						steps.add(step);
					}

					traces.add(trace);
				}
			});
		}

		return data;
	}

	/**
	 * session查询
	 *
	 * @param filters   过滤条件
	 * @param order     排序(demo: "createtime asc")
	 */
	public static JSONObject querySessionDetail(QFilter[] filters, String order) {
		// Same column set as queryLogs, but the records go through the shared converter that sums
		// totals and picks one input and output per trace.
		String properties = buildProperties();

		// The cache helper returns a map keyed by primary key, so the array handed on follows that
		// map's iteration order.
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("gai_log", properties, filters, order);

		DynamicObject[] sessions = dynamicObjectMap.values().toArray(new DynamicObject[]{});

		JSONObject data = sessionDetailDynConvert(sessions);

		return data;
	}

	/**
	 * Builds a lighter session summary: only trace columns plus eight step columns are selected,
	 * so there is no process, model, tag or thought data, and users are resolved with one batched
	 * bos_user query after the loop instead of one load per trace.
	 */
	public static JSONObject querySessionDetailSample(long sessionId) {
		QFilter[] filters = {new QFilter("sessionid", "=", sessionId)};
		String order = String.format("%s asc", "createtime");
		String traceProperties = buildTraceProperties();
		String stepProperties = buildSessionStepProperties();
		String properties = StringUtils.join(new String[]{traceProperties, stepProperties}, ",");

		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("gai_log", properties, filters, order);
		DynamicObject[] tracesObjects = dynamicObjectMap.values().toArray(new DynamicObject[]{});

		JSONObject data = new JSONObject();

		if (tracesObjects != null && tracesObjects.length > 0) {
			data.put("tracenum", tracesObjects.length);
			// Single-element arrays hold the running totals because the anonymous Consumer can't
			// reassign captured locals but can change array contents.
			int[] totalToken = {0};
			BigDecimal[] totalTime = {new BigDecimal(0)};
			JSONArray traces = new JSONArray();
			data.put("traces", traces);

			// Maps each trace id string to its user's primary key; computeIfAbsent keeps the first
			// value if a trace id repeats.
			Map<String, Object> traceUserMap = new HashMap<>(0);

			Arrays.stream(tracesObjects).forEach(new Consumer<DynamicObject>() {
				@Override
				public void accept(DynamicObject dynamicObject) {
					// Ids are turned into strings here, while queryLogs stores them as longs.
					String sessionId = String.valueOf(dynamicObject.getLong("sessionid"));
					String chatSessionId = dynamicObject.getString("chatsessionid");
					String traceId = String.valueOf(dynamicObject.getLong("traceid"));
					String cloudId = dynamicObject.getString("cloudid");
					String appId = dynamicObject.getString("appid");

					if (!StringUtils.isEmpty(cloudId)) {
						data.put("cloudid", cloudId);
					}

					if (!StringUtils.isEmpty(appId)) {
						data.put("appid", appId);
					}

					//组织
					DynamicObject createOrg = dynamicObject.getDynamicObject("createorg");
					if (createOrg != null) {
						data.put("createorg_name", createOrg.getString("name"));
					}

					//用户
					DynamicObject user = dynamicObject.getDynamicObject("userid");
					if (user != null) {
						Object uid = user.getPkValue();
						traceUserMap.computeIfAbsent(traceId, k -> uid);
					}

					data.put("sessionid", sessionId);
					data.put("chatsessionid", chatSessionId);

					JSONObject trace = new JSONObject();
					traces.add(trace);

					trace.put("traceid", traceId);
					trace.put("createtime", dynamicObject.getDate("createtime"));
					// The session-level createtime is overwritten by each trace, so it ends as the
					// createtime of the last record processed.
					data.put("createtime", dynamicObject.getDate("createtime"));

					DynamicObjectCollection steps = dynamicObject.getDynamicObjectCollection("entryentity");
					steps.sort(new Comparator<DynamicObject>() {
						@Override
						public int compare(DynamicObject o1, DynamicObject o2) {
							return Long.compare(o1.getLong("id"), o2.getLong("id"));
						}
					});

					// The LinkedHashMaps keep step types in the order each type first appears; the
					// plain lists keep every step's input and output for the fallback further
					// down.
					Map<String, List<String>> inputsMap = new LinkedHashMap<>();
					Map<String, List<String>> outputsMap = new LinkedHashMap<>();
					LinkedList<String> stepInputs = new LinkedList<>();
					LinkedList<String> stepOutputs = new LinkedList<>();

					BigDecimal[] traceTotalTime = {new BigDecimal(0)};
					int[] traceTotalToken = {0};

					//stepType -> stepInput_tag
					for (DynamicObject step : steps) {
						BigDecimal time = step.getBigDecimal("latency");
						if (time != null) {
							// Each step's latency is added to both the session total and this
							// trace's total, and a null latency is skipped.
							totalTime[0] = totalTime[0].add(time);
							traceTotalTime[0] = traceTotalTime[0].add(time);
						}

						int token = step.getInt("totaltoken");
						totalToken[0] = totalToken[0] + token;
						traceTotalToken[0] = traceTotalToken[0] + token;

						String stepType = step.getString("steptype");
						stepInputs.add(step.getString("stepinput_tag"));
						stepOutputs.add(step.getString("stepoutput_tag"));

						// Only vector retriever, prompt and generation steps count when choosing
						// the trace input and output, though every step still counts toward
						// latency and tokens.
						if (StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_VECTOR_RETRIEVER.getType())
								|| StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_PROMPT.getType())
								|| StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_GENERATION.getType())) {

							if (!inputsMap.containsKey(stepType)) {
								List<String> inputs = new ArrayList<>();
								inputs.add(step.getString("stepinput_tag"));
								inputsMap.put(stepType, inputs);
							} else {
								List<String> inputs = inputsMap.get(stepType);
								inputs.add(step.getString("stepinput_tag"));
								inputsMap.put(stepType, inputs);
							}

							if (!outputsMap.containsKey(stepType)) {
								List<String> outputs = new ArrayList<>();
								outputs.add(step.getString("stepoutput_tag"));
								outputsMap.put(stepType, outputs);
							} else {
								List<String> outputs = outputsMap.get(stepType);
								outputs.add(step.getString("stepoutput_tag"));
								outputsMap.put(stepType, outputs);
							}
						}
					}

					String traceInput = "";
					String traceOutpt = "";

					// The trace input is the first input stored under the first type seen, which
					// is the input of the earliest qualifying step. Example: retriever (input A),
					// prompt (input C) and generation (input E) give the keys retriever, prompt,
					// generation, and the input is A.
					if (!inputsMap.isEmpty()) {
						List<String> types = new ArrayList<>(inputsMap.keySet());
						List<String> inputs = inputsMap.get(types.get(0));
						if (inputs != null && !inputs.isEmpty()) {
							traceInput = inputs.get(0);
						}
					}

					// The trace output is the last output of the type whose first appearance came
					// last, not always that of the last qualifying step. Example: prompt (output
					// D), generation (output F), prompt (output J) give the keys prompt,
					// generation, so the output is F, not J.
					if (!outputsMap.isEmpty()) {
						List<String> types = new ArrayList<>(outputsMap.keySet());
						List<String> outputs = outputsMap.get(types.get(types.size() - 1));
						if (outputs != null && !outputs.isEmpty()) {
							traceOutpt = outputs.get(outputs.size() - 1);
						}
					}

					// If no step qualifies, or the chosen value is null or empty, the first input
					// over all steps is used, and below, the last output over all steps; these can
					// themselves be null.
					if (StringUtils.isEmpty(traceInput) && !stepInputs.isEmpty()) {
						traceInput = stepInputs.get(0);
					}

					if (StringUtils.isEmpty(traceOutpt) && !stepOutputs.isEmpty()) {
						traceOutpt = stepOutputs.get(stepOutputs.size() - 1);
					}

					trace.put("traceinput", traceInput);
					trace.put("traceoutput", traceOutpt);
					trace.put("latency", traceTotalTime[0]);
					trace.put("totaltoken", traceTotalToken[0]);
				}
			});

			// Session totals cover every step of every loaded trace.
			data.put("totaltoken", totalToken[0]);
			data.put("latency", totalTime[0]);

			// Loads all users referenced by the traces in one bos_user query, keyed by id.
			Object[] users = traceUserMap.values().toArray(new Object[]{});
			QFilter filter = new QFilter("id", "in", Arrays.asList(users));
			Map<Object, DynamicObject> userMaps = BusinessDataServiceHelper.loadFromCache("bos_user",
					"id,name,picturefield", new QFilter[]{filter});

			// Users are re-keyed by String.valueOf of their primary key so they match traceUserMap
			// values turned into strings; a Long 42 becomes "42" on both sides.
			Map<String, DynamicObject> userMap = new HashMap<>(0);
			userMaps.forEach((k, v) -> {
				userMap.computeIfAbsent(String.valueOf(k), k1 -> v);
			});

			for (int i = 0; i < traces.size(); i++) {
				JSONObject trace = traces.getJSONObject(i);
				String traceId = trace.getString("traceid");
				Object userObj = traceUserMap.get(traceId);
				// A trace with no user gives String.valueOf(null), which is "null"; no key matches
				// it, so that trace gets no username or avatar.
				String userId = String.valueOf(userObj);
				DynamicObject bosUser = userMap.get(userId);

				if (bosUser != null) {
					// The session-level username is overwritten per trace, ending with the last
					// trace in array order whose user resolved.
					data.put("username", bosUser.getString("name"));
					trace.put("username", bosUser.getString("name"));
					RequestContext rc = RequestContext.get();
					String accountId = rc.getAccountId();
					// The avatar is the picture field followed by a kdcdc query parameter holding
					// the current request's account id.
					trace.put("avatar", String.format("%s?kdcdc=%s", bosUser.getString("picturefield"), accountId));
					trace.put("picture", bosUser.getString("picturefield"));
				}
			}
		}

		return data;
	}


	/**
	 * session数据转换
	 *
	 * @param tracesObjects trace数据
	 */
	public static JSONObject sessionDetailDynConvert(DynamicObject[] tracesObjects) {

		// A null or empty array gives an empty object; otherwise the result holds tracenum, the
		// traces array, session totals and header fields taken from the records.
		JSONObject data = new JSONObject();

		if (tracesObjects != null && tracesObjects.length > 0) {
			data.put("tracenum", tracesObjects.length);
			int[] totalToken = {0};
			BigDecimal[] totalTime = {new BigDecimal(0)};
			JSONArray traces = new JSONArray();
			data.put("traces", traces);

			Arrays.stream(tracesObjects).forEach(new Consumer<DynamicObject>() {
				@Override
				public void accept(DynamicObject dynamicObject) {
					String sessionId = String.valueOf(dynamicObject.getLong("sessionid"));
					String chatSessionId = dynamicObject.getString("chatsessionid");
					String traceId = String.valueOf(dynamicObject.getLong("traceid"));
					String cloudId = dynamicObject.getString("cloudid");
					String appId = dynamicObject.getString("appid");

					if (!StringUtils.isEmpty(cloudId)) {
						data.put("cloudid", cloudId);
					}
					if (!StringUtils.isEmpty(appId)) {
						data.put("appid", appId);
					}

					//组织
					DynamicObject createOrg = dynamicObject.getDynamicObject("createorg");
					if (createOrg != null) {
						data.put("createorg_name", createOrg.getString("name"));
					}

					//用户
					DynamicObject user = dynamicObject.getDynamicObject("userid");
					if (user != null) {
						Object uid = user.getPkValue();
						// Each trace's user is loaded on its own, and the session-level username,
						// avatar and picture end with the last trace whose user loads.
						DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(uid, "bos_user",
								"id,name,picturefield");
						if (bosUser != null) {
							data.put("username", bosUser.getString("name"));
							RequestContext rc = RequestContext.get();
							String accountId = rc.getAccountId();
							data.put("avatar", String.format("%s?kdcdc=%s", bosUser.getString("picturefield"), accountId));
							data.put("picture", bosUser.getString("picturefield"));
						}

					}

					data.put("sessionid", sessionId);
					data.put("chatsessionid", chatSessionId);

					JSONObject trace = new JSONObject();
					traces.add(trace);

					trace.put("traceid", traceId);
					trace.put("createtime", dynamicObject.getDate("createtime"));
					data.put("createtime", dynamicObject.getDate("createtime"));

					DynamicObjectCollection steps = dynamicObject.getDynamicObjectCollection("entryentity");
					steps.sort(new Comparator<DynamicObject>() {
						@Override
						public int compare(DynamicObject o1, DynamicObject o2) {
							return Long.compare(o1.getLong("id"), o2.getLong("id"));
						}
					});

					Map<String, List<String>> inputsMap = new LinkedHashMap<>();
					Map<String, List<String>> outputsMap = new LinkedHashMap<>();
					LinkedList<String> stepInputs = new LinkedList<>();
					LinkedList<String> stepOutputs = new LinkedList<>();

					// Holds the thought of the last generation step in row order, and stays ""
					// when the trace has no generation step.
					String traceThought = "";
					BigDecimal[] traceTotalTime = {new BigDecimal(0)};
					int[] traceTotalToken = {0};

					//stepType -> stepInput_tag
					for (DynamicObject step : steps) {
						BigDecimal time = step.getBigDecimal("latency");
						if (time != null) {
							totalTime[0] = totalTime[0].add(time);
							traceTotalTime[0] = traceTotalTime[0].add(time);
						}

						int token = step.getInt("totaltoken");
						totalToken[0] = totalToken[0] + token;
						traceTotalToken[0] = traceTotalToken[0] + token;

						String stepType = step.getString("steptype");
						stepInputs.add(step.getString("stepinput_tag"));
						stepOutputs.add(step.getString("stepoutput_tag"));

						if (StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_VECTOR_RETRIEVER.getType())
								|| StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_PROMPT.getType())
								|| StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_GENERATION.getType())) {

							if (!inputsMap.containsKey(stepType)) {
								List<String> inputs = new ArrayList<>();
								inputs.add(step.getString("stepinput_tag"));
								inputsMap.put(stepType, inputs);
							} else {
								List<String> inputs = inputsMap.get(stepType);
								inputs.add(step.getString("stepinput_tag"));
								inputsMap.put(stepType, inputs);
							}

							if (!outputsMap.containsKey(stepType)) {
								List<String> outputs = new ArrayList<>();
								outputs.add(step.getString("stepoutput_tag"));
								outputsMap.put(stepType, outputs);
							} else {
								List<String> outputs = outputsMap.get(stepType);
								outputs.add(step.getString("stepoutput_tag"));
								outputsMap.put(stepType, outputs);
							}
						}

						// 外显最后一个generation的thought
						if (StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_GENERATION.getType())) {
							// Each later generation step replaces the value, including with a null
							// thought_tag.
							traceThought = step.getString("thought_tag");
						}
					}

					String traceInput = "";
					String traceOutpt = "";

					if (!inputsMap.isEmpty()) {
						List<String> types = new ArrayList<>(inputsMap.keySet());
						List<String> inputs = inputsMap.get(types.get(0));
						if (inputs != null && !inputs.isEmpty()) {
							traceInput = inputs.get(0);
						}
					}

					if (!outputsMap.isEmpty()) {
						List<String> types = new ArrayList<>(outputsMap.keySet());
						List<String> outputs = outputsMap.get(types.get(types.size() - 1));
						if (outputs != null && !outputs.isEmpty()) {
							traceOutpt = outputs.get(outputs.size() - 1);
						}
					}

					if (StringUtils.isEmpty(traceInput) && !stepInputs.isEmpty()) {
						traceInput = stepInputs.get(0);
					}

					if (StringUtils.isEmpty(traceOutpt) && !stepOutputs.isEmpty()) {
						traceOutpt = stepOutputs.get(stepOutputs.size() - 1);
					}

					trace.put("traceinput", traceInput);
					trace.put("traceoutput", traceOutpt);
					trace.put("tracethoughtoutput", traceThought);
					trace.put("latency", traceTotalTime[0]);
					trace.put("totaltoken", traceTotalToken[0]);
				}
			});

			data.put("totaltoken", totalToken[0]);
			data.put("latency", totalTime[0]);
		}

		return data;
	}

	/**
	 * 查询trace明细
	 */
	public static JSONObject queryTraceDetail(long traceId) {

		// Resolves the trace's sessionid and returns the detail of the whole session that contains
		// it, not just this trace; an unknown traceId gives an empty object.
		QFilter[] filters = {new QFilter("traceid", "=", traceId)};
		DynamicObject trace = queryTraceDetail(filters);
		if (trace == null) {
			return new JSONObject();
		}

		long sessionId = trace.getLong("sessionid");

		return querySessionDetail(sessionId);
	}

	/**
	 * 查询一条
	 */
	public static DynamicObject queryTraceDetail(QFilter[] filters) {
		// Loads only trace-level columns through the cache, and returns null when nothing matches.
		String properties = buildTraceProperties();
		DynamicObject trace = BusinessDataServiceHelper.loadSingleFromCache("gai_log", properties, filters);
		return trace;
	}

	/**
	 * 查询step明细
	 */
	public static JSONObject queryStepDetail(long stepId) {
		// Filtering on the entry field selects records that contain a step row with this stepid.
		QFilter[] filters = {new QFilter(String.format("%s.%s", "entryentity", "stepid"), "=", stepId)};
		String properties = buildProperties();

		DynamicObject[] tracesObjects = BusinessDataServiceHelper.load("gai_log", properties, filters, String.format("%s.%s asc", "entryentity", "step_createtime"));

		JSONObject data = new JSONObject();

		// The result is flat: record fields and the matching step's fields share one object, and
		// an empty object comes back when no record matches.
		if (tracesObjects != null && tracesObjects.length > 0) {
			int[] totalToken = {0};
			BigDecimal[] totalTime = {new BigDecimal(0)};

			Arrays.stream(tracesObjects).forEach(new Consumer<DynamicObject>() {
				@Override
				public void accept(DynamicObject dynamicObject) {
					String sessionId = String.valueOf(dynamicObject.getLong("sessionid"));
					String traceId = String.valueOf(dynamicObject.getLong("traceid"));
					String cloudId = dynamicObject.getString("cloudid");
					String appId = dynamicObject.getString("appid");

					if (!StringUtils.isEmpty(cloudId)) {
						data.put("cloudid", cloudId);
					}
					if (!StringUtils.isEmpty(appId)) {
						data.put("appid", appId);
					}

					//组织
					DynamicObject createOrg = dynamicObject.getDynamicObject("createorg");
					if (createOrg != null) {
						data.put("createorg_name", createOrg.getString("name"));
					}

					//用户
					DynamicObject user = dynamicObject.getDynamicObject("userid");
					if (user != null) {
						Object uid = user.getPkValue();
						DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(uid, "bos_user",
								"id,name,picturefield");
						if (bosUser != null) {
							data.put("username", bosUser.getString("name"));
						}

					}

					data.put("sessionid", sessionId);
					data.put("traceid", traceId);
					data.put("createtime", dynamicObject.getDate("createtime"));

					DynamicObjectCollection steps = dynamicObject.getDynamicObjectCollection("entryentity");

					// Rows with other step ids are skipped; if several rows or records match,
					// latency and tokens are summed across them while the per-step keys keep the
					// last match's values.
					for (DynamicObject step : steps) {
						long id = step.getLong("stepid");
						if (id != stepId) continue;

						BigDecimal time = step.getBigDecimal("latency");
						if (time != null) {
							totalTime[0] = totalTime[0].add(time);
						}

						int token = step.getInt("totaltoken");
						totalToken[0] = totalToken[0] + token;

						String input = step.getString("stepinput_tag");
						String output = step.getString("stepoutput_tag");

						data.put("stepid", id);
						//原始input output
						data.put("stepinput", input);
						data.put("stepoutput", output);

						String stepType = step.getString("steptype");
						data.put("steptype", stepType);
						// steptype_name adds the display name that
						// Constant.StepType.getStepTypeName gives for the raw type.
						data.put("steptype_name", Constant.StepType.getStepTypeName(stepType));
						DynamicObject gptProcess = step.getDynamicObject("gptprocessid");
						if (gptProcess != null) {
							data.put("gptprocessid", gptProcess.getPkValue());
							data.put("gptprocessname", gptProcess.getString("name"));
							data.put("gptprocessnumber", gptProcess.getString("number"));
							DynamicObject process = BusinessDataServiceHelper.loadSingle(gptProcess.getPkValue(), "gai_process");
							if (process != null) {
								String flowJson = process.getString("flow");
								long nodeId = step.getLong("gptprocessnodeid");
								String gptNodeName = parseProcessNodeName(nodeId, flowJson);
								data.put("gptprocessnodeid", nodeId);
								data.put("gptprocessnodename", gptNodeName);
							}
						} else {
							data.put("gptprocessnodeid", 0);
						}

						data.put("modelname", step.getString("modelname"));
						data.put("metadata_tag", step.getString("metadata_tag"));
						data.put("tags", step.getString("tags"));
						data.put("step_createtime", step.getDate("step_createtime"));
						data.put("thought_tag", step.getString("thought_tag"));
						data.put("conversation_tag", step.getString("conversation_tag"));
					}
				}
			});

			data.put("totaltoken", totalToken[0]);
			data.put("latency", totalTime[0]);
		}

		return data;
	}

	/**
	 * Returns one trace with its ordered steps array and summed totals, or an empty object when no
	 * record has this traceId.
	 */
	public static JSONObject querySingleTraceDetail(long traceId) {
		QFilter[] filters = {new QFilter("traceid", "=", traceId)};
		String properties = buildProperties();

		// Uses the plain single load, not the cache.
		DynamicObject tracesObject = BusinessDataServiceHelper.loadSingle("gai_log", properties, filters);

		JSONObject trace = new JSONObject();

		if (tracesObject != null) {

			int[] totalToken = {0};
			BigDecimal[] totalTime = {new BigDecimal(0)};

			String sessionId = String.valueOf(tracesObject.getLong("sessionid"));
			String cloudId = tracesObject.getString("cloudid");
			String appId = tracesObject.getString("appid");

			if (!StringUtils.isEmpty(cloudId)) {
				trace.put("cloudid", cloudId);
			}
			if (!StringUtils.isEmpty(appId)) {
				trace.put("appid", appId);
			}

			//组织
			DynamicObject createOrg = tracesObject.getDynamicObject("createorg");
			if (createOrg != null) {
				trace.put("createorg_name", createOrg.getString("name"));
			}

			//用户
			DynamicObject user = tracesObject.getDynamicObject("userid");
			if (user != null) {
				Object uid = user.getPkValue();
				DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(uid, "bos_user",
						"id,name,picturefield");
				if (bosUser != null) {
					trace.put("username", bosUser.getString("name"));
					RequestContext rc = RequestContext.get();
					String accountId = rc.getAccountId();
					trace.put("avatar", String.format("%s?kdcdc=%s", bosUser.getString("picturefield"), accountId));
					trace.put("picture", bosUser.getString("picturefield"));
				}
			}

			trace.put("sessionid", sessionId);
			// traceid is stored as the long parameter, while sessionid is stored as a string.
			trace.put("traceid", traceId);
			trace.put("createtime", tracesObject.getDate("createtime"));

			DynamicObjectCollection steps = tracesObject.getDynamicObjectCollection("entryentity");
			steps.sort(new Comparator<DynamicObject>() {
				@Override
				public int compare(DynamicObject o1, DynamicObject o2) {
					return Long.compare(o1.getLong("id"), o2.getLong("id"));
				}
			});
			// Initial capacity is the number of step rows, since each row becomes one element.
			JSONArray stepsArray = new JSONArray(steps.size());

			for (DynamicObject step : steps) {
				BigDecimal time = step.getBigDecimal("latency");
				if (time != null) {
					totalTime[0] = totalTime[0].add(time);
				}

				int token = step.getInt("totaltoken");
				totalToken[0] += token;

				JSONObject stepData = new JSONObject();
				String stepType = step.getString("steptype");
				stepData.put("stepid", step.getLong("stepid"));
				// The raw latency is stored, so a step with no latency shows null here while the
				// total skips it.
				stepData.put("latency", time);
				stepData.put("totaltoken", token);
				stepData.put("step_createtime", step.getDate("step_createtime"));
				stepData.put("steptype", stepType);

				stepData.put("stepinput", step.getString("stepinput_tag"));
				stepData.put("stepoutput", step.getString("stepoutput_tag"));
				stepData.put("steptype_name", Constant.StepType.getStepTypeName(stepType));
				DynamicObject gptProcess = step.getDynamicObject("gptprocessid");
				if (gptProcess != null) {
					stepData.put("gptprocessid", gptProcess.getPkValue());
					stepData.put("gptprocessname", gptProcess.getString("name"));
					stepData.put("gptprocessnumber", gptProcess.getString("number"));
					// As in queryLogs, a gai_process load runs per step that references a process.
					DynamicObject process = BusinessDataServiceHelper.loadSingle(gptProcess.getPkValue(), "gai_process");
					if (process != null) {
						String flowJson = process.getString("flow");
						long nodeId = step.getLong("gptprocessnodeid");
						String gptNodeName = parseProcessNodeName(nodeId, flowJson);
						stepData.put("gptprocessnodeid", nodeId);
						stepData.put("gptprocessnodename", gptNodeName);

					}
				} else {
					stepData.put("gptprocessnodeid", 0);
				}
				stepData.put("modelname", step.getString("modelname"));
				stepData.put("metadata_tag", step.getString("metadata_tag"));
				stepData.put("tags", step.getString("tags"));

				stepData.put("thought_tag", step.getString("thought_tag"));
				stepData.put("conversation_tag", step.getString("conversation_tag"));

				stepsArray.add(stepData);
			}

			// 添加totalToken和latency到trace对象
			trace.put("totaltoken", totalToken[0]);
			trace.put("latency", totalTime[0]);

			// 添加steps数组到trace对象
			trace.put("steps", stepsArray);
		}

		return trace;
	}

	/**
	 * Decodes the process flow with JsonUtil.fromBase64String and searches its actions in order
	 * for the first whose id equals nodeId; returns "" when decoding gives null or no action
	 * matches.
	 */
	private static String parseProcessNodeName(long nodeId, String flowJson) {
		Flow flow = JsonUtil.fromBase64String(flowJson);
		if (flow == null) {
			return "";
		}

		List<Action> actions = flow.getActions();
		String nodeName = "";
		for (Action action : actions) {

			// The int id widens to long for the comparison, so node id 7 matches action id 7.
			int id = action.getId();

			if (nodeId == id) {
				nodeName = action.getName();
				break;
			}
		}

		return nodeName;
	}

	/**
	 * Returns raw records with identification fields and each step's row id, stepid, type, input,
	 * metadata and tags, sorted by createtime ascending, for callers that read the entries
	 * themselves.
	 */
	public static DynamicObject[] querySessionTraces(QFilter[] filters) {
		String traceProperties = StringUtils.join(new String[]{
				"id", "number",
				"traceid", "sessionid", "chatsessionid",
		}, ","
		);

		String stepProperties = StringUtils.join(new String[]{
				String.format("%s.%s", "entryentity", "id"),
				String.format("%s.%s", "entryentity", "stepid"),
				String.format("%s.%s", "entryentity", "steptype"),
				String.format("%s.%s", "entryentity", "stepinput_tag"),
				String.format("%s.%s", "entryentity", "metadata_tag"),
				String.format("%s.%s", "entryentity", "tags"),
		}, ","
		);

		String properties = StringUtils.join(new String[]{traceProperties, stepProperties}, ",");

		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("gai_log", properties, filters, String.format("%s asc", "createtime"));

		return dynamicObjectMap.values().toArray(new DynamicObject[]{});
	}


	/**
	 * Comma-joins the trace field list and the full step field list, giving
	 * "id,number,...,createtime,entryentity.id,entryentity.stepid,..."; step fields are addressed
	 * as entryentity.<field>.
	 */
	public static String buildProperties() {
		String traceProperties = buildTraceProperties();
		String stepProperties = buildStepProperties();

		String properties = StringUtils.join(new String[]{traceProperties, stepProperties}, ",");
		return properties;
	}

	/**
	 * Trace-level columns; createorg and userid are references that callers read as objects to get
	 * a primary key or name.
	 */
	public static String buildTraceProperties() {
		String traceProperties = StringUtils.join(new String[]{
				"id", "number",
				"traceid", "sessionid", "chatsessionid",
				"appid", "cloudid",
				"createorg", "userid",
				"createtime",
		}, ","
		);

		return traceProperties;
	}

	/**
	 * Every step column that queryLogs, querySingleTraceDetail and the converters read, including
	 * the process, model, tag, thought and conversation fields.
	 */
	public static String buildStepProperties() {
		String stepProperties = StringUtils.join(new String[]{
				String.format("%s.%s", "entryentity", "id"),
				String.format("%s.%s", "entryentity", "stepid"),
				String.format("%s.%s", "entryentity", "steptype"),
				String.format("%s.%s", "entryentity", "totaltoken"),
				String.format("%s.%s", "entryentity", "latency"),
				String.format("%s.%s", "entryentity", "stepinput_tag"),
				String.format("%s.%s", "entryentity", "stepoutput_tag"),
				String.format("%s.%s", "entryentity", "step_createtime"),
				String.format("%s.%s", "entryentity", "gptprocessid"),
				String.format("%s.%s", "entryentity", "gptprocessnodeid"),
				String.format("%s.%s", "entryentity", "tags"),
				String.format("%s.%s", "entryentity", "modelname"),
				String.format("%s.%s", "entryentity", "metadata_tag"),
				String.format("%s.%s", "entryentity", "thought_tag"),
				String.format("%s.%s", "entryentity", "conversation_tag"),
		}, ","
		);
		return stepProperties;
	}

	/**
	 * The subset of step columns needed for totals and for picking input and output in
	 * querySessionDetailSample.
	 */
	public static String buildSessionStepProperties() {
		String stepProperties = StringUtils.join(new String[]{
				String.format("%s.%s", "entryentity", "id"),
				String.format("%s.%s", "entryentity", "stepid"),
				String.format("%s.%s", "entryentity", "steptype"),
				String.format("%s.%s", "entryentity", "totaltoken"),
				String.format("%s.%s", "entryentity", "latency"),
				String.format("%s.%s", "entryentity", "stepinput_tag"),
				String.format("%s.%s", "entryentity", "stepoutput_tag"),
				String.format("%s.%s", "entryentity", "step_createtime"),
		}, ","
		);
		return stepProperties;
	}

	/**
	 * Returns the value stored under the literal key system.user_input when the tag text is a
	 * valid JSON object, and null for other text or when the key is absent. Example:
	 * {"system.user_input":"hi"} gives "hi".
	 */
	public static String getUserInput(String stepInputTag) {
		String userInput = null;
		if (StrUtils.isValidJSONObject(stepInputTag)) {
			JSONObject stepInputJo = JSONObject.parseObject(stepInputTag);
			if (stepInputJo != null && stepInputJo.containsKey("system.user_input")) {
				userInput = stepInputJo.getString("system.user_input");
			}
		}

		return userInput;
	}

	/**
	 * 获取向量检索步骤日志
	 *
	 * @param chatSessionIdList 会话id列表
	 */
	public static List<StepLog> getVectorRetrieverStepLogList(List<String> chatSessionIdList) {

		List<StepLog> stepLogList = new ArrayList<>(10);
		// A null or empty id list returns an empty list without querying.
		if (chatSessionIdList == null || chatSessionIdList.isEmpty()) {
			return stepLogList;
		}
		// Records must have a chat session id from the list and a step row of the vector retriever
		// type.
		QFilter qFilter = new QFilter("chatsessionid", "in", chatSessionIdList)
				.and("entryentity.steptype", "=", Constant.StepType.GPT_VECTOR_RETRIEVER.getType());
		DynamicObject[] logArr = BusinessDataServiceHelper.load("gai_log", "id,traceid,chatsessionid,entryentity.steptype,,entryentity.stepinput_tag", qFilter.toArray(), null, -1);
		if (logArr != null) {
			for (DynamicObject logDo : logArr) {
				// The entry collection is read with get and a cast, and records without step rows
				// are skipped.
				DynamicObjectCollection entryEntityDoc = (DynamicObjectCollection) logDo.get("entryentity");
				if (entryEntityDoc != null && !entryEntityDoc.isEmpty()) {
					for (DynamicObject entryEntityDo : entryEntityDoc) {
						String stepType = entryEntityDo.getString("steptype");
						// Rows are checked again by type, so only retriever steps become StepLog
						// entries, one per row, each carrying its record's chat session id and
						// trace id.
						if (StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_VECTOR_RETRIEVER.getType())) {
							StepLog stepLog = new StepLog();
							stepLog.setChatSessionId(logDo.getString("chatsessionid"));
							stepLog.setTraceId(logDo.getLong("traceid"));
							stepLog.setStepType(stepType);
							stepLog.setStepInput(entryEntityDo.getString("stepinput_tag"));
							stepLogList.add(stepLog);
						}
					}
				}
			}
		}

		return stepLogList;
	}
}
