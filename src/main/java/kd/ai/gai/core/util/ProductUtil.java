/*
 * Tells which product is deployed by asking the license service for its mode type. It also
 * describes the two products as an enum, each with a numeric code, a short name and a display
 * label, and each can be looked up by code or by name.
 */
package kd.ai.gai.core.util;

import kd.bos.license.api.ILicenseService;
import kd.bos.service.ServiceFactory;

/**
 * 产品工具类
 */
public class ProductUtil {
    /**
     * 组织管理模式常量，取这两个值时为星空旗舰版
     */
    public static final int ORG_MANAGE_MODE_MIDDLE = 2;
    /**
     * getProductType maps both mode 2 and mode 4 to GALAXY_PRODUCT.
     */
    public static final int ORG_MANAGE_MODE_GALAXY = 4;

    public enum ProductType {
        CONSTELLATION_PRODUCT (3,"constellation", "星瀚"), /* 星瀚 */
        /**
         * The codes 3 and 93 are matched only by getProductTypeByCode; getProductType does not use
         * them.
         */
        GALAXY_PRODUCT (93,"galaxy", "星空旗舰版"); /* 星空旗舰版 */
        private final int code;
        private final String name;
        private final String desc;

        ProductType(int code,String name, String desc) {
            this.code = code;
            this.name = name;
            this.desc = desc;
        }

        public int getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public String getDesc() {
            return desc;
        }

        /**
         * Scans the constants in order; an unknown code returns null and does not throw.
         */
        public static ProductType getProductTypeByCode(int code) {
            for (ProductType productType : ProductType.values()) {
                if (productType.getCode() == code) {
                    return productType;
                }
            }
            return null;
        }
        public static ProductType getProductTypeByName(String name) {
            for (ProductType productType : ProductType.values()) {
                // The match is exact and case-sensitive; a null name finds nothing and returns
                // null.
                if (productType.getName().equals(name)) {
                    return productType;
                }
            }
            return null;
        }
    }

    /**
     * 获取当前部署产品
     * @return ProductType
     */
    public static ProductType getProductType() {
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        int modelType = licenseService.getModeType();
        ProductType type;
        // Any mode other than 2 or 4, including an unexpected one, falls back to
        // CONSTELLATION_PRODUCT, so this never returns null.
        if(modelType == ProductUtil.ORG_MANAGE_MODE_MIDDLE || modelType == ProductUtil.ORG_MANAGE_MODE_GALAXY){
            type = ProductUtil.ProductType.GALAXY_PRODUCT;
        }else{
            type = ProductUtil.ProductType.CONSTELLATION_PRODUCT;
        }
        return type;
    }

    /**
     * Each call queries the license service again; nothing is cached.
     */
    public static boolean isGalaxyProduct(){
        return getProductType() == ProductType.GALAXY_PRODUCT;
    }

}
