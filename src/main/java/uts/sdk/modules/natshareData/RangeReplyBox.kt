/*
 * Holds one reply: completion flag, outcome, optional payload bytes, error text and file details.
 */
package uts.sdk.modules.natshareData

// 响应登记
open class RangeReplyBox {
	open var done: Boolean = false
	open var ok: Boolean = false
	open var data: ByteArray? = null
	open var error: String = ""
	open var fileSize: Number = 0
	open var fileName: String = ""
}
