package uts.sdk.modules.natshareData

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/** 收到的一个包：来源地址 + base64 载荷。 */
open class UdpPacket(
    @JsonNotNull
    var ip: String,
    @JsonNotNull
    var port: Number,
    @JsonNotNull
    var dataB64: String,
    ) : UTSObject() {
    }
