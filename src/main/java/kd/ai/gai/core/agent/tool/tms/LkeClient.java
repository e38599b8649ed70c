/*
 * Holds one key pair and sends the document reconstruction action through TmsClient.call, which
 * does the signing and the HTTP POST. It returns the raw answer text without checking for an
 * Error, so the caller must parse the text and handle any Error.
 */
package kd.ai.gai.core.agent.tool.tms;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.agent.tool.tms.entity.ComplexDocExtractRequest;

/** Client of the Tencent Cloud document reconstruction API (LKE ReconstructDocument), signed like TmsClient. */
public class LkeClient {

    private final String secretId;
    private final String secretKey;

    public LkeClient(String secretId, String secretKey) {
        this.secretId = secretId;
        this.secretKey = secretKey;
    }

    /** Answers the raw {"Response": ...} text: the recognised document, or an Error with Code and Message. */
    public String complexDocExtract(ComplexDocExtractRequest request, int connectionTimeout, int readTimeout) {
        // Host, service, version, action and region are fixed here. The request is serialized with
        // fastjson as the JSON body.
        return TmsClient.call(secretId, secretKey, "lke.tencentcloudapi.com", "lke", "2023-11-30", "ReconstructDocument",
                "ap-guangzhou", JSONObject.toJSONString(request), connectionTimeout, readTimeout);
    }
}
