package uts.sdk.modules.natshareData

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 启动范围服务结果
open class RangeServerStartResult(
	@JsonNotNull
	open var url: String,
	@JsonNotNull
	open var port: Number,
	@JsonNotNull
	open var fileUrl: String
) : UTSObject()
