// Stand-in of the host platform API (kd.bos): generated numbers: entity number in capitals (without "_") + a
// six-digit running number kept in a database sequence per entity, e.g. GAIREPOINFO000001.
package kd.bos.servicehelper.coderule;

import java.util.Locale;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, Object orgId) {
        return new CodeRuleInfo(entityNumber, entityNumber.replace("_", "").toUpperCase(Locale.ROOT));
    }

    public static String getNumber(String entityNumber, DynamicObject dataEntity, Object orgId) {
        return getNumber(getCodeRule(entityNumber, dataEntity, orgId), dataEntity);
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        String seq = "seq_coderule_" + codeRule.getBizObjectId().replaceAll("[^A-Za-z0-9_]", "_").toLowerCase(Locale.ROOT);
        DBRoute route = DBRoute.of("aidb");
        DB.execute(route, "CREATE SEQUENCE IF NOT EXISTS " + seq + " START WITH 1");
        long next = DB.query(route, "SELECT NEXT VALUE FOR " + seq, new Object[0], rs -> rs.next() ? rs.getLong(1) : 1L);
        return codeRule.getPrefix() + String.format("%06d", next);
    }
}
