package uts.sdk.modules.natshareData

import io.dcloud.uts.UTSCallback

// JS-facing wrappers that forward callbacks and calls to the native data layer,
// plus a readiness flag and a stub.
fun noteStreamSeekReadyByJs() {
    noteStreamSeekReady()
}
/** 清除当前「本地打开」临时扫尾 */
fun clearOpenPlayTempByJs() {
    clearOpenPlayTemp()
}
fun onStreamFileReadyByJs(callback: UTSCallback) {
    // fnJS is filled only once, so registering the same UTSCallback again hands the native side
    // the same function object, not a new wrapper.
    if (callback.fnJS == null) {
        callback.fnJS = fun(fileUrl: String){
            callback.invoke(fileUrl)
        }
    }
    // The cast depends on fnJS holding a function with exactly this parameter list; the wrapper
    // above guarantees that only when this call created it.
    onStreamFileReady(callback.fnJS as (fileUrl: String) -> Unit)
}
fun onStreamPreferLocalByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(fileUrl: String){
            callback.invoke(fileUrl)
        }
    }
    // The onStreamPreferLocal defined at the end of this file ignores its callback, so the JS
    // callback registered here is never invoked.
    onStreamPreferLocal(callback.fnJS as (fileUrl: String) -> Unit)
}
fun stopRangeServerByJs() {
    stopRangeServer()
}
fun getStreamDurationByJs(): Number {
    return getStreamDuration()
}
fun getStreamContiguousEndByJs(): Number {
    return getStreamContiguousEnd()
}
fun getStreamDeliveredEndByJs(): Number {
    return getStreamDeliveredEnd()
}
/**
 * reqId, ok, dataB64 and error are passed through unchanged to fulfillRangeB64; callers send both
 * the data and the error string every time, whatever ok is.
 */
fun fulfillRangeB64ByJs(reqId: String, ok: Boolean, dataB64: String, error: String) {
    fulfillRangeB64(reqId, ok, dataB64, error)
}
fun onFileProgressByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        // invoke forwards arguments by position, so this parameter order is the order JS receives
        // them in and must match the native onFileProgress callback.
        callback.fnJS = fun(relPath: String, received: Number, size: Number, sessionId: String){
            callback.invoke(relPath, received, size, sessionId)
        }
    }
    onFileProgress(callback.fnJS as (relPath: String, received: Number, size: Number, sessionId: String) -> Unit)
}
fun onFileCompleteByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        // relPath comes before absPath in both the native callback and the JS call; swapping them
        // here would silently exchange the two paths.
        callback.fnJS = fun(relPath: String, absPath: String, sessionId: String){
            callback.invoke(relPath, absPath, sessionId)
        }
    }
    onFileComplete(callback.fnJS as (relPath: String, absPath: String, sessionId: String) -> Unit)
}
fun onFileErrorByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(relPath: String, error: String, sessionId: String){
            callback.invoke(relPath, error, sessionId)
        }
    }
    onFileError(callback.fnJS as (relPath: String, error: String, sessionId: String) -> Unit)
}
fun onFilePlaneSendUdpByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(ip: String, port: Number, dataB64: String){
            callback.invoke(ip, port, dataB64)
        }
    }
    onFilePlaneSendUdp(callback.fnJS as (ip: String, port: Number, dataB64: String) -> Unit)
}
fun onFilePlaneRelayByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(frameB64: String){
            callback.invoke(frameB64)
        }
    }
    onFilePlaneRelay(callback.fnJS as (frameB64: String) -> Unit)
}
fun setFilePlaneRelayByJs(enabled: Boolean) {
    setFilePlaneRelay(enabled)
}
fun onFileMetaReqByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        // Meta requests and responses use the same (jsonText, fromIp, fromPort) shape, so a
        // callback registered for the wrong one would not fail the cast.
        callback.fnJS = fun(jsonText: String, fromIp: String, fromPort: Number){
            callback.invoke(jsonText, fromIp, fromPort)
        }
    }
    onFileMetaReq(callback.fnJS as (jsonText: String, fromIp: String, fromPort: Number) -> Unit)
}
fun onFileMetaRespByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(jsonText: String, fromIp: String, fromPort: Number){
            callback.invoke(jsonText, fromIp, fromPort)
        }
    }
    onFileMetaResp(callback.fnJS as (jsonText: String, fromIp: String, fromPort: Number) -> Unit)
}
fun onFileAckByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        // ackOffset is passed to JS as a Number next to the done flag, with no conversion here.
        callback.fnJS = fun(fileId: String, ackOffset: Number, done: Boolean){
            callback.invoke(fileId, ackOffset, done)
        }
    }
    onFileAck(callback.fnJS as (fileId: String, ackOffset: Number, done: Boolean) -> Unit)
}
fun updateFileFastPathPeerByJs(peerIp: String, peerPort: Number) {
    updateFileFastPathPeer(peerIp, peerPort)
}
fun enableFileFastPathByJs(sessionId: String, deviceId: String, peerIp: String, peerPort: Number) {
    enableFileFastPath(sessionId, deviceId, peerIp, peerPort)
}
fun disableFileFastPathByJs() {
    disableFileFastPath()
}
fun isFileFastPathEnabledByJs(): Boolean {
    return isFileFastPathEnabled()
}
fun prepareDownloadByJs(relPath: String, fileId: String, size: Number, fileName: String, useTemp: Boolean): PrepareDownloadResult {
    return prepareDownload(relPath, fileId, size, fileName, useTemp)
}
fun resolveTempOpenDirByJs(): String {
    return resolveTempOpenDir()
}
fun resolvePublicDownloadDirByJs(): String {
    return resolvePublicDownloadDir()
}
fun cancelNativeDownloadByJs(relPath: String) {
    cancelNativeDownload(relPath)
}
fun pauseNativeDownloadByJs(relPath: String): String {
    return pauseNativeDownload(relPath)
}
fun resumeNativeDownloadByJs(relPath: String, absPath: String, offset: Number): Boolean {
    return resumeNativeDownload(relPath, absPath, offset)
}
fun readFileSliceB64ByJs(absPath: String, offset: Number, length: Number): String {
    return readFileSliceB64(absPath, offset, length)
}
fun sendNsf1MetaJsonByJs(jsonText: String, toIp: String, toPort: Number): Boolean {
    return sendNsf1MetaJson(jsonText, toIp, toPort)
}
fun sendNsf1ChunkB64ByJs(fileId: String, offset: Number, last: Boolean, dataB64: String, toIp: String, toPort: Number): Boolean {
    return sendNsf1ChunkB64(fileId, offset, last, dataB64, toIp, toPort)
}
fun startShareUploadByJs(fileId: String, absPath: String, startOffset: Number, endExclusive: Number, chunkSize: Number, toIp: String, toPort: Number, streamRange: Boolean): Boolean {
    return startShareUpload(fileId, absPath, startOffset, endExclusive, chunkSize, toIp, toPort, streamRange)
}
fun cancelShareUploadsByJs() {
    cancelShareUploads()
}
fun probeLocalFileByJs(absPath: String): FileMetaProbeResult {
    return probeLocalFile(absPath)
}
fun sendFileMetaReqByJs(relPath: String, chunkSize: Number, offset: Number, length: Number): Boolean {
    return sendFileMetaReq(relPath, chunkSize, offset, length)
}
fun startNativeDownloadByJs(relPath: String, fileName: String, useTemp: Boolean): Boolean {
    return startNativeDownload(relPath, fileName, useTemp)
}
fun probeFileMetaByJs(relPath: String): FileMetaProbeResult {
    return probeFileMeta(relPath)
}
fun tryHandleDatagramB64ByJs(dataB64: String, fromIp: String, fromPort: Number): Boolean {
    return tryHandleDatagramB64(dataB64, fromIp, fromPort)
}
fun applyFileChunkB64ByJs(fileId: String, offset: Number, dataB64: String, fromIp: String, fromPort: Number): Boolean {
    return applyFileChunkB64(fileId, offset, dataB64, fromIp, fromPort)
}
fun flushPendingDownloadAcksAllByJs() {
    flushPendingDownloadAcksAll()
}
fun configureSignalPollByJs(baseUrl: String, token: String) {
    configureSignalPoll(baseUrl, token)
}
/**
 * waitMs reaches startSignalPoll as a Number, exactly as JS supplied it.
 */
fun startSignalPollByJs(waitMs: Number) {
    startSignalPoll(waitMs)
}
fun stopSignalPollByJs() {
    stopSignalPoll()
}
fun onSignalPollBatchByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(eventsJson: String){
            callback.invoke(eventsJson)
        }
    }
    onSignalPollBatch(callback.fnJS as (eventsJson: String) -> Unit)
}
fun onSignalPollErrorByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(error: String){
            callback.invoke(error)
        }
    }
    onSignalPollError(callback.fnJS as (error: String) -> Unit)
}
fun setKeepAlivePeerByJs(sessionId: String, deviceId: String, ip: String, port: Number) {
    setKeepAlivePeer(sessionId, deviceId, ip, port)
}
fun clearKeepAlivePeerByJs(sessionId: String) {
    clearKeepAlivePeer(sessionId)
}
fun setLinkAwakeByJs(on: Boolean) {
    setLinkAwake(on)
}
fun showChatNoticeByJs(title: String, body: String) {
    showChatNotice(title, body)
}
fun clearChatNoticesByJs() {
    clearChatNotices()
}
/**
 * This always returns true, so JS can only use it to tell that this module is loaded, not that any
 * native state is set up.
 */
fun isNativeDataReady(): Boolean = true
// Accepts the callback and does nothing with it.
fun onStreamPreferLocal(callback: (String) -> Unit) {}
