/*
 * Flags text that contains a word from the locally configured sensitive-word stocks. textCheck
 * gathers all non-empty words and registers them in the shared jieba dictionary. It then segments
 * the text in INDEX mode and intersects the tokens with the word set. One matched word is mapped
 * back to a stock, whose answer supplies the error code and message. getErrorcode and getErrorMsg
 * are the hooks a subclass overrides to report a different answer.
 */
package kd.ai.gai.core.trust.sensitive;

import com.huaban.analysis.jieba.JiebaSegmenter;
import com.huaban.analysis.jieba.SegToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.gai.core.domain.dto.SensitiveWordStock;
import kd.ai.gai.core.domain.dto.TrustLayerResult;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.service.trusty.SensitiveCheckService;
import kd.ai.gai.core.trust.analyzer.UserWordDictionary;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;

public class LocalInputCheck implements ISensitiveCheck {

    /**
     * Local checking needs no server settings, so this does nothing.
     */
    @Override
    public void initServerConfig(DynamicObject dObjServerConfig) {
    }

    @Override
    public TrustLayerResult textCheck(String sText) {
        TrustLayerResult result = new TrustLayerResult();
        if (StringUtils.isEmpty(sText)) {
            return result;
        }

        List<SensitiveWordStock> sensitiveWords = SensitiveCheckService.getSensitiveWords();
        if (sensitiveWords.isEmpty()) {
            return result;
        }
        Set<String> allWords = new HashSet<>();
        for (SensitiveWordStock sensitiveWordStock : sensitiveWords) {
            if (sensitiveWordStock.getWords() == null) {
                continue;
            }
            for (String word : sensitiveWordStock.getWords()) {
                if (!StringUtils.isEmpty(word)) {
                    allWords.add(word);
                }
            }
        }
        if (allWords.isEmpty()){
            return result;
        }
        // Registering the words before segmenting lets each sensitive word come out as one token
        // instead of smaller pieces.
        UserWordDictionary.getInstance().addWords(allWords);

        Set<String> tokenize = new HashSet<>(tokenize(sText));
        // Matching is exact token equality, so a sensitive word that the segmenter does not
        // produce as a token is not detected.
        tokenize.retainAll(allWords);
        if (tokenize.isEmpty()){
            return result;
        }
        // With several matches, the word reported depends on HashSet iteration order.
        String containWord = tokenize.iterator().next();
        if (!StringUtils.isEmpty(containWord)) {
            // The first stock in list order that holds the word decides the code and message.
            for (SensitiveWordStock sensitiveWordStock : sensitiveWords) {
                if (sensitiveWordStock.getWords() == null) {
                    continue;
                }
                if (Arrays.asList(sensitiveWordStock.getWords()).contains(containWord)) {
                    result.setErrorCode(getErrorcode(sensitiveWordStock));
                    result.setContainSensitiveWord(true);
                    result.setErrorMsg(getErrorMsg(sensitiveWordStock));
                    return result;
                }
            }
        }
        return result;
    }

    protected ErrorCode getErrorcode(SensitiveWordStock sensitiveWordStock){
        return Errors.containSensitiveWord(sensitiveWordStock.getInputanswer());
    }

    protected String getErrorMsg(SensitiveWordStock sensitiveWordStock){
        return sensitiveWordStock.getInputanswer();
    }

    private List<String> tokenize(String text) {
        // 对句子进行分词
        // jieba分词支持粗粒度切词（MIX模式）、细粒度切词（SEARCH模式）和索引（INDEX）模式
        JiebaSegmenter jieba = new JiebaSegmenter();
        // 使用INDEX模式
        List<SegToken> segTokenList = jieba.process(text, JiebaSegmenter.SegMode.INDEX);
        // Empty tokens are dropped; duplicates remain here and are removed by the caller's
        // HashSet.
        List<String> rtn = new ArrayList<>(segTokenList.size());
        for (SegToken segToken : segTokenList) {
            if (StringUtils.isEmpty(segToken.word)){
                continue;
            }
            rtn.add(segToken.word);
        }
        return rtn;
    }

}
