/*
 * Carries the schema number that IKnowledgeRepoService.saveSchema returns. The no-argument
 * constructor leaves it null, and toString wraps it in quotes, so null prints as 'null'.
 */
package kd.ai.gai.core.search.dto;

public class CreateRepoResDTO {
    /**
     * Schema 编码
     */
    private String schemaNumber;

    public CreateRepoResDTO() {
    }

    public CreateRepoResDTO(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    @Override
    public String toString() {
        return "CreateRepoResDTO{" +
                "schemaNumber='" + schemaNumber + '\'' +
                '}';
    }
}
