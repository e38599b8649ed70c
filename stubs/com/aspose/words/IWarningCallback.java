// Stand-in of the com.aspose.words library API: callback that receives the warnings raised while a document loads.
package com.aspose.words;

public interface IWarningCallback {
    void warning(WarningInfo info);
}
