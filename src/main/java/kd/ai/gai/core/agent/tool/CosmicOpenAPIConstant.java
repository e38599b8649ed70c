/*
 * Holds the string keys used to read OpenAPI metadata entities and their entry rows, plus the JSON
 * keys and HTTP header names used for requests and responses. Two nested enums pair symbolic
 * constants with the values stored in that data: DataType with a type label and OpenApiServiceType
 * with an integer service code. The shared static arraySet is filled once, when the class loads,
 * with array and list type labels that callers can match against by exact string.
 */
package kd.ai.gai.core.agent.tool;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class CosmicOpenAPIConstant {
    /**
     * Stored values of a required flag: the Chinese word for yes or "1" means required, and "0"
     * means not required.
     */
    public static final String OPEN_API_PARAM_MUST_YES_CN = "是";
    public static final String OPEN_API_PARAM_MUST_YES = "1";
    public static final String OPEN_API_PARAM_MUST_NO = "0";

    public static final String OPEN_API_PARAM_NAME_PAGE_SIZE = "pageSize";

    public static final String OPEN_API_PARAM_NAME_PAGE_NO = "pageNo";
    public static final String API_SERVICE_TYPE = "apiservicetype";
    public static final String IS_OUT_PARAM_WITHOUT_STATUS="isoutparawithoutstatus";
    public static final String CLASS_NAME = "classname";

    public static final String METHOD_NAME = "methodname";

    public static final String APP_ID = "appid";

    public static final String NUMBER = "number";

    public static final String OPEN_API_API_LIST = "openapi_apilist";

    // 请求地址
    public static final String URL_FORMAT = "urlformat";

    // 描述信息
    public static final String DESCRIPTION = "discription";

    // 接口名称
    public static final String NAME = "name";

    // 请求方式
     public static final String HTTP_METHOD = "httpmethod";

    //API服务名
    public static final String OPERATION = "operation";

    // eitity name

    public static final String HEADER_ENTRY_ENTITY = "headerentryentity";

    /**
     * Keys of the three entry collections (headers, body parameters, response parameters), each
     * read with its own per-row field keys declared below.
     */
    public static final String  BODY_ENTRY_ENTITY = "bodyentryentity";

    public static final String  RESP_ENTRY_ENTITY = "respentryentity";

    public static final String DESC = "desc";

    public static final String EXAMPLE = "example";

    public static final String HEADER_NAME = "headername";

    public static final String HEADER_DESCRIPTION = "headerdes";

    public static final String HEADER_VALUE = "headervalue";

    public static final String PARAM_NAME = "paramname";

    public static final String OBJ_PROP_NAME = "objpropname";

    public static final String PARAM_TYPE = "paramtype";

    public static final String RESP_PARAM_NAME = "respparamname";

    public static final String RESP_OBJ_PROP_NAME = "respobjpropname";

    public static final String RESP_PARAM_TYPE = "respparamtype";

    // 参数是否必填
    public static final String MUST = "must";

    // 返回参数是否必必填
    public static final String RESPPARAMMUST = "respparammust";

    // 形参描述
    public static final String BODYPARAMDES = "bodyparamdes";

    // 响应的参数描述
    public static final String RESPDES =  "respdes";

    // 层级对象
    public static final String BODY_LEVEL = "body_level";

    // 响应层级对象
    public static final String RESP_LEVEL = "resp_level";

    // 响应参数示例
    public static final String RESPEXAMPLE = "respexample";

    /*
     * 数组类型
     */
    public static Set<String> arraySet = new HashSet<>();

    /**
     * Same text as the DataType.ENTRIES label, so a type label can be compared against either one.
     */
    public static final String ENTRIES = "Entries";

    //响应结果
    public static final String DATA = "data";

    //响应结果
    public static final String RESULT = "result";

    //响应结果失败数量
    public static final String FAIL_COUNT = "failCount";

    //响应结果成功数量
    public static final String SUCCESS_COUNT = "successCount";

    //错误码
    public static final String ERROR_CODE = "errorCode";

    //错误信息
    public static final String MESSAGE = "message";

    //处理状态
    public static final String STATUS = "status";

    //参数是否为数组
    public static final String IS_REQ_MUL_VALUE = "is_req_mul_value";

    //响应参数是否为数组
    public static final String IS_RESP_MUL_VALUE = "is_resp_mul_value";

    //总数
    public static final String TOTAL_COUNT = "totalCount";

    //过滤参数
    public static final String FILTER = "filter";

    //行数据
    public static final String ROWS = "rows";

    //父id
    public static final String PID = "pid";

    //最后一页
    public static final String LAST_PAGE = "lastPage";

    /**
     * Literal HTTP header names, compared as written, so their spelling and case must stay as they
     * are.
     */
    public static final String CONTENT_TYPE = "Content-Type";

    public static final String ACCESS_TOKEN = "accesstoken";

    public static final String IDEMPOTENCY_KEY = "Idempotency-Key";

    public static final String ID = "id";

    public static final String TYPE = "type";

    //已检索到的实体索引
    public static final String KEYS = "keys";

    //单据状态
    public static final String BILLSTATUS = "billStatus";

    // 错误返回
    public static final String ERRORS = "errors";

    /**
     * Each constant carries the exact type label that getType returns. Only ARRAY_INTEGER,
     * ARRAY_LONG, ARRAY_STRING and ARRAY_DATE have labels that are also in arraySet, so "Array",
     * "Array<Map>" and "Array<Object>" do not match there.
     */
    public enum DataType {
        STRING("String"),
        LONG("Long"),
        INTEGER("Integer"),
        DATE("Date"),
        DATE_TIME("DateTime"),
        BOOLEAN("Boolean"),
        DECIMAL("Decimal"),
        FLOAT("Float"),
        ARRAY_INTEGER("Array<Integer>"),
        ARRAY_LONG("Array<Long>"),
        ARRAY_STRING("Array<String>"),
        ARRAY_DATE("Array<Date>"),

        FLEX("Flex"),
        ENTRIES("Entries"),
        STRUCT("Struct"),
        NUMBER("Number"),
        ARRAY("Array"),
        ARRAY_MAP("Array<Map>"),
        ARRAY_OBJECT("Array<Object>"),
        OBJECT("Object");


        /**
         * Set once by the constructor and never changed afterwards.
         */
        private String type;

        DataType(String type) {
            this.type = type;
        }


        public String getType() {
            return this.type;
        }
    }



    /**
     * Integer codes run from 0 to 4 in declaration order, and fromOpenApiServiceType maps each
     * code back to its constant.
     */
    public enum OpenApiServiceType {
        // 动态对象自定义API服务
        OPERATION(0),

        // 云原生-AI配置化API
        AI(1),


        // 轻集成API
        CUSTOM(2),

        // 动态脚本中心脚本类型API服务
        SCRIPT(3),

        // 动态脚本中心Servlet类型API服务
        SERVLET(4);

        private int type;

        public int getType () {
            return type;
        }

        /**
         * Enum constants are shared singletons, so this changes the code for every user of the
         * constant and also changes what fromOpenApiServiceType matches.
         */
        public void setType (int type) {
            this.type = type;
        }

        OpenApiServiceType(int type) {
            this.type = type;
        }

        /**
         * Scans values() in order and returns the first constant whose code matches: 3 gives
         * SCRIPT, while 7 throws IllegalArgumentException with the message "Invalid type: 7".
         */
        public static OpenApiServiceType fromOpenApiServiceType(int type) {
            for(OpenApiServiceType value: values()) {
                if (value.getType() == type) return value;
            }
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        /**
         * Builds a new set on each call from all five constants, removes AI and SERVLET, and
         * returns OPERATION, CUSTOM and SCRIPT. The caller owns the returned set and can change it
         * without affecting later calls.
         */
        public static EnumSet<OpenApiServiceType> getVer5SupportType() {
            EnumSet<OpenApiServiceType> enumSet = EnumSet.allOf(OpenApiServiceType.class);
            enumSet.remove(OpenApiServiceType.AI);
            enumSet.remove(OpenApiServiceType.SERVLET);
            return enumSet;
        }

    }


    static {
        // Runs once at class load and adds 13 labels: the four Array labels that match DataType
        // labels, then nine List labels. Lookups are exact, case-sensitive string matches, so
        // "List<Object>" is not a member.
        arraySet.add("Array<String>");
        arraySet.add("Array<Long>");
        arraySet.add("Array<Integer>");
        arraySet.add("Array<Date>");

        // 集合类型
        arraySet.add("List<String>");
        arraySet.add("List<Integer>");
        arraySet.add("List<Long>");
        arraySet.add("List<Boolean>");
        arraySet.add("List<Short>");
        arraySet.add("List<Byte>");
        arraySet.add("List<Float>");
        arraySet.add("List<Double>");
        arraySet.add("List<Character>");
    }


}
