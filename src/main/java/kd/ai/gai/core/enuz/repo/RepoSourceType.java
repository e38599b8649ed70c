/*
 * Pairs each repository source kind with a file source and a file type; parse resolves such a pair
 * and throws KDBizException when no constant matches it.
 */
package kd.ai.gai.core.enuz.repo;

import kd.bos.exception.KDBizException;

public enum RepoSourceType {
    QA_TEXT("doc", "text"),
    QA_PDF("doc","pdf"),
    /**
     * Shares ("doc", "pdf") with QA_PDF, which is declared first, so parse always returns QA_PDF
     * for that pair and this constant is reached only by name.
     */
    QA_PDF_NON_ANALYSIS("doc","pdf"),
    QA_COMMUNITY("html", "json"),
    QA_DB("db","db"),
    GEN_CODE("code","json"),
    QA_DOC("doc","doc"),
    QA_DOCX("doc","docx");
    private String fileSource;
    private String fileType;

    RepoSourceType(String fileSource, String fileType) {
        this.fileSource = fileSource;
        this.fileType = fileType;
    }

    public String getFileSource() {
        return fileSource;
    }

    /**
     * Mutates the shared enum constant, which changes what parse matches for every caller.
     */
    public void setFileSource(String fileSource) {
        this.fileSource = fileSource;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }


    public static RepoSourceType parse(String fileSource,String fileType){
        for (RepoSourceType repoSourceType : RepoSourceType.values()) {
            if (repoSourceType.fileSource.equals(fileSource) && repoSourceType.getFileType().equals(fileType)){
                return repoSourceType;
            }
        }
        throw new KDBizException("非法的文件拆分类型");
    }
}
