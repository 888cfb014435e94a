/*
 * One data block that arrived early: offset, last-block flag, bytes and sender address.
 */
package uts.sdk.modules.natshareData

// 早到的 data 块
open class EarlyChunk {
	open var offset: Number = 0
	open var last: Boolean = false
	open var data: ByteArray = ByteArray(0)
	open var fromIp: String = ""
	open var fromPort: Number = 0
}
