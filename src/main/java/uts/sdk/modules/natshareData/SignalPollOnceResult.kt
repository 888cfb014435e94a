package uts.sdk.modules.natshareData

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 信令轮询一次的结果
 * - ok 表示是否成功
 * - eventsJson 为信令 JSON 字符串
 * - error 描述失败原因
 */
open class SignalPollOnceResult(
    @JsonNotNull
    var ok: Boolean = false,
    @JsonNotNull
    var eventsJson: String,
    @JsonNotNull
    var error: String,
    ) : UTSObject() {
    }
