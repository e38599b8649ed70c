/*
 * Runs a query on one entity from string parameters and returns the rows as a flat table in JSON,
 * with status fields. invokeAction builds an OQL and passes its filter through the overridable
 * appendFilter hook. It then reads the rows with readRowData, and on zero rows uses countData to
 * tell missing data from filtered-out rows. getSelectList supplies columns when none are given,
 * and the CacheUtil local cache is cleared before and after each query.
 */
package kd.ai.gai.core.engine.sys.action.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.oql.OQL;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 查询实体数据(orm查询参数)<br>
 * 返回的集合数据是二维表结构，不是单据/实体的父子结构
 */
public class ORMExecutor implements IGPTAction {

	private static final Log log = LogFactory.getLog(ORMExecutor.class);

	/**
	 * The result always holds data, status and message; count and dataStatus are added once the
	 * query runs, and sort only when orderBy is given.
	 */
	@SuppressWarnings({"unchecked", "deprecation"})
	@Override
	public Map<String, String> invokeAction(String actionName, Map<String, String> params) {
		String returnType = params.get("return_type");
		String key = params.get("key");
		String entityNumber = params.get("entity");
		String filter = params.get("filter");
		String groupBy = params.get("groupBy");
		String orderBy = params.get("orderBy");
		String having = params.get("having");
		String fields = params.get("fields");
		String sessionId = params.get("sessionId");
		// A refused filter throws before the try below, so its finally does not clear what the
		// permission lookup cached on this thread; it is cleared here before the next query.
		CacheUtil.clearLocalCache();
		CacheUtil.setSessionId(sessionId);

		// A missing or unparsable top keeps 100; zero or less becomes -1, which skips every row
		// limit below, so top=0 returns all rows.
		int top = 100;
		try{
			top = Integer.parseInt(params.getOrDefault("top","100"));
		}catch (Exception ignored){}
		if(top<=0){top = -1;}

		OQL oql = new OQL();
		boolean needSubQuery = false;
		oql.setFrom(entityNumber);
		// Without explicit fields, each displayable property is selected, with base data
		// properties reduced to their id, number and name subfields.
		if (StringUtils.isEmpty(fields)) {
			Set<String> props = new LinkedHashSet<>();
			MainEntityType met = MetadataServiceHelper.getDataEntityType(entityNumber);
			getSelectList(entityNumber, met.getProperties(), props);
			fields = String.join(",", props);
		} else if (StringUtils.isNotEmpty(orderBy)) {
			for (String item : fields.split(",")) {
				item = item.toLowerCase();
				String[] parts = item.trim().split("\\s+as\\s+");
				if (parts.length < 2) {
					continue;
				}

				if (orderBy.toLowerCase().contains(parts[1].trim())) {
					needSubQuery = true;
					break;
				}
			}
		}
		oql.select(fields);

		// Kept so the zero-row check can see whether appendFilter changed the filter.
		String oldFilter = filter;
		filter = appendFilter(entityNumber, filter);
		if (StringUtils.isNotEmpty(filter)) {
			oql.where(filter);
		}
		if (StringUtils.isNotEmpty(groupBy)) {
			oql.groupBy(groupBy);
		}
		if (StringUtils.isNotEmpty(having)) {
			oql.having(having);
		}
		if (StringUtils.isNotEmpty(orderBy)) {
			oql.orderBy(orderBy);
		}
		if (top>0) {
			oql.top(top);
		}
		// Undoes the orderBy and top set just above, since the DataSet applies them instead.
		if (needSubQuery) {
			oql.orderBy(null);
			oql.top(-1);
		}

		Map<String, String> result = new HashMap<>();
		result.put("data", "");
		result.put("status", "true");
		result.put("message", "");
		if (StringUtils.isNotEmpty(orderBy)) {
			// Any occurrence of desc anywhere in orderBy reports desc.
			result.put("sort", orderBy.toLowerCase().contains("desc") ? "desc" : "asc");
		}

		try {
			Map<String, List<Object>> data = new HashMap<>(2);
			// With needSubQuery, rows are ordered by the comma-split orderBy, then cut to top;
			// otherwise all three names refer to one DataSet.
			try (DataSet dataSet = ORM.create().queryDataSet("AI.ORMExecutor", oql.getOql(), null);
					DataSet orderedDs = needSubQuery ? dataSet.orderBy(orderBy.split(",")) : dataSet;
					DataSet topDs = needSubQuery && top > 0 ? orderedDs.top(top) : orderedDs
			) {
				int dataCount = readRowData(topDs, data);
				result.put("count", String.valueOf(dataCount));
				String dataStatus = "ok";
				if (dataCount == 0) {
					// 0 判断是无数据 还是 无权限
					if (!Objects.equals(oldFilter, filter)) {
						int count = countData(entityNumber, oldFilter);
						dataStatus = count == 0 ? "noData" : "noPerm";
					} else {
						dataStatus = "noData";
					}
				}
				result.put("dataStatus", dataStatus);

			}


			String jsonData = "";
			// A serialization failure is swallowed, leaving data empty while status stays true;
			// withEntity wraps the table under the entity number, withKey under the key parameter.
			try {
				if ("withEntity".equals(returnType)) {
					Map<String, Object> wrap = new HashMap<>();
					wrap.put(entityNumber, data);
					jsonData = JSONUtils.toString(wrap);
				} else if ("withKey".equals(returnType)) {
					Map<String, Object> wrap = new HashMap<>();
					wrap.put(key, data);
					jsonData = JSONUtils.toString(wrap);
				} else {
					jsonData = JSONUtils.toString(data);
				}
			} catch (Exception ignored) {
			}

			result.put("data", jsonData);
		} catch (Exception e) {
			// A failure inside this block is logged and reported as status false with the
			// exception message.
			log.info(e.getMessage(), e);
			result.put("message", e.getMessage());
			result.put("status", "false");
		} finally {
			CacheUtil.clearLocalCache();
		}
		return result;
	}

	/**
	 * An empty filter counts every row of the entity; otherwise the text is parsed by QFilter.of.
	 */
	protected int countData(String entity, String filter) {
		QFilter[] filters = StringUtils.isEmpty(filter) ? new QFilter[] {} : new QFilter[] { QFilter.of(filter) };
		return ORM.create().count("AI.OQLExecutor.count", entity, filters);
	}

	/**
	 * The base version adds no condition; whatever this returns becomes the where clause.
	 */
	protected String appendFilter(String entityNumber, String filters) {
		return filters;
	}

	/**
	 * Puts fieldNames (column names in order) and values (one list per row, same column order)
	 * into data and returns the row count.
	 */
	private int readRowData(DataSet dataSet, Map<String, List<Object>> data) {
		RowMeta rowMeta = dataSet.getRowMeta();
		int columnCount = rowMeta.getFieldCount();
		List<Object> fieldNames = new ArrayList<>(columnCount);
		for (int i = 0; i < columnCount; i++) {
			fieldNames.add(rowMeta.getFieldName(i));
		}
		data.put("fieldNames", fieldNames);
		List<Object> values = new ArrayList<>(10);
		data.put("values", values);
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			List<Object> rowData = new ArrayList<>(columnCount);
			for (int i = 0; i < columnCount; i++) {
				rowData.add(row.get(i));
			}
			values.add(rowData);
		}
		return values.size();
	}


	/**
	 * Adds one LinkedHashMap per row keyed by field name; the returned size includes any entries
	 * data already held.
	 */
	private int readRowData(DataSet dataSet, List<Map<String, Object>> data) {
		RowMeta rowMeta = dataSet.getRowMeta();
		int columnCount = rowMeta.getFieldCount();

		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			Map<String, Object> rowData = new LinkedHashMap<>(columnCount);
			data.add(rowData);
			for (int i = 0; i < columnCount; i++) {
				rowData.put(rowMeta.getFieldName(i), row.get(i));
			}
		}
		return data.size();
	}

	/**
	 * Collects select paths into props in metadata order, dropping duplicates. Entry properties
	 * recurse into their item type, and other shown properties are prefixed with their parent
	 * path.
	 */
	public void getSelectList(String entityName, DataEntityPropertyCollection properties, Set<String> props) {
		for (IDataEntityProperty dp : properties) {
			String parentEntityId = getParentEntityId(dp.getParent());
			if (dp instanceof EntryProp) {
				EntryProp entry = (EntryProp) dp;
				DynamicObjectType dot = entry.getDynamicCollectionItemPropertyType();
				DataEntityPropertyCollection entryProperties = dot.getProperties();
				getSelectList(entry.getName(), entryProperties, props);
				continue;
			} else if (!canShow(dp)) {
				continue;
			}
			String mainKey = dp.getName();
			if (StringUtils.isNotEmpty(parentEntityId)) {
				mainKey = String.format("%s.%s", parentEntityId, mainKey);
			}
			if (dp instanceof BasedataProp) {
				BasedataProp bd = (BasedataProp) dp;
				DynamicObjectType ref = bd.getDynamicComplexPropertyType();
				DataEntityPropertyCollection subPS = ref.getProperties();
				for (IDataEntityProperty subDP : subPS) {
					if (!canShow(subDP)) {
						continue;
					}
					String subKey = subDP.getName();
					if ("id".equalsIgnoreCase(subKey) || "number".equalsIgnoreCase(subKey) || "name".equalsIgnoreCase(subKey)) {
						props.add(String.format("%s.%s", mainKey, subKey));
					}
				}
			} else {
				props.add(mainKey);
			}
		}
	}

	/**
	 * Builds the dotted type chain from the root down, then drops the root. Example: entry
	 * entryentity under bill gives bill.entryentity, returned as entryentity; a main-entity
	 * property gives bill, which has no dot, so empty.
	 */
	private String getParentEntityId(IDataEntityType dataEntityType) {
		String parentId = "";
		for (; dataEntityType != null; dataEntityType = dataEntityType.getParent()) {
			String pid = dataEntityType.getName();
			if (StringUtils.isEmpty(parentId)) {
				parentId = pid;
			} else {
				parentId = String.format("%s.%s", pid, parentId);
			}
		}
		if (!parentId.contains(".")) {
			parentId = "";
		} else {
			parentId = parentId.substring(parentId.indexOf('.') + 1);
		}
		return parentId;
	}

	/**
	 * DynamicLocaleProperty properties and those with an empty alias are left out.
	 */
	private boolean canShow(IDataEntityProperty dp) {
		return !(dp instanceof DynamicLocaleProperty) && StringUtils.isNotEmpty(dp.getAlias());
	}
}
