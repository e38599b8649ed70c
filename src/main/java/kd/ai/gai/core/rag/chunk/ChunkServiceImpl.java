/*
 * Implements the chunking step by passing the input to the parser that FileParserFactory selects
 * for its repository configuration, then times the call and logs success or failure.
 */
package kd.ai.gai.core.rag.chunk;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.rag.RepoConfig;
import kd.ai.gai.core.rag.parser.FileParserFactory;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 知识库文件分块服务实现类
 */
public class ChunkServiceImpl extends AbstractChunkService {
    private static Log LOGGER = LogFactory.getLog(ChunkServiceImpl.class);

    @Override
    public void run(ChunkInput chunkInput) {
        try {
            StopWatch watch = new StopWatch();
            watch.start();
            RepoConfig repoConfig = chunkInput.getRepoConfig();
            // A false result is only logged, not thrown, so execute still runs postExecute and
            // queues embedding.
            boolean opreate = FileParserFactory.getService(repoConfig).opreate(chunkInput);
            watch.stop();
            LOGGER.info("【知识库-文件分块】，分块{},耗时:【{}s】", opreate ? "成功" : "失败", watch.getTime(TimeUnit.SECONDS));
        } catch (IOException e) {
            LOGGER.info(String.format("【知识库-文件分块】，文件异常：%s", e.getMessage()), e);
            // Turns an IOException into a KDBizException so execute's error path marks the
            // repository and file D; other exceptions propagate unchanged.
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.ATT_FILE_ERR));
        }
    }
}
