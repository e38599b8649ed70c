/*
 * Collects the PII entity types that an organization has enabled for desensitization. Enabled
 * gai_piisetting records visible to the org are loaded from cache. Each record's comma-separated
 * piitypes string is split and turned into EntityType constants, which are merged into one list
 * without duplicates. The no-argument form uses the current request's org.
 */
package kd.ai.gai.core.service.trusty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.trust.model.EntityType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class PiiService {

	private static final String KEY_PIITYPES = "piitypes";
	
	public static List<EntityType> getOrgDesensitizationPiiTypes(Long orgId) {
		QFilter qFilter = new QFilter("enable", "=", "1");
		QFilter qBaseDataFilter = BaseDataServiceHelper.getBaseDataFilter("gai_piisetting", orgId);
		qFilter = qFilter.and(qBaseDataFilter);
		String sSeletedProterties = String.format("%s,%s", "id", KEY_PIITYPES);
		Map<Object, DynamicObject> arrPiiSettings = BusinessDataServiceHelper.loadFromCache("gai_piisetting", sSeletedProterties, new QFilter[] {qFilter});
		List<EntityType> typeList = new ArrayList<>(arrPiiSettings.size());
		for (DynamicObject piiSetting : arrPiiSettings.values()) {
			String sDesensiTypes = piiSetting.getString(KEY_PIITYPES);
			String[] arrDesensiTypes = sDesensiTypes.split(",");
			for (String densiType : arrDesensiTypes) {
				// Skips empty pieces, such as those made by ",," or a leading comma.
				if(StringUtils.isEmpty(densiType)) {
					continue;
				}
				// Enum valueOf throws IllegalArgumentException for any name that is not an
				// EntityType constant.
				EntityType entityType = EntityType.valueOf(densiType);
				if(!typeList.contains(entityType)) {
					typeList.add(entityType);
				}
			}
			// Stops reading further records once every EntityType constant has been collected,
			// since nothing more could be added.
			if(typeList.size() == EntityType.values().length) {
				break;
			}
		}
		return typeList;
	}
	
	public static List<EntityType> getDesensitizationPiiTypes() {
		return getOrgDesensitizationPiiTypes(RequestContext.get().getOrgId());
	}
	
}
