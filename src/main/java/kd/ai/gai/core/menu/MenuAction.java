/*
 * Filters candidate menus by the current user's permissions and by how closely they match the
 * user's text, then turns the chosen menus into bizAction links for the assistant page.
 * invokeAction picks a handler by action name. get_menus reads a JSON list of pipe-separated chunk
 * strings and returns filter_menu_json; the two link actions read a JSON list of menu objects with
 * appId, appName, menuId and menuName keys. Both link builders write into the shared menu_search
 * app cache, keyed by the cleaned menu id put in the link. App, menu and cloud data come from the
 * metadata caches, and permission checks go through PermissionServiceHelper.
 */
package kd.ai.gai.core.menu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.engine.EngineCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.CloudInfo;
import kd.bos.entity.CloudMetadataCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class MenuAction implements IGPTAction {
    private static final String GET_MENUS = "get_menus";
    private static final String CREATE_MENU_LINK = "create_menu_link";
    private static final String OPEN_MENU = "open_menu";
    private static final String CREATE_AUTOOPEN_MENU_LINK="create_autoopen_menu_link";
    private static final String LISTSHOWPARAMETER = "ListShowParameter";
    private static final String FORMSHOWPARAMETER = "FormShowParameter";
    private static final String BILLSHOWPARAMETER = "BillShowParameter";
    private static final String REPORTSHOWPARAMETER = "ReportShowParameter";
    private static final Log logger = LogFactory.getLog(MenuAction.class);
    /**
     * Captures the value of a "billFormId" JSON field from raw text. For example,
     * {"billFormId":"abc"} yields abc, and "billFormId":"" yields an empty capture.
     */
    private static final Pattern BillFormId_Pattern = Pattern.compile("\"billFormId\":\"([^\"]*)\"");

    /**
     * Leading words that replaceOperator strips from the user input before matching, tried in this
     * array order.
     */
    private static final String[] ArrayOperator={"打开","新增","查看","添加"};
    /**
     * 执行功能
     *
     * @param action 功能名称
     * @param param  入参
     * @return 出参
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> param) {

        // An unknown action falls through to the null return, so callers get no map at all rather
        // than an empty one.
        switch (action) {
            case GET_MENUS:
                return getMenus(param);
            case CREATE_MENU_LINK:
                return createMenuLink(param);
            case OPEN_MENU:
                return openMenu(param);
            case CREATE_AUTOOPEN_MENU_LINK:
                return createAutoOpenMenuLink(param);
            default:
        }
        return null;
    }
    private Map<String, String> openMenu(Map<String,String> param){
        Map<String,String> mapReturn=new HashMap<>();
        String menuJson = param.get("menu_json");
        String input=param.get("input");
        return mapReturn;
    }
    /**
     * Keeps at most menu_count entries from menu_json, drops those the user may not open, and
     * splits the rest into exact name matches and all others.
     */
    private Map<String, String> getMenus(Map<String, String> param) {
        Map<String,String> mapReturn=new HashMap<>();
        String menuJson = param.get("menu_json");
        String input = param.get("input");
        // menu_count is required; a missing or non-numeric value makes parseInt throw before any
        // menu is read.
        int menuCount = Integer.parseInt(param.get("menu_count"));
        List<MenuDTO> listMenusByAppNameAndMenuName=new ArrayList<>();
        List<MenuDTO> listMenusByOther=new ArrayList<>();
        if(StringUtils.isNotBlank(menuJson)) {
            ArrayList<LinkedHashMap> arrayList = SerializationUtils.fromJsonString(menuJson, ArrayList.class);
            int menuIndex=1;
            for(LinkedHashMap chunkMap:arrayList) {
                // menuIndex is advanced only at the end of an iteration, so an entry skipped by a
                // failed permission check does not use up a slot. With menuCount 3 and the second
                // entry denied, four entries are examined.
                if(menuIndex>menuCount)
                    break;
                String chunk = chunkMap.get("chunk").toString();
                if(StringUtils.isNotBlank(chunk)) {
                    // Splits on a literal pipe, so "app1|Sales|m01|Orders|desc" gives five parts.
                    // Exactly five parts are needed for a description; with six or more it stays
                    // empty.
                    String[] chunks = chunk.split("\\|");
                    if (chunks.length >= 4) {
                        String appId = chunks[0];
                        String appName = chunks[1];
                        String menuId = chunks[2];
                        String menuName = chunks[3];
                        String description = "";
                        if (chunks.length == 5) {
                            description = chunks[4];
                        }

                        // A menu whose id equals the app's home number is treated as that app's
                        // home page.
                        String appHomeNumber = AppMetadataCache.getAppInfo(appId).getHomeNum();
                        StringBuilder sbError=new StringBuilder();
                        // For the home menu the form id is the menu id and paramType is empty, so
                        // CheckPerm returns after the business-app check alone.
                        if(menuId.equals(appHomeNumber)){
                            String formId=menuId;
                            boolean hasPerm=CheckPerm(appId,menuId,formId,"",sbError);
                            if(!hasPerm)
                                continue;
                        }
                        // This check also runs for a home menu that has an AppMenuInfo. A menu
                        // with no AppMenuInfo is kept without any permission check.
                        if(StringUtils.isNotBlank(appId)&&StringUtils.isNotBlank(menuId)) {
                            AppMenuInfo appMenuInfo = AppMetadataCache.getAppMenuInfoByAppNumAndMenuId(appId, menuId);
                            if (appMenuInfo != null) {
                                boolean hasPerm=CheckPerm(appId,menuId,appMenuInfo.getFormId(),appMenuInfo.getParamType(),sbError);
                                if(!hasPerm)
                                    continue;
                            }
                        }

                        // The DTO is built before lowercasing, so it keeps the original case of
                        // every field.
                        MenuDTO menuDTO = new MenuDTO(appId, appName, menuId, menuName, description);
                        input=input.toLowerCase();
                        appId=appId.toLowerCase();
                        appName=appName.toLowerCase();
                        menuName=menuName.toLowerCase();

                        input=replaceOperator(input);
                        // Example: after stripping, the input "sales orders" with app name "sales"
                        // and menu name "orders" contains "sales orders" and is an exact match. A
                        // home menu also matches when the input equals the app name, or when the
                        // input plus the fixed suffix equals it.
                        if(input.equals(menuName)||input.contains(String.format("%s %s",appName,menuName))||
                                input.contains(String.format("%s %s",appId,menuName))||
                                input.contains(String.format("%s%s",appId,menuName))||
                                input.contains(String.format("%s%s",appName,menuName))||
                                (menuId.equals(appHomeNumber)&&((input+"首页").equals(appName)||input.equals(appName)))){
                            listMenusByAppNameAndMenuName.add(menuDTO);
                        }
                        else{
                            listMenusByOther.add(menuDTO);
                        }

                    }
                }
                menuIndex++;
            }

        }
        // Exact matches win outright: if any exist, the other candidates are dropped from the
        // result.
        if(listMenusByAppNameAndMenuName.size()>0){
            mapReturn.put("filter_menu_json", SerializationUtils.toJsonString(listMenusByAppNameAndMenuName));
        }
        else
        {
            mapReturn.put("filter_menu_json",SerializationUtils.toJsonString(listMenusByOther));
        }

        return mapReturn;
    }

    /**
     * Produces numbered keys link1, link2, and so on, one per menu that can be resolved, then pads
     * up to menu_count with hidden links.
     */
    private Map<String, String> createMenuLink(Map<String, String> param) {
        Map<String, String> mapReturn = new HashMap<>();
        String menuJson = param.get("menu_json");
        int menuCount = Integer.parseInt(param.get("menu_count"));
        if (StringUtils.isNotBlank(menuJson)) {
            ArrayList<LinkedHashMap> arrayList = SerializationUtils.fromJsonString(menuJson, ArrayList.class);
            int linkIndex = 1;
            for (LinkedHashMap mapMenu : arrayList) {
                // Each element must carry all four keys; calling toString on a missing key throws.
                String menuId = mapMenu.get("menuId").toString();
                String appId = mapMenu.get("appId").toString();
                String appName = mapMenu.get("appName").toString();
                String menuName = mapMenu.get("menuName").toString();

                String appHomeNumber = AppMetadataCache.getAppInfo(appId).getHomeNum();
                String cloudName = getCloudName(appId);
                String title = menuName;
                // The remark reads cloud-app, for example "Finance-Sales". title and remark are
                // inserted into the link exactly as given.
                String remark = String.format("%s-%s", cloudName, appName);
                if (menuId.equals(appHomeNumber)) {
                    // Home links carry the fixed menuId "home" rather than the real home number.
                    String link = String.format("bizAction://currentPage?gaiShow=0&selectedProcessNumber=processNumber&gaiAction=showBillForm&gaiParams= {\"appId\":\"%s\",\"billFormId\":\" \",\"billPkId\":\" \",\"menuId\":\"home\"}&title=%s&remark=%s&iconType=web&method=bizAction", appId, title, remark);
                    mapReturn.put("link" + linkIndex++, link);
                    continue;
                }else {
                    if(StringUtils.isNotBlank(appId)&&StringUtils.isNotBlank(menuId)) {
                        AppMenuInfo appMenuInfo = AppMetadataCache.getAppMenuInfoByAppNumAndMenuId(appId, menuId);
                        if (appMenuInfo != null) {
                            // remember the original menu id for the cleaned one used in the link
                            IAppCache appCache = EngineCache.getAppCache("menu_search");
                            // Example: "a.b#c" becomes "abc". The cache entry is written only when
                            // cleaning changed the id.
                            String replaceMenuId=replaceSpecialChar(menuId);
                            if(!replaceMenuId.equals(menuId))
                                appCache.put(replaceMenuId,menuId);

                            String link = String.format("bizAction://currentPage?gaiShow=0&selectedProcessNumber=processNumber&gaiAction=showBillForm&gaiParams= {\"appId\":\"%s\",\"billFormId\":\" \",\"billPkId\":\" \",\"menuId\":\"%s\"}&title=%s&remark=%s&iconType=web&method=bizAction", appId, replaceMenuId, title, remark);
                            mapReturn.put("link" + linkIndex++, link);
                        }
                    }
                }
            }

            // fill the remaining link slots with hidden links
            for (int i = 1; i <= menuCount; i++) {
                if (!mapReturn.containsKey("link" + i)) {
                    String hideLink = "bizAction://currentPage?gaiShow=0&selectedProcessNumber=processNumber&gaiAction=showBillForm&gaiParams= {\"appId\":\"\",\"billFormId\":\" \",\"billPkId\":\" \",\"menuId\":\"\"}&title=&iconType=web&method=bizAction&hide=true";
                    mapReturn.put("link" + i, hideLink);
                }
            }
        }
        return mapReturn;
    }

    /**
     * Returns a single "link" key with open=true. Each resolvable menu overwrites the previous
     * one, so the last one in the list wins.
     */
    private Map<String, String> createAutoOpenMenuLink(Map<String, String> param) {
        Map<String, String> mapReturn = new HashMap<>();
        String menuJson = param.get("menu_json");
        if (StringUtils.isNotBlank(menuJson)) {
            ArrayList<LinkedHashMap> arrayList = SerializationUtils.fromJsonString(menuJson, ArrayList.class);
            for (LinkedHashMap mapMenu : arrayList) {
                String menuId = mapMenu.get("menuId").toString();
                String appId = mapMenu.get("appId").toString();
                String appName = mapMenu.get("appName").toString();
                String menuName = mapMenu.get("menuName").toString();

                String appHomeNumber = AppMetadataCache.getAppInfo(appId).getHomeNum();
                String cloudName = getCloudName(appId);
                String title = menuName;
                String remark = String.format("%s-%s", cloudName, appName);
                if (menuId.equals(appHomeNumber)) {
                    String link = String.format("bizAction://currentPage?gaiShow=0&selectedProcessNumber=processNumber&gaiAction=showBillForm&gaiParams= {\"appId\":\"%s\",\"billFormId\":\" \",\"billPkId\":\" \",\"menuId\":\"home\"}&open=true&title=%s&remark=%s&iconType=web&method=bizAction", appId, title, remark);
                    mapReturn.put("link", link);
                    continue;
                }else {
                    if(StringUtils.isNotBlank(appId)&&StringUtils.isNotBlank(menuId)) {
                        AppMenuInfo appMenuInfo = AppMetadataCache.getAppMenuInfoByAppNumAndMenuId(appId, menuId);
                        if (appMenuInfo != null){
                            // remember the original menu id for the cleaned one used in the link
                            IAppCache appCache = EngineCache.getAppCache("menu_search");
                            String replaceMenuId=replaceSpecialChar(menuId);
                            if(!replaceMenuId.equals(menuId))
                                appCache.put(replaceMenuId,menuId);

                            String link = String.format("bizAction://currentPage?gaiShow=0&selectedProcessNumber=processNumber&gaiAction=showBillForm&gaiParams= {\"appId\":\"%s\",\"billFormId\":\" \",\"billPkId\":\" \",\"menuId\":\"%s\"}&open=true&title=%s&remark=%s&iconType=web&method=bizAction", appId, replaceMenuId, title, remark);
                            mapReturn.put("link", link);
                        }
                    }
                }
            }
        }
        return mapReturn;
    }

    /**
     * Strips the characters # ? = & and the full stop, which act as separators in the query string
     * of the generated link.
     */
    private String replaceSpecialChar(String text){
        String specialStr = "[#?=&.]";
        return text.replaceAll(specialStr, "");
    }
    /**
     * Uses the same prefix test as replaceOperator but only reports whether a match exists,
     * leaving the input unchanged.
     */
    private boolean containsOperator(String input) {
        for (String operator : ArrayOperator) {
            if (input.startsWith(operator)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Each operator is tested against the text left after earlier strips. Two different operators
     * can therefore both be removed when they follow array order, but the same one is removed only
     * once.
     */
    private String replaceOperator(String input) {
        for (String operator : ArrayOperator) {
            if (input.startsWith(operator)) {
                input=input.substring(operator.length()).trim();
            }
        }
        return input;
    }
    /**
     * Scans every cloud for the app's cloud number and returns that cloud's name in the current
     * locale, or an empty string when no cloud matches.
     */
    private String getCloudName(String appId) {
        String cloudId = AppMetadataCache.getAppInfo(appId).getCloudNum();
        AtomicReference<String> cloudName = new AtomicReference<>("");
        Map<String, CloudInfo> allCloudInfo = CloudMetadataCache.getAllCloudInfo();
        allCloudInfo.forEach((id, cloudInfo) -> {
            if (cloudId.equals(id)) {
                cloudName.set(cloudInfo.getName().getLocaleValue());
            }
        });
        return cloudName.get();
    }
    /**
     * Returns true only when the user has the business app and, for typed menus, passes the menu
     * and form checks. Every failure path returns false.
     */
    private boolean CheckPerm(String appId,String menuId,String formId,String paramType,StringBuilder error){
        boolean hasPerm=false;
        try {

            Long userId = Long.valueOf(RequestContext.get().getUserId());

            Boolean bizAppPerm = PermissionServiceHelper.checkUserBizApp(userId, appId);
            // Any result other than Boolean.TRUE, null included, denies access.
            if (bizAppPerm != Boolean.TRUE)
                return hasPerm;
            else if(StringUtils.isBlank(paramType)){
                hasPerm=true;
                return hasPerm;
            }
            boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);

            // A menu in the user's no-permission list is denied even for admins.
            List<String> listAllNoPermMenuIds = PermissionServiceHelper.getAllNoPermMenuIdsByAppId(userId, AppMetadataCache.getAppInfo(appId).getId());
            if(!listAllNoPermMenuIds.contains(menuId)) {
                boolean hasAddPerm = PermissionServiceHelper.hasNewPermission(userId, appId, formId);
                boolean hasViewPerm = PermissionServiceHelper.hasViewPermission(userId, appId, formId);
                // List, report and bill menus need view permission, while form menus need new
                // permission. Admins pass both checks, and any other param type is denied.
                if (paramType.equals(LISTSHOWPARAMETER) || paramType.equals(REPORTSHOWPARAMETER) || paramType.equals(BILLSHOWPARAMETER)) {
                    if (isAdmin || hasViewPerm) {
                        hasPerm = true;
                    }
                } else if (paramType.equals(FORMSHOWPARAMETER)) {
                    if (isAdmin || hasAddPerm) {
                        hasPerm = true;
                    }
                }
            }
        }catch (Exception exception){
            logger.error(exception.getMessage());
            error.append("【表单源数据错误】");
        }

        return hasPerm;
    }
    /**
     * Returns the first billFormId value found in params, or an empty string for null, empty or
     * non-matching input.
     */
    public static String getBillFormId(String params){
        if(StringUtils.isEmpty(params)) {
            return "";
        }
        Matcher matcher= BillFormId_Pattern.matcher(params);
        if(matcher.find()){
            String billFormId=matcher.group(1);
            return billFormId;
        }
        return "";
    }
}
