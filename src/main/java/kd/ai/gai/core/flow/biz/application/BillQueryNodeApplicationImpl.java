/*
 * Queries bills of a configured entity as a flow node. Filters come from typed input parameters,
 * and the selected fields come from the action's metadata JSON. buildQueryMessage turns each
 * non-null input into a QFilter using the comparison operator stored in the parameter's custom
 * properties. onApplicationInvoke loads the matching DynamicObjects and publishes count, status,
 * metaData and filter outputs. It then serializes the objects into maps with localized values
 * replaced by current-locale text and publishes them as "result". Static helpers handle typed
 * value parsing, date parsing and serialization.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.BillQueryAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.message.BillQueryMessage;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class BillQueryNodeApplicationImpl extends AbstractNodeApplication<BillQueryAction> {
	private static final Log log = LogFactory.getLog(BillQueryNodeApplicationImpl.class);
	/**
	 * parseFormatedDate tries these patterns in order and returns the first that parses.
	 */
	public static final String[] patterns = {
		"yyyy-MM-dd", "yyyyMMdd", "yyyy/MM/dd", "yyyy年MM月dd日", "yyyy-MM-dd HH:mm:ss",
		"yyyy/MM/dd HH:mm:ss", "yyyy年MM月dd日 HH:mm:ss", "yyyy年MM月dd日 HH时mm分ss秒",
	};

	public BillQueryNodeApplicationImpl(Context context, Flow gaiFlow, BillQueryAction action) {
		super(context, gaiFlow, action);
	}

	public BillQueryMessage buildQueryMessage(Context context, Flow flow,
											  BillQueryAction billQueryAction, Execution e) {
		BillQueryMessage message = new BillQueryMessage();
		message.setChatSessionId(context.getChatSessionId());
		message.setFlowId(flow.getId());
		message.setNodeId(billQueryAction.getId());

		Map<String, Object> inputParamMap = getInputParamMap(e);
		Map<String, String> params = new HashMap<>();
		// A null input value is kept as null, so the param is skipped when building filters.
		inputParamMap.entrySet().stream().forEach(paramEntry -> {
			params.put(paramEntry.getKey(),
					paramEntry.getValue() == null ? null : String.valueOf(paramEntry.getValue()));
		});

		// 拼装过滤条件
		ArrayList<QFilter> filters = new ArrayList<>();
		for (ParamDefinition param : billQueryAction.getInputParams()) {
			// The operator for a parameter is stored in its custom properties under the
			// parameter's own name.
			String operation = param.getCustomProperties().get(param.getName());
			// params为空不操作
			if (!Objects.nonNull(params.get(param.getName()))) {
				continue;
			}
			String value = String.valueOf(params.get(param.getName()));
			// A null typed value skips the parameter entirely. This happens for an unknown type,
			// an empty string or an unparseable date, and it applies even to "is null" operators.
			Object propValue = getPropValue(param.getType().getDesc(), value);
			if (Objects.nonNull(propValue)) {
				if (operation.equalsIgnoreCase("like")) {
					// like and not like use the raw string instead of the typed value.
					filters.add(QFilter.like(param.getName(), String.valueOf(params.get(param.getName()))));
				} else if (operation.equalsIgnoreCase("not like")) {
					filters.add(QFilter.notLike(param.getName(), String.valueOf(params.get(param.getName()))));
				} else if (operation.equalsIgnoreCase("is null")) {
					filters.add(QFilter.isNull(param.getName()));
				} else if (operation.equalsIgnoreCase("is not null")) {
					filters.add(QFilter.isNotNull(param.getName()));
				} else if (operation.equalsIgnoreCase("in") || operation.equalsIgnoreCase("not in")) {
					// 不支持 in、not in
				} else {
					// Other operators receive the typed value. For example, a decimal "1,200.50"
					// with "=" becomes an equality filter on BigDecimal 1200.50.
					filters.add(new QFilter(param.getName(), operation, propValue));
				}
			}
		}
		message.setqFilter(filters.toArray(new QFilter[filters.size()]));
		message.setInputParams(params);
		return message;
	}

	/**
	 * The column is trimmed for the lookup, but the map key keeps the untrimmed text. So "id,
	 * name" yields the keys "id" and " name", and each list is in the order of objs.
	 */
	public static Map<String, List<Object>> dynamicCollectionToMapByProperties(DynamicObject[] objs,// 转化的动态化对象
																			   String properties// 指定属性，支持多个，逗号分隔
	) {
		// map结构：key为属性，value为该属性的值，每个属性可以对应多个参数
		Map<String, List<Object>> dynamicMapList = new HashMap<>();
		String[] propertyArray = properties.split(",");
		for (String column : propertyArray) {
			if (!column.isEmpty()) {
				List<Object> list = new ArrayList<>(16);
				for (DynamicObject dynamicObject : objs) {
					String trimColum = column.trim();
					list.add(dynamicObject.get(trimColum));
				}
				dynamicMapList.put(column, list);
			}
		}
		return dynamicMapList;
	}

	/**
	 * Thousands separators are stripped before numeric parsing. Unparseable decimals fall back to
	 * 0.00 and unparseable integers and longs to 0, while an unknown type name returns null.
	 */
	public static Object getPropValue(String type, String v) {
		// 值为空返回null
		if (Objects.isNull(v) || v.length() == 0) {
			return null;
		}
		if (type.equalsIgnoreCase("decimal")) {
			v = v.replaceAll(",", "");
			try {
				// 值为空返回0.00
				return new BigDecimal(StringUtils.isEmpty(v) ? "0.00" : v);
			} catch (Exception e) {
				// 转换异常,返回默认值0
				log.error("BigDecimal类型转换异常,回填默认值0", e);
				return new BigDecimal("0.00");
			}
		} else if (type.equalsIgnoreCase("Integer")) {
			v = v.replaceAll(",", "");
			try {
				return Integer.valueOf(StringUtils.isEmpty(v) ? "0" : v);
			} catch (Exception e) {
				// 转换异常,返回默认值0
				log.error("int类型转换异常,回填默认值0", e);
				return Integer.valueOf("0");
			}
		} else if (type.equalsIgnoreCase("Long")) {
			v = v.replaceAll(",", "");
			try {
				return Long.valueOf(StringUtils.isEmpty(v) ? "0" : v);
			} catch (Exception e) {
				// 转换异常,返回默认值0
				log.error("Long类型转换异常,回填默认值0", e);
				return Long.valueOf("0");
			}
		} else if (type.equalsIgnoreCase("String")) {
			// 值不为空直接返回原值
			return v;
		} else if (type.equalsIgnoreCase("dateTime") || type.equalsIgnoreCase("date")) {
			// 日期值转换
			Date date = parseFormatedDate(v);
			return date;
		}
		return null;
	}

	public static Date parseFormatedDate(String inputDate) {
		// Non-lenient parsing rejects out-of-range fields. Parsing with a ParsePosition ignores
		// trailing text, so a value with a time part that starts with a "yyyy-MM-dd" date matches
		// the first, date-only pattern.
		SimpleDateFormat df = new SimpleDateFormat();
		for (String pattern : patterns) {
			df.applyPattern(pattern);
			df.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = df.parse(inputDate, pos);
			if (date != null) {
				return date;
			}
		}
		return null;
	}

	/**
	 * Joins each list into one string with ", ". A null list becomes the text "null", and a null
	 * map yields an empty map.
	 */
	public static Map<String, String> convert(Map<String, List<Object>> originalMap) {
		if (originalMap == null) return new HashMap<>();
		return originalMap.entrySet().stream()
				.collect(Collectors.toMap(
						Map.Entry::getKey,
						entry -> {
							List<Object> list = entry.getValue();
							if (list == null) {
								return "null";
							}
							return list.stream()
									.map(String::valueOf)
									.collect(Collectors.joining(", "));
						}
				));
	}

	@Override
	protected void onApplicationInvoke(Execution e) {
		log.info("BillQueryHandler process");
		BillQueryMessage message = buildQueryMessage(context, gaiFlow, action, e);


		// 添加参数元数据中的字段标识
		List<String> filters = new ArrayList<>();
		// id is always selected first and skipped when it appears in the metadata, so it is loaded
		// only once.
		filters.add("id");
		// Selected field ids are read from metaData.fieldInfoList[].plainFieldList[].fieldId.
		JSONObject root = JSONObject.parseObject(action.getMetaData());
		if (root != null) {
			JSONArray fieldInfoList = root.getJSONArray("fieldInfoList");
			for (int i = 0; i < fieldInfoList.size(); i++) {
				JSONObject fieldInfo = fieldInfoList.getJSONObject(i);
				JSONArray plainFieldList = fieldInfo.getJSONArray("plainFieldList");
				for (Iterator<Object> iterator = plainFieldList.iterator(); iterator.hasNext(); ) {
					JSONObject plainField = (JSONObject) iterator.next();
					String fieldId = plainField.getString("fieldId");
					if (!fieldId.equalsIgnoreCase("id")) {
						filters.add(fieldId);
					}
				}
			}
		}
		String s = String.join(",", filters);
		Map<String, Object> extProperties = new HashMap<>();
		// 查询数据
		try {
			DynamicObject[] objs = BusinessDataServiceHelper.load(action.getBillId(), s, message.getqFilter());
			// A null load result is treated as zero rows.
			int count = objs == null ? 0 : objs.length;
			if (count == 0) {
				action.setName(e.getDefine().getTitle());
			}
			extProperties.put("count", String.valueOf(count));
			extProperties.put("status", true);
			extProperties.put("metaData", action.getMetaData());
			extProperties.put("message", "null");
			StringBuilder sb = new StringBuilder();
			if (Objects.nonNull(message.getqFilter())) {
				for (QFilter qFilter : message.getqFilter()) {
					sb.append(qFilter.toString());
					sb.append(",");
				}
			}
			// 拼接字符串
			if (sb.length() > 1) {
				extProperties.put("filter", sb.substring(0,sb.length() - 1));
			} else {
				extProperties.put("filter", sb.toString());
			}

			// Outputs are published in two calls, first the summary fields and then the serialized
			// rows under "result".
			setOutputParams(e, extProperties);

			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(action.getBillId());

			// Rows are serialized with the entity's main type and are not limited to database
			// properties.
			List<Map> list = serializeToMap(objs == null ? new DynamicObject[0] : objs, mainEntityType);
			// 多语言值转为当前语言文本
			List<Map> lists = new ArrayList<>(16);
			for (int i = 0; i < list.size(); i++) {
				// The cast assumes the serializer produced HashMap instances.
				forMap((HashMap<String, Object>) list.get(i));
				lists.add((HashMap<String, Object>) list.get(i));
			}
			Map<String, Object> result = new HashMap<>();
			result.put("result", lists);
			// 添加动态实体
			setOutputParams(e, result);
		} catch (Exception ex) {
			// status false and a failure message are published before the error is rethrown with
			// the action name.
			extProperties.put("status", false);
			extProperties.put("message", "查询失败,生成查询条件失败");
			setOutputParams(e, extProperties);
			log.error("query message failed:{}" + ex.getMessage(), ex);
			throw new KDBizException(Errors.codeExecuteError(action.getName(),
					ex.getMessage()));
		}
		// Reached only when the query succeeded, because every failure above throws.
		getLog(e).logInput("message", message);
		// 使用节点标题作为名称
		action.setName(e.getDefine().getTitle());
	}

	/**
	 * Replaces each OrmLocaleValue in place with its current-locale text and recurses into nested
	 * maps.
	 */
	public void forMap(HashMap<String, Object> map) {
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (entry.getValue() instanceof OrmLocaleValue) {
				map.put(entry.getKey(), ((OrmLocaleValue) entry.getValue()).getLocaleValue());
			} else if (entry.getValue() instanceof Map) {
				forMap((HashMap<String, Object>) entry.getValue());
			}
		}
	}

	/**
	 * Each object is serialized to its own JSON string, and the result is a JSON array of those
	 * strings.
	 */
	public static String serialize(Object[] result, DynamicObjectType dt) {
		DynamicObjectSerializationBinder b = new DynamicObjectSerializationBinder(dt);
		// 不限于数据库字段属性
		b.setOnlyDbProperty(false);
		DcJsonSerializer jsr = new DcJsonSerializer(b);
		jsr.setIsLocaleValueFull(false);
		String[] r = new String[result.length];
		for (int i = 0; i < r.length; i++) {
			r[i] = jsr.serializeToString(result[i], null);
		}
		return JSON.toJSONString(r);
	}

	public static List<Map> serializeToMap(Object[] result, DynamicObjectType dt) {
		DynamicObjectSerializationBinder b = new DynamicObjectSerializationBinder(dt);
		// 不限于数据库字段属性
		b.setOnlyDbProperty(false);
		DcJsonSerializer jsr = new DcJsonSerializer(b);
		jsr.setIsLocaleValueFull(false);
		List<Map> r = new ArrayList<>(result.length);
		for (int i = 0; i < result.length; i++) {
			// Produces a map per object in input order, and serialization uses short locale
			// values.
			Map<String, Object> map = jsr.serializeToMap(result[i], null);
			r.add(map);
		}
		return r;
	}

}
