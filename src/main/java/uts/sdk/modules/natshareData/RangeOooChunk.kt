/*
 * One buffered block: its offset, last-block flag and bytes.
 */
package uts.sdk.modules.natshareData

open class RangeOooChunk {
	open var offset: Number = 0
	open var last: Boolean = false
	open var data: ByteArray = ByteArray(0)
}
