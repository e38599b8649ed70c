/*
 * Reads sensitive-word configuration and decides whether content checks apply. getSensitiveWords
 * loads the enabled gai_sensitivewords records visible to an org from cache and turns each one
 * into a SensitiveWordStock. isNeedCheck is true when the current org has any enabled word stock,
 * or when third-party checking applies. Third-party checking needs an enabled
 * gai_thirdcheck_service record and the current user not being listed in an audited
 * gai_thirdcheck_user record.
 */
package kd.ai.gai.core.service.trusty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.SensitiveWordStock;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class SensitiveCheckService {

	public static List<SensitiveWordStock> getSensitiveWords(Long orgId) {
		QFilter qFilter = new QFilter("enable", "=", "1");
		QFilter qBaseDataFilter = BaseDataServiceHelper.getBaseDataFilter("gai_sensitivewords", orgId);
		qFilter = qFilter.and(qBaseDataFilter);
		String sSeletedProterties = String.format("%s,%s,%s,%s",
				"id",
				"words_tag",
				"inputanswer",
				"outputanswer");
		// Only id, words_tag, inputanswer and outputanswer are loaded, so fromDynamicObject sees
		// only these fields.
		Map<Object, DynamicObject> dObjsWords = BusinessDataServiceHelper.loadFromCache("gai_sensitivewords", 
				sSeletedProterties, new QFilter[] {qFilter});
		List<SensitiveWordStock> wordStockList = new ArrayList<>(dObjsWords.size());
		for (DynamicObject dObjWordStock : dObjsWords.values()) {
			SensitiveWordStock wordStock = SensitiveWordStock.fromDynamicObject(dObjWordStock);
			wordStockList.add(wordStock);
		}
		return wordStockList;
	}
	
	public static List<SensitiveWordStock> getSensitiveWords() {
		return getSensitiveWords(Long.valueOf(RequestContext.get().getOrgId()));
	}
	
	private static boolean hasSensitiveWords(long orgId) {
		QFilter qFilter = new QFilter("enable", "=", "1");
		QFilter qBaseDataFilter = BaseDataServiceHelper.getBaseDataFilter("gai_sensitivewords", orgId);
		qFilter.and(qBaseDataFilter);
		// exists only tests whether a matching record is present and loads no rows.
		return QueryServiceHelper.exists("gai_sensitivewords", new QFilter[] {qFilter});
	}
	
	public static boolean isNeedCheck() {
		return hasSensitiveWords(RequestContext.get().getOrgId()) || isNeedThirdCheck();
	}
	
	public static boolean isNeedThirdCheck() {
		// The service lookup runs first, and the user query runs only when an enabled service
		// record is found.
		return getThirdCheckSerive() != null && isCurUserEnableThirdCheck();
	}
	
	public static DynamicObject getThirdCheckSerive() {
		return BusinessDataServiceHelper.loadSingle("gai_thirdcheck_service", new QFilter[] {new QFilter("enable", "=", "1")});
	}
	
	/**
	 * Returns true unless some record with billstatus C lists the current user in its users
	 * entries, so being listed turns third-party checking off for that user.
	 */
	private static boolean isCurUserEnableThirdCheck() {
		long userId = RequestContext.get().getCurrUserId();
		return !QueryServiceHelper.exists("gai_thirdcheck_user",
				new QFilter[] {
						new QFilter("billstatus", "=", BillStatus.C),
						new QFilter("users.user", "=", userId)
				});
	}
}
