package uts.sdk.modules.natshareData

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/** writerOpen 结果：writerId 与文件路径。 */
open class WriterOpenResult(
    @JsonNotNull
    var writerId: String,
    @JsonNotNull
    var path: String,
    ) : UTSObject() {
    }
