/*
 * Checks text through a remote content-moderation HTTP API that uses v5 text endpoints.
 * initServerConfig must run first, because it fills in the credentials and builds both endpoint
 * URLs. textCheck splits long text into chunks of at most 10000 characters and posts either one
 * signed single request or one signed batch request. The JSON reply becomes a TrustLayerResult
 * with an error code when the service rejects the text, answers with a non-200 code, or the call
 * throws.
 */
package kd.ai.gai.core.trust.sensitive.yidun;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.TrustLayerResult;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.trust.sensitive.ISensitiveCheck;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

public class YiDunCheck implements ISensitiveCheck {

    private static Log logger = LogFactory.getLog(YiDunCheck.class);

    /**
     * The credentials and business id stay empty until initServerConfig copies them from the
     * config record.
     */
    private String SECRET_ID = "";

    private String SECRET_KEY = "";

    private String TEXT_BUSINESSID = "";

    // URL地址
    private String TEXT_CHECK_URL = "";

    // URL地址-批量
    private String TEXT_BATCH_CHECK_URL = "";


    @Override
    public void initServerConfig(DynamicObject dObjServerConfig) {
        SECRET_ID = dObjServerConfig.getString("appid");
        SECRET_KEY = dObjServerConfig.getString("appkey");
        TEXT_BUSINESSID = dObjServerConfig.getString("businessid");
        String protocol = dObjServerConfig.getString("protocol");
        String server = dObjServerConfig.getString("server");
        String port = dObjServerConfig.getString("port");
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        // An empty port leaves the server part without a colon suffix.
        if (StringUtils.isNotEmpty(port)) {
            server = String.format("%s:%s", server, port);
        }
        TEXT_CHECK_URL = String.format("%s://%s%s", protocol, server,
                "/v5/text/check");
        TEXT_BATCH_CHECK_URL = String.format("%s://%s%s", protocol, server,
                "/v5/text/batch-check");

    }

    @Override
    public TrustLayerResult textCheck(String sText) {
        if (StringUtils.isEmpty(sText)) {
            return new TrustLayerResult();
        }
        List<String> contentList = new ArrayList<>(1);
        splitText(sText, contentList);
        // Text of 10000 characters or fewer stays one chunk and goes to the single-text endpoint
        // unchanged.
        if (contentList.size() > 1) {
            return callBacthCheck(contentList);
        } else {
            return callCheck(sText);
        }
    }

    private TrustLayerResult callCheck(String content) {
        // 请求结果
        String response = null;
        try {
            //1.设置公共参数
            Map<String, String> mapHeader = new HashMap<>();
            Map<String, Object> mapBody = new HashMap<>();
            mapBody.put("secretId", SECRET_ID);
            mapBody.put("businessId", TEXT_BUSINESSID);
            // Every body field, including the timestamp and random nonce, enters the signature, so
            // a new signature is computed on each call.
            mapBody.put("version", "v5.3");
            mapBody.put("timestamp", String.valueOf(System.currentTimeMillis()));
            mapBody.put("nonce", String.valueOf(new SecureRandom().nextInt()));
            mapBody.put("signatureMethod", "SHA256");
            String sTraceId = RequestContext.get().getTraceId();
            // The request's trace id is sent as the data id, and the same id is appended to error
            // messages.
            mapBody.put("dataId", sTraceId);
            mapBody.put("content", content);
            //2.生成签名信息
            String signature = genSignature(SECRET_KEY, mapBody);
            // The signature is added only after signing, so it is not part of the signed string.
            mapBody.put("signature", signature);
            logger.info("YiDunCheck-body: " + JSON.toJSONString(mapBody));
            response = HttpClientUtils.post(TEXT_CHECK_URL, mapHeader, mapBody);
            logger.info("YiDunCheck-response: " + response);
            return buildCheckResult(response);
        } catch (IOException ex) {
            // Network failures and any other exception, including failures while parsing the
            // reply, become the same third-party-check error result.
            return builErrCheckResult(ex);
        } catch (Exception ex) {
            return builErrCheckResult(ex);
        }
    }

    private TrustLayerResult callBacthCheck(List<String> contentList) {
        // 请求结果
        String response = null;
        try {
            //1.设置公共参数
            Map<String, String> mapHeader = new HashMap<>();
            Map<String, Object> mapBody = new HashMap<>();
            mapBody.put("secretId", SECRET_ID);
            mapBody.put("businessId", TEXT_BUSINESSID);
            mapBody.put("version", "v5.3");
            mapBody.put("timestamp", String.valueOf(System.currentTimeMillis()));
            mapBody.put("nonce", String.valueOf(new SecureRandom().nextInt()));
            mapBody.put("signatureMethod", "SHA256");
            String sTraceId = RequestContext.get().getTraceId();
            List<Map<String, String>> contentMapList = new ArrayList<>(contentList.size());
            for (int i = 0; i < contentList.size(); i++) {
                String content = contentList.get(i);
                Map<String, String> mapContent = new HashMap<>(2);
                // Each chunk's data id is the trace id plus its index, for example T_0 and T_1 for
                // trace id T.
                mapContent.put("dataId", String.format("%s_%s", sTraceId, i));
                mapContent.put("content", content);
                contentMapList.add(mapContent);
            }
            // The list is sent as one JSON string, and that string is the value signed for the
            // texts key.
            mapBody.put("texts", JSON.toJSONString(contentMapList));

            //2.生成签名信息
            String signature = genSignature(SECRET_KEY, mapBody);
            mapBody.put("signature", signature);
            String sBody = JSON.toJSONString(mapBody);
            logger.info("YiDunCheck-body: \n");
            // The body is logged in pieces of at most 5000 characters; a 12000-character body is
            // logged as 5000, 5000 and 2000.
            while (StringUtils.isNotEmpty(sBody)){
                String sLog = "";
                if (sBody.length()>5000){
                    sLog = sBody.substring(0, 5000);
                    sBody = sBody.substring(5000);
                }else {
                    sLog = sBody;
                    sBody = "";
                }
                logger.info(sLog);
            }
            response = HttpClientUtils.post(TEXT_BATCH_CHECK_URL, mapHeader, mapBody);
            logger.info("YiDunCheck-response: " + response);
            return buildBatchCheckResult(response);
        } catch (IOException ex) {
            return builErrCheckResult(ex);
        } catch (Exception ex) {
            return builErrCheckResult(ex);
        }
    }

    /**
     * Recursively cuts text longer than 10000 characters. It scans backwards from index 9999 to 1
     * for a full-width ，。？！：； or a newline, or for an ASCII , . ? ! followed by a space. The cut
     * goes before that character, so the punctuation starts the next chunk. With no such character
     * the cut falls at 9999, so 25000 plain characters give chunks of 9999, 9999 and 5002.
     */
    private void splitText(String sContent, List<String> splitContentList){
        if (sContent.length()>10000){
            int maxLen = 10000; // 检验最大内容长度为10000个字
            // 尝试找到最近的标点符号作为分割点
            int lastIndex = maxLen-1;
            // The loop stops above index 0, so the left chunk is never empty and each recursion
            // works on a shorter remainder.
            for (int i = maxLen-1; i > 0; i--) {
                char ch = sContent.charAt(i);
                // && binds tighter than ||, so the following-space test applies only to the ASCII
                // marks.
                if (ch=='，' || ch=='。' || ch=='？' || ch=='！'
                        || ch=='：' || ch=='；' || ch=='\n'
                        || (ch == ',' || ch == '.' || ch == '?' || ch == '!')
                        && i < maxLen-1 && sContent.charAt(i+1) == ' ') {
                    lastIndex = i;
                    break;
                }
            }
            String sSplitTextLeft = sContent.substring(0, lastIndex);
            String sSplitTextRight = sContent.substring(lastIndex);
            splitContentList.add(sSplitTextLeft);
            splitText(sSplitTextRight, splitContentList);
        }else{
            splitContentList.add(sContent);
        }
    }

    private TrustLayerResult builErrCheckResult(Exception ex) {
        logger.error(ex);
        String sMessage = "";
        sMessage = ex.getMessage();
        // An exception without a message falls back to its toString, which at least holds the
        // class name.
        if (StringUtils.isEmpty(sMessage)) {
            sMessage = ex.toString();
        }
        TrustLayerResult result = new TrustLayerResult();
        result.setErrorCode(Errors.TRUSTY_THIRD_CHECK_ERROR);
        result.setErrorMsg(
                String.format("%s。traceId：%s",
                        Errors.builErrorCode(Errors.TRUSTY_THIRD_CHECK_ERROR, sMessage).getMessage(), RequestContext.get().getTraceId()));
        return result;
    }

    /**
     * Sorts the keys in natural String order and appends each key followed directly by its value,
     * with no separators. It then appends the secret key and returns the lowercase hex SHA-256 of
     * the UTF-8 string; for example, {b=2, a=1} with key k hashes a1b2k.
     */
    private String genSignature(String secretKey, Map<String, Object> params) {
        // 1. 参数按照字典序排序
        String[] keys = params.keySet().toArray(new String[0]);
        Arrays.sort(keys);
        // 2. 拼接参数
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append(key).append(params.get(key));
        }
        sb.append(secretKey);
        // 3. sha256签名
        return Hashing.sha256().hashString(sb.toString(), StandardCharsets.UTF_8).toString();
    }

    private TrustLayerResult buildBatchCheckResult(String response) {
        TrustLayerResult checkResult = new TrustLayerResult();
        // result对象即为检测结果
        JSONObject jsonResponse = JSON.parseObject(response);
        int code = jsonResponse.getInteger("code");
        // A non-200 code means the request itself failed; the service's msg and the trace id go
        // into the error message.
        if (code != 200) {
            // 请求错误
            String msg = jsonResponse.getString("msg");
            checkResult.setErrorCode(Errors.TRUSTY_THIRD_CHECK_ERROR);
            checkResult.setErrorMsg(
                    String.format("%s。traceId：%s",
                            Errors.builErrorCode(Errors.TRUSTY_THIRD_CHECK_ERROR,msg).getMessage(), RequestContext.get().getTraceId()));
            return checkResult;
        } else {

            JSONArray jsonArrayResult = jsonResponse.getJSONArray("result");
            // The first chunk with a rejecting verdict is returned; if every chunk passes, the
            // returned result carries no error code.
            for (int i=0;i<jsonArrayResult.size();i++){
                // result对象即为检测结果
                JSONObject jsonResult = jsonArrayResult.getJSONObject(i);
                // antispam对象包含了检测的结果
                JSONObject jsonAntispam = jsonResult.getJSONObject("antispam");
                // 检测结果为 0-正常 1-不确定 2-垃圾
                TrustLayerResult curCheckResult = createResult(jsonAntispam);
                if (curCheckResult.getErrorCode()!=null){
                    // 出现1个错误就直接退出
                    checkResult = curCheckResult;
                    break;
                }
            }
            return checkResult;
        }
    }

    private TrustLayerResult buildCheckResult(String response) {
        TrustLayerResult checkResult = new TrustLayerResult();
        // result对象即为检测结果
        JSONObject jsonResponse = JSON.parseObject(response);
        int code = jsonResponse.getInteger("code");
        if (code != 200) {
            // 请求错误
            String msg = jsonResponse.getString("msg");
            checkResult.setErrorCode(Errors.TRUSTY_THIRD_CHECK_ERROR);
            checkResult.setErrorMsg(
                    String.format("%s。traceId：%s",
                            Errors.builErrorCode(Errors.TRUSTY_THIRD_CHECK_ERROR,msg).getMessage(), RequestContext.get().getTraceId()));
            return checkResult;
        } else {
            // result对象即为检测结果
            JSONObject jsonResult = jsonResponse.getJSONObject("result");

            // antispam对象包含了检测的结果
            JSONObject jsonAntispam = jsonResult.getJSONObject("antispam");
            // 检测结果为 0-正常 1-不确定 2-垃圾
            checkResult = createResult(jsonAntispam);
            return checkResult;
        }
    }

    /**
     * Suggestion 2 always rejects, and suggestion 1 rejects only when customAction is also 2.
     * Suggestion 0 or an unknown code leaves the result without an error code, which means the
     * text passed.
     */
    private TrustLayerResult createResult(JSONObject jsonAntispam){
        int intSuggestion = jsonAntispam.getInteger("suggestion");
        // 分类标签
        int intLabel = jsonAntispam.getInteger("label");
        TrustLayerResult checkResult = new TrustLayerResult();
        Suggestion suggestion = Suggestion.parse(intSuggestion);
        if (suggestion != null) {
            switch (suggestion) {
                case POSSIBLE:
                    // 嫌疑时参考customAction字段进一步细分
                    if (jsonAntispam.containsKey("customAction")) {
                        int intCustomAction = jsonAntispam.getInteger("customAction");
                        if (intCustomAction == Suggestion.NOT_PASS.getValue()) {
                            // 未通过
                            checkResult.setErrorCode(Errors.TRUSTY_THIRD_CHECK_NOT_PASS);
                            checkResult.setErrorMsg(Errors.TRUSTY_THIRD_CHECK_NOT_PASS.getMessage());
                        }
                    }
                    break;
                case NOT_PASS:
                    checkResult.setErrorCode(Errors.TRUSTY_THIRD_CHECK_NOT_PASS);
                    checkResult.setErrorMsg(Errors.TRUSTY_THIRD_CHECK_NOT_PASS.getMessage());
                    break;
                default:
                    break;
            }
        }
        return checkResult;
    }
}
