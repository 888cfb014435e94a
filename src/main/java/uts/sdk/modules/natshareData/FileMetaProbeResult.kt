package uts.sdk.modules.natshareData

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 探测结果：文件元数据
open class FileMetaProbeResult(
	@JsonNotNull
	open var ok: Boolean = false,
	@JsonNotNull
	open var size: Number,
	@JsonNotNull
	open var name: String,
	@JsonNotNull
	open var error: String
) : UTSObject()
