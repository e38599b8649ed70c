/*
 * Keeps one MilvusServiceClient per tenant, built from that tenant's system properties and reused
 * across calls. getClient is synchronized, so lookups, health checks and rebuilds for all tenants
 * run one at a time. A cached client is health-checked on every call and rebuilt only when it
 * reports ClientNotConnected; other unhealthy statuses are logged and the old client is still
 * returned. Holder.buildClient reads host, user, password and port and fails fast when a setting
 * is missing.
 */
package kd.ai.gai.core.rag.milvus;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.CheckHealthResponse;
import io.milvus.param.ConnectParam;
import io.milvus.param.R;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;

import org.apache.commons.lang3.StringUtils;

public class MilvusClientFactory {
    private static Log LOGGER = LogFactory.getLog(MilvusClientFactory.class);

    private MilvusClientFactory() {
    }

    /**
     * Keyed by RequestContext tenant id; entries are removed only on the reconnect path.
     */
    private static ConcurrentHashMap<String, MilvusServiceClient> milvusClientMap = new ConcurrentHashMap<>();

    public static synchronized MilvusServiceClient getClient() {
        RequestContext requestContext = RequestContext.get();
        String tenantId = requestContext.getTenantId();
        MilvusServiceClient milvusServiceClient = milvusClientMap.get(tenantId);
        if (milvusServiceClient == null) {
            // If buildClient throws, computeIfAbsent stores nothing and the exception reaches the
            // caller, so the next call tries again.
            milvusServiceClient = milvusClientMap.computeIfAbsent(tenantId, k -> new Holder().buildClient());
        }else{
            R<CheckHealthResponse> responseR = milvusServiceClient.checkHealth();
            // A null health response is treated as healthy.
            if(responseR != null && responseR.getStatus() != R.Status.Success.getCode()){
                LOGGER.error("milvus client status error :{}", responseR);
                if(responseR.getStatus() == R.Status.ClientNotConnected.getCode()){
                    LOGGER.info("milvus client reconnect start");
                    milvusServiceClient.close();
                    milvusClientMap.remove(tenantId);
                    milvusServiceClient = milvusClientMap.computeIfAbsent(tenantId, k -> new Holder().buildClient());
                    LOGGER.info("milvus client reconnect end");
                }
            }
        }
        return milvusServiceClient;
    }

    private static class Holder {
        public MilvusServiceClient buildClient() {
            LOGGER.info("milvus create client start");
            RequestContext requestContext = RequestContext.get();
            // Matches the map key in getClient, since this runs on the caller's thread inside that
            // call.
            String tenantId = requestContext.getTenantId();
            String milvusHost = SystemPropertyUtils.getProptyByTenant("milvus.host", tenantId);
            String milvusUser = SystemPropertyUtils.getProptyByTenant("milvus.user", tenantId);
            String milvusPasswd = SystemPropertyUtils.getProptyByTenant("milvus.passwd", tenantId);

            boolean encrypted = Encrypters.isEncrypted(milvusPasswd);  // 判断密码是否被加密
            if (encrypted) {
                milvusPasswd = Encrypters.decode(milvusPasswd);  // 解密密码
            }
            // The check runs after decoding, so an encrypted password that decodes to empty is
            // also rejected.
            if (StringUtils.isEmpty(milvusHost) || StringUtils.isEmpty(milvusUser) || StringUtils.isEmpty(milvusPasswd)) {
                String msg = "需要在mc中配置：milvus.host、milvus.user、milvus.passwd。";
                LOGGER.error(msg);
                throw new KDBizException(msg);
            }
            // Defaults to 19530, the standard Milvus port, when the property is unset.
            int milvusPort = SystemPropertyUtils.getInteger(tenantId, "milvus.port", 19530);

            // 构建连接参数
            MilvusServiceClient milvusServiceClient = new MilvusServiceClient(
                    ConnectParam.newBuilder()
                            .withHost(milvusHost)
                            .withPort(milvusPort)
                            .withAuthorization(milvusUser, milvusPasswd)
                            .withConnectTimeout(3, TimeUnit.MINUTES)
                            .build()
            );
            milvusServiceClient.withTimeout(2, TimeUnit.MINUTES);
            return milvusServiceClient;
        }
    }
}
