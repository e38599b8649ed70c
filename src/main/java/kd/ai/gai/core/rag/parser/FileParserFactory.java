/*
 * Maps a repository's configuration to one of six parser instances that are created once and
 * shared. The chunk strategy is checked before the source type, and any combination without a
 * parser ends in a KDBizException.
 */
package kd.ai.gai.core.rag.parser;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;
import kd.ai.gai.core.enuz.repo.RepoSourceType;
import kd.ai.gai.core.rag.RepoConfig;
import kd.bos.exception.KDBizException;

/**
 * Picks the parser of a repository file. Under the customize strategy every file is a custom chunk
 * file (one JSON object per line); otherwise the file's source type decides: text, pdf, community
 * json (html source) or code-generation json. doc and docx files have no parser.
 */
public class FileParserFactory {

    /**
     * One instance serves every file and every thread, so any state a parser keeps is shared
     * across all files.
     */
    private static final IParser TEXT_PARSER = new TextSimpleBaseParser();
    private static final IParser PDF_PARSER = new PdfBaseParser();
    private static final IParser COMMUNITY_PARSER = new JsonCommunityBaseParser();
    private static final IParser KD_CODE_PARSER = new JsonKdCodeBaseParser();
    private static final IParser CUSTOMIZE_PARSER = new TextCustomizeChunkParser();
    private static final IParser DB_CUSTOMIZE_PARSER = new DatabaseCustomizeChunkParser();

    private FileParserFactory() {
    }

    public static IParser getService(RepoConfig repoConfig) {
        RepoSourceType sourceType = repoConfig.getRepoSourceType();
        // getRepoChunkOperateConfig() is called on every path, so the config must hold an operate
        // config even for source types whose parser does not depend on the strategy.
        RepoChunkStrategy strategy = repoConfig.getRepoChunkOperateConfig().getRepoChunkStrategy();
        if (strategy == RepoChunkStrategy.CUSTOMIZE) {
            // Under customize, QA_DB gets the database parser, and every other source type, null
            // included, gets the one-JSON-object-per-line parser.
            return sourceType == RepoSourceType.QA_DB ? DB_CUSTOMIZE_PARSER : CUSTOMIZE_PARSER;
        }
        // A switch on a null enum throws NullPointerException, so null is sent straight to the
        // error below.
        if (sourceType != null) {
            switch (sourceType) {
                case QA_TEXT:
                    return TEXT_PARSER;
                case QA_PDF:
                case QA_PDF_NON_ANALYSIS:
                    return PDF_PARSER;
                case QA_COMMUNITY:
                    return COMMUNITY_PARSER;
                case GEN_CODE:
                    return KD_CODE_PARSER;
                default:
                    break;
            }
        }
        // Reached for a null type, for QA_DB under any strategy other than customize, and for
        // every type not listed above.
        throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_CHUNK_FILE_TYPE_ERR));
    }
}
