// Stand-in of the host platform API (kd.bos): business apps and their menus, read from the host entities
// bos_devportal_bizapp, bos_devportal_bizcloud and bos_devportal_appmenu (nothing cached: the store is current).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppMetadataCache {
    static final String APP = "bos_devportal_bizapp";
    static final String MENU = "bos_devportal_appmenu";
    static final String APP_FIELDS = "id,number,name,description,bizcloud,homeid,homenum";
    static final String MENU_FIELDS = "id,bizapp,name,form,formname,paramtype,description,seq";

    /** The app with that number (or, failing that, that id); null when it is not stored. */
    public static AppInfo getAppInfo(String appNumberOrId) {
        DynamicObject row = app(appNumberOrId);
        return row == null ? null : toAppInfo(row);
    }

    /** The app with that number; null when it is not stored. */
    public static AppInfo getAppInfoByNumber(String appNumber) {
        DynamicObject row = appNumber == null ? null
                : BusinessDataServiceHelper.loadSingle(APP, APP_FIELDS, new QFilter[]{new QFilter("number", "=", appNumber)});
        return row == null ? null : toAppInfo(row);
    }

    /** The menus of the app (by id or number), in order; empty when none is stored. */
    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        List<AppMenuInfo> list = new ArrayList<>();
        DynamicObject app = app(appId);
        if (app == null) {
            return list;
        }
        for (DynamicObject row : BusinessDataServiceHelper.load(MENU, MENU_FIELDS,
                new QFilter[]{new QFilter("bizapp", "=", app.getString("id"))}, "seq,id")) {
            list.add(toMenuInfo(row));
        }
        return list;
    }

    /** The menu of the app (by number or id) with that id; null when it is not stored. */
    public static AppMenuInfo getAppMenuInfoByAppNumAndMenuId(String appNumber, String menuId) {
        DynamicObject app = app(appNumber);
        if (app == null || menuId == null) {
            return null;
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(MENU, MENU_FIELDS, new QFilter[]{
                new QFilter("bizapp", "=", app.getString("id")), new QFilter("id", "=", menuId)});
        return row == null ? null : toMenuInfo(row);
    }

    /** The menus of every stored app, by app number (apps without menus have an empty list). */
    public static Map<String, List<AppMenuInfo>> getAllAppMenus() {
        Map<String, List<AppMenuInfo>> map = new LinkedHashMap<>();
        Map<String, String> numberById = new LinkedHashMap<>();
        for (DynamicObject app : BusinessDataServiceHelper.load(APP, "id,number", null, "number")) {
            numberById.put(app.getString("id"), app.getString("number"));
            map.put(app.getString("number"), new ArrayList<>());
        }
        for (DynamicObject row : BusinessDataServiceHelper.load(MENU, MENU_FIELDS, null, "seq,id")) {
            String number = numberById.get(row.getString("bizapp"));
            if (number != null) {
                map.get(number).add(toMenuInfo(row));
            }
        }
        return map;
    }

    private static DynamicObject app(String numberOrId) {
        if (numberOrId == null || numberOrId.isEmpty()) {
            return null;
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(APP, APP_FIELDS, new QFilter[]{new QFilter("number", "=", numberOrId)});
        if (row == null) {
            row = BusinessDataServiceHelper.loadSingle(APP, APP_FIELDS, new QFilter[]{new QFilter("id", "=", numberOrId)});
        }
        return row;
    }

    private static AppInfo toAppInfo(DynamicObject row) {
        AppInfo info = new AppInfo();
        info.setId(row.getString("id"));
        info.setNumber(row.getString("number"));
        info.setName(locale(row, "name"));
        info.setDescription(locale(row, "description"));
        DynamicObject cloud = row.getDynamicObject("bizcloud");
        if (cloud != null) {
            info.setCloudId(cloud.getString("id"));
            info.setCloudNum(cloud.getString("number"));
        }
        info.setHomeId(row.getString("homeid"));
        info.setHomeNum(row.getString("homenum"));
        return info;
    }

    private static AppMenuInfo toMenuInfo(DynamicObject row) {
        AppMenuInfo info = new AppMenuInfo();
        info.setId(row.getString("id"));
        info.setAppId(row.getString("bizapp"));
        info.setName(locale(row, "name"));
        info.setFormId(row.getString("form"));
        info.setFormName(locale(row, "formname"));
        info.setParamType(row.getString("paramtype"));
        info.setDescription(locale(row, "description"));
        return info;
    }

    /** The field as a LocaleString; null when it has no text. */
    static LocaleString locale(DynamicObject row, String field) {
        Object v = row.get(field);
        String s = v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v == null ? null : String.valueOf(v);
        if (s == null || s.isEmpty()) {
            return null;
        }
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(s);
    }
}
