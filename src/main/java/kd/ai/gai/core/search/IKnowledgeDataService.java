/*
 * Contract for adding, modifying and deleting knowledge data in batches, and for reading a
 * repository's rows as maps by schema and entry IDs.
 */
package kd.ai.gai.core.search;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.search.dto.RepoSchemaDTO;
import kd.ai.gai.core.search.param.knoData.DelKnoDataParam;
import kd.ai.gai.core.search.param.knoData.SaveKnoDataParam;

public interface IKnowledgeDataService {
    void batchAddKnowledge(SaveKnoDataParam param);

    void batchModKnowledge(SaveKnoDataParam param);

    void batchDelKnowledge(DelKnoDataParam param);

    List<Map<String, Object>> queryRepoData(RepoSchemaDTO schemaDTO, List<Long> entryIds);
}
