package kd.ai.gai.core.flow.connector.sys.params;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.Assert;

/**
 * bos内核的一个联络模型
 */
public class MicroService {

    private boolean is_isv;

    private String cloudId;
    private String appId;
    private String serviceName;
    private String methodName;
    /**
     * The caller's array is stored by reference, and getParams hands back that same array.
     */
    private Object[] params;
    private String proxyUser;

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public MicroService(String cloudId, String appId, String serviceName, String methodName, Object[] params) {

        initCloudId(cloudId);


        this.appId = appId;
        this.serviceName = serviceName;
        this.methodName = methodName;
        this.params = params;
    }

    private void initCloudId(String cloudId) {
        Assert.notNull(cloudId, ResManager.loadKDString("微服务的cloudId不能为空!", "MicroService_0",
                "isc-iscb-platform-core", new Object[0]));// "微服务的cloudId不能为空!"

        int index = cloudId.lastIndexOf("@isv");
        if (index > 0) {
            this.is_isv = true;
            this.cloudId = cloudId.substring(0, index);
        } else {
            this.cloudId = cloudId;
        }
    }

    public MicroService(String appId, String serviceName, String methodName, Object[] params) {
        this("bos", appId, serviceName, methodName, params);
    }

    public boolean isIsv() {
        return is_isv;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getParams() {
        return params;
    }
    
    public String getProxyUser() {
        return proxyUser;
    }

    /**
     * xapi://cloudId.appid.serviceName.methodName
     */
    public String getServiceURL() {
        return "xapi://" + cloudId + '.' + appId + '.' + serviceName + '.' + methodName;
    }

    @Override
    public String toString() {
        // Leaves out params, proxy user and the ISV flag.
        return "Service{" +
                "cloudId='" + cloudId + '\'' +
                ", appId='" + appId + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", methodName='" + methodName + '\'' +
                '}';
    }
}
