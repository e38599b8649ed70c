/*
 * Contract for managing repository schemas: saving and deleting them, checking existence, adding
 * or removing fields, looking schemas up by ID or number, and adding to data counts.
 */
package kd.ai.gai.core.search;

import java.util.List;

import kd.ai.gai.core.search.dto.CreateRepoResDTO;
import kd.ai.gai.core.search.dto.RepoSchemaDTO;
import kd.ai.gai.core.search.param.schema.AddFieldParam;
import kd.ai.gai.core.search.param.schema.DelKnoSchemaParam;
import kd.ai.gai.core.search.param.schema.SaveKnoSchemaParam;

public interface IKnowledgeRepoService {
    CreateRepoResDTO saveSchema(SaveKnoSchemaParam param);

    void delSchema(DelKnoSchemaParam param);

    boolean schemaExist(final String schemaNum);

    /**
     * Overloaded with repoExist(String), so a bare null argument matches both and needs a cast to
     * compile.
     */
    boolean repoExist(final Long repoId);

    boolean repoExist(final String repoNumber);

    void addFieldToRepo(final AddFieldParam param);

    void delFieldByRepoNum(String repoNumber, List<Long> fieldIds);

    RepoSchemaDTO getSchemaByRepoId(Long repoId);

    RepoSchemaDTO getSchemaByRepoNum(String repoNumber);

    RepoSchemaDTO getSchemaBySchemaId(Long schemaId);

    RepoSchemaDTO getSchemaBySchemaNumber(String schemaNumber);

    RepoSchemaDTO getSchemaBySchemaNum(String schemaNum);

    void increaseDataCount(final String repoNumber, int total, int success, int fail);
}
