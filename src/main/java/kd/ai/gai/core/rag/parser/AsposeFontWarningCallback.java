/*
 * Receives Aspose Words warnings raised while a document is processed and writes each description
 * to the log at warn level.
 */
package kd.ai.gai.core.rag.parser;

import com.aspose.words.IWarningCallback;
import com.aspose.words.WarningInfo;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * aspose 插件无法处理字体將回調函數
 */
public class AsposeFontWarningCallback implements IWarningCallback {

    private Log logger = LogFactory.getLog(AsposeFontWarningCallback.class);

    @Override
    public void warning(WarningInfo warningInfo) {
        logger.warn("aspose 警告：" + warningInfo.getDescription());
    }

}
