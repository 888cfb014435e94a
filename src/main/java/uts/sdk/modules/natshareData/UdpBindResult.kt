package uts.sdk.modules.natshareData

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/** 绑定结果：本机 LAN IP 与端口。 */
open class UdpBindResult(
    @JsonNotNull
    var lanIp: String,
    @JsonNotNull
    var lanPort: Number,
    ) : UTSObject() {
    }
