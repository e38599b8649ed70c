/*
 * Decides whether a user holds licenses in BLG product groups, using LicenseServiceHelper.
 * userUseBLG first applies a product-info shortcut. It then tests each listed group id, or the GAI
 * group when none is given, with checkUserUseGroupLic. That check needs a positive total license
 * count for the group and the user to be in it. getUserBLG collects every BLG group the user
 * passes.
 */
package kd.ai.gai.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.enuz.BLG;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;

public class GaiLicenseUtils {

    private static final Log logger = LogFactory.getLog(GaiLicenseUtils.class);

    /**
     * 当前用户是否可以使用某个BLG组
     * 
     * @param userId
     * @param blgids
     * @return rst
     */
    public static boolean userUseBLG(long userId, String blgids) {
        boolean use = false;

        Map<String, String> info = LicenseServiceHelper.getProductInfo();

        //1.特殊环境，直接返回可用
        String softwareCode = info.get("softwareCode") == null ? "" : info.get("softwareCode");
        String version = LicenseServiceHelper.getProductVersion();
        logger.info("许可版本：{}", version);
        // This product version with either of these software codes grants use without any group
        // check.
        if("5.0".equals(version)&&("22CBDC6A72E84A23".equals(softwareCode)||"EA18D8E1CD665E25".equals(softwareCode))){
            return true;
        }

        //2.配置了BLG组ID，逐个检查
        if (StringUtils.isNotEmpty(blgids)){
            // Ids are split without trimming, so "1, 2" fails on " 2". Any non-numeric id raises a
            // KDBizException unless an earlier id already returned true. Ids not found in BLG are
            // skipped.
            String[] ids = blgids.split(",");
            for (String id : ids) {
                try {
                    long groupId = Long.parseLong(id);
                    //3.检查当前组ID是否存在
                    if(BLG.exists(groupId)){
                        //4.检查当前用户是否在这个BLG组中
                        use = checkUserUseGroupLic(userId, groupId);
                        if(use){
                            return use;
                        }
                    }

                } catch (NumberFormatException e) {
                    throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.LIC_BIND_DATA_ERR));
                }
            }
        } else {
            //5.如果ids为空，则检查GAI组
            use = checkUserUseGroupLic(userId, BLG.GAI.getGroupId());
        }
        return use;
    }

    /**
     * 某个用户是否拥有某个产品组的使用权限
     *
     * 此处为当前产品的 BLG组ID
     * 
     * @param userId
     * @param groupId
     * @return
     */
    public static boolean checkUserUseGroupLic(Long userId, long groupId) {
        int totalNumber = LicenseServiceHelper.getTotalNumber(groupId);
        // A group with no total licenses is rejected without asking whether the user is in it.
        if (totalNumber > 0) {
            LicenseCheckResult licenseCheckResult =
                LicenseServiceHelper.checkUserInGroup(userId, groupId);
            if (licenseCheckResult.getHasLicense()) {
                return true;
            }
        }
        return false;
    }

    public static List<String> getUserBLG(Long userId) {
        // Ids are added as strings in BLG enum order; 6 is only the initial capacity.
        List<String> userBlg = new ArrayList<>(6);

        for (BLG b : BLG.values()) {
            long groupId = b.getGroupId();
            if(checkUserUseGroupLic(userId, groupId)){
                userBlg.add(groupId + "");
            }
        }

        return userBlg;
    }

}
