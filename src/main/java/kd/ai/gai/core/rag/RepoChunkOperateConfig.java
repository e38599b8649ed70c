/*
 * Builds a repository's chunking configuration from an embedding rule. The rule supplies the chunk
 * strategy and the embedding model. The requested maximum length is clamped between 1 and the
 * rule's maximum size. The identifier text comes from the identifier type unless that type is
 * custom, and the preprocessing rules are flattened to their string values. The one-argument
 * constructor copies only the rule's strategy, model and maximum size, and the setters replace
 * values without re-clamping.
 */
package kd.ai.gai.core.rag;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.repo.RepoChunkDataPreRule;
import kd.ai.gai.core.enuz.repo.RepoChunkEmbeddingRule;
import kd.ai.gai.core.enuz.repo.RepoChunkIdentifierType;
import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;

/**
 * 知识库的分段配置类
 */
public class RepoChunkOperateConfig {
    private RepoChunkStrategy repoChunkStrategy;// 分段规则
    private LLM llm;// embedding 模型类型
    private int chunkMaxLength;// 分段最大长度，默认为embedding规则的最大长度
    private String identifierType;// 分段标识符类型
    private String identifierContent;// 当标识符类型为自定义时，用户填写的自定义标识符。 其他标识符类型程序自己构建标识符
    private List<String> preDataRule;// 预处理规则
    /**
     * The smallest chunk length the full constructor accepts; any smaller request is raised to it.
     */
    private final static int chunkLowerLimit = 1;

    public RepoChunkOperateConfig(RepoChunkEmbeddingRule embeddingRule, int maxlength, RepoChunkIdentifierType identifierType,
                                  String customContent, List<RepoChunkDataPreRule> preRules) {
        this.repoChunkStrategy = embeddingRule.getChunkStrategy();
        this.llm = embeddingRule.getLlm();
        // The upper check runs first. Example: with a rule maximum of 500, a request of 800
        // becomes 500, a request of 0 becomes 1, and 300 stays 300.
        if (maxlength > embeddingRule.getMaxSize()) {
            this.chunkMaxLength = embeddingRule.getMaxSize();
        } else if (maxlength < chunkLowerLimit) {
            this.chunkMaxLength = chunkLowerLimit;
        } else {
            this.chunkMaxLength = maxlength;
        }
        // identifierType must be non-null here, since getType() is called on it directly.
        this.identifierType = identifierType.getType();
        // Only the custom type takes the caller's text, which the four-argument constructor passes
        // as null; every other type supplies its own built-in identifier.
        if (this.identifierType.equals(RepoChunkIdentifierType.CUSTOM.getType())) {
            this.identifierContent = customContent;
        } else {
            this.identifierContent = identifierType.getIdentifier();
        }
        this.preDataRule = genPreDataRuleList(preRules);
    }

    public RepoChunkOperateConfig(RepoChunkEmbeddingRule embeddingRule, int maxlength, RepoChunkIdentifierType identifierType, List<RepoChunkDataPreRule> preRules) {
        this(embeddingRule, maxlength, identifierType, null, preRules);
    }

    public RepoChunkOperateConfig(RepoChunkEmbeddingRule embeddingRule) {
        this.repoChunkStrategy = embeddingRule.getChunkStrategy();
        this.llm = embeddingRule.getLlm();
        // Unlike the full constructor, this leaves identifierType, identifierContent and
        // preDataRule null.
        this.chunkMaxLength = embeddingRule.getMaxSize();
    }

    public RepoChunkStrategy getRepoChunkStrategy() {
        return repoChunkStrategy;
    }

    public LLM getLlm() {
        return llm;
    }

    public int getChunkMaxLength() {
        return chunkMaxLength;
    }

    public String getIdentifierType() {
        return identifierType;
    }

    public String getIdentifierContent() {
        return identifierContent;
    }

    public List<String> getPreDataRule() {
        return preDataRule;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    public void setRepoChunkStrategy(RepoChunkStrategy repoChunkStrategy) {
        this.repoChunkStrategy = repoChunkStrategy;
    }

    /**
     * Assigns directly and bypasses the range clamping done in the constructor.
     */
    public void setChunkMaxLength(int chunkMaxLength) {
        this.chunkMaxLength = chunkMaxLength;
    }

    public void setIdentifierType(String identifierType) {
        this.identifierType = identifierType;
    }

    public void setIdentifierContent(String identifierContent) {
        this.identifierContent = identifierContent;
    }

    /**
     * Takes enum rules rather than strings and converts them through genPreDataRuleList, so the
     * stored list always holds rule values.
     */
    public void setPreDataRule(List<RepoChunkDataPreRule> preRules) {
        this.preDataRule = genPreDataRuleList(preRules);
    }

    private List<String> genPreDataRuleList(List<RepoChunkDataPreRule> preRules) {
        List<String> preDataRule = new ArrayList<>();
        // A null or empty input yields a fresh empty list, so this field holds an empty list
        // rather than null.
        if (null == preRules || preRules.isEmpty()) {
            return preDataRule;
        }
        for (RepoChunkDataPreRule preRule : preRules) {
            preDataRule.add(preRule.getVal());
        }
        return preDataRule;
    }

}
