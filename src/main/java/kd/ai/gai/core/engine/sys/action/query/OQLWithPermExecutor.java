/*
 * Adds permission conditions to the query filter by overriding the appendFilter hook of
 * OQLExecutor.
 */
package kd.ai.gai.core.engine.sys.action.query;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询实体数据(oql查询参数 + 权限)<br>
 * 返回的集合数据是二维表结构，不是单据/实体的父子结构
 */
public class OQLWithPermExecutor extends OQLExecutor {


	protected String appendFilter(String entityNumber, String filters) {
		String orgFilterStrExpr = PermUtil.getPermissionFilters(entityNumber);

		// Without a permission expression the caller filter stays as is; an empty caller filter
		// yields the permission expression alone.
		if (StringUtils.isEmpty(orgFilterStrExpr)) {
			return filters;
		} else if (StringUtils.isNotEmpty(filters)) {
			return PermUtil.andPermission(filters, orgFilterStrExpr);
		}
		return orgFilterStrExpr;
	}

}
