/*
 * Tracks one RANGE pull: request and file ids, the requested byte range, peer address, an
 * in-memory byte buffer, done/ok/error status, and counters for streaming received data to disk.
 */
package uts.sdk.modules.natshareData

import java.io.ByteArrayOutputStream

// RANGE 拉取登记
open class NativeRangePull {
	open var done: Boolean = false
	open var error: String = ""
	open var metaOnly: Boolean = false
	open var buf: ByteArrayOutputStream = ByteArrayOutputStream()
	open var ok: Boolean = false
	open var reqId: String = ""
	open var fileId: String = ""
	open var fileName: String = ""
	open var fileSize: Number = 0
	open var rangeStart: Number = 0
	open var rangeLength: Number = 0
	open var peerIp: String = ""
	open var peerPort: Number = 0
	open var relPath: String = ""
	open var sessionId: String = ""
	open var key: String = ""
	// RANGE 流式落盘状态
	open var receivedAbs: Number = 0
	open var lastAckAbs: Number = 0
	open var oooBytes: Number = 0
}
