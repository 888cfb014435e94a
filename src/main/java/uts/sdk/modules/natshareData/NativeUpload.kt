/*
 * Holds the state of one upload: source path, peer address, the byte window from offset up to
 * endExclusive, chunk size (8192 by default), acknowledged count, and pump and cancel flags.
 */
package uts.sdk.modules.natshareData

open class NativeUpload {
	open var fileId: String = ""
	open var absPath: String = ""
	open var sessionId: String = ""
	open var offset: Number = 0
	open var endExclusive: Number = 0
	open var chunkSize: Number = 8192
	open var acked: Number = 0
	open var toIp: String = ""
	open var toPort: Number = 0
	open var pumping: Boolean = false
	open var cancelled: Boolean = false
	// 范围流式分发
	open var streamRange: Boolean = false
}
