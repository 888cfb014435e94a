package uts.sdk.modules.natshareData

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 预备下载结果（含本地绝对路径）
open class PrepareDownloadResult(
	@JsonNotNull
	open var ok: Boolean = false,
	@JsonNotNull
	open var absPath: String,
	@JsonNotNull
	open var error: String
) : UTSObject()
