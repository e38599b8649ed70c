/*
 * Holds one instance each of the repository, data and status service implementations, created when
 * the class loads, and hands them out through static getters so all callers share the same
 * objects.
 */
package kd.ai.gai.core.search.helper;

import kd.ai.gai.core.search.IKnowledgeDataService;
import kd.ai.gai.core.search.IKnowledgeRepoService;
import kd.ai.gai.core.search.IKnowledgeStatusService;
import kd.ai.gai.core.search.impl.KnowLedgeStatusService;
import kd.ai.gai.core.search.impl.KnowledgeDataService;
import kd.ai.gai.core.search.impl.KnowledgeRepoService;

/**
 * @Description 知识库查询实现类工厂
 **/
public class KnowledgeRepoServiceHelper {


    /**
     * The fields are final and set during class initialisation, so every getter call returns the
     * same instance.
     */
    private static final IKnowledgeRepoService repoService = new KnowledgeRepoService() ;

    private static final IKnowledgeDataService dataService = new KnowledgeDataService() ;

    private static final IKnowledgeStatusService statusService = new KnowLedgeStatusService() ;

    public static IKnowledgeRepoService getRepoService() {
        return repoService;
    }

    public static IKnowledgeDataService getDataService() {
        return dataService;
    }

    public static IKnowledgeStatusService getStatusService() {
        return statusService;
    }

}
