/*
 * Holds the mutable state of one download: local paths, file and session ids, peer address, byte
 * counters, an open output stream, cancel and acknowledgement flags, and a concurrent map of
 * pending bytes.
 */
package uts.sdk.modules.natshareData

import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap

open class DlJob {
	open var relPath: String = ""
	open var absPath: String = ""
	open var fileId: String = ""
	open var sessionId: String = ""
	open var peerIp: String = ""
	open var peerPort: Number = 0
	open var size: Number = 0
	open var received: Number = 0
	/**
	 * Null until an output stream is set.
	 */
	open var fos: FileOutputStream? = null
	open var cancelled: Boolean = false
	open var lastAcked: Number = 0
	open var lastAckFlushAt: Number = 0
	open var pending: ConcurrentHashMap<String, ByteArray> = ConcurrentHashMap()
	open var lastProgressMs: Number = 0
	open var ackDone: Boolean = false
	open var ackPending: Boolean = false
}
