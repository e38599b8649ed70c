package kd.ai.gai.core.constant;

/**
 * 单据开放类参数配置
 */
public class Constant_BillOpen {

	/**
	 * 过滤面板容器
	 */
	public static final String AP_FILTER_CONTAINER = "filtercontainerap";
	/**
	 * ap传参
	 */
	public static final String CUSTOM_PARAM_SEARCH_VALUE_MAP = "searchValueMap";
	/**
	 * appid
	 */
	public static final String CUSTOM_PARAM_APP_ID = "appid";
	/**
	 * 标识单据开放引用的基础数据字段
	 */
	public static final String KEY_BASE_DATA_FIELD = "basedatafield";
	/**
	 * formId
	 */
	public static final String KEY_FORM_ID = "formId";
	/**
	 * appFid
	 */
	public static final String KEY_APP_FID = "appFid";
	/**
	 * appNumber
	 */
	public static final String KEY_APP_NUMBER = "appNumber";
	/**
	 * app名字
	 */
	public static final String KEY_APP_NAME = "appName";
	/**
	 * 云
	 */
	public static final String KEY_CLOUD_NAME = "cloudName";

	/**
	 * ID
	 */
	public static final String KEY_ENTITY_ID = "id";
	/**
	 * 名称
	 */
	public static final String KEY_ENTITY_NAME = "name";
}
