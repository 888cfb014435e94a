package uts.sdk.modules.natshareData

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONObject

// Incoming meta messages and the native range pull state machine of the NAT share download pipeline.
private var fileErrorCb: ((String, String, String) -> Unit)? = null
private var fileMetaReqCb: ((String, String, Number) -> Unit)? = null
private var fpEnabled: Boolean = false
private var rangeRunning: Boolean = false
private var streamPipeGen: Int = 0
private val RANGE_WAIT_MS: Int = 120000
private val RANGE_META_WAIT_MS: Int = 45000
private val RANGE_DATA_STALL_MS: Int = 60000
// Idle time without DATA after which the stuck transfer is dropped and the rest of the range requested again.
private val RANGE_DATA_STALL_REMETA_MS: Int = 6000
private val streamPullSlots: Semaphore = Semaphore(1)
private var streamRelPath: String = ""
private val rangeReplies: ConcurrentHashMap<String, RangeReplyBox> = ConcurrentHashMap()
private val rangeSeq: AtomicInteger = AtomicInteger(0)
private val nativeRangeLock: ReentrantLock = ReentrantLock()
private var fpSessionId: String = ""
private val jobsByRel: ConcurrentHashMap<String, DlJob> = ConcurrentHashMap()
private val jobsByFileId: ConcurrentHashMap<String, DlJob> = ConcurrentHashMap()
private val cancelledRelPaths: ConcurrentHashMap<String, String> = ConcurrentHashMap()
private val NSF_ACK: Int = 2600
private val rangePullsByKey: ConcurrentHashMap<String, NativeRangePull> = ConcurrentHashMap()
private val rangePullsByFileId: ConcurrentHashMap<String, NativeRangePull> = ConcurrentHashMap()
/**
 * Returns false only when parsing or handling throws; every other message, including unknown ops,
 * counts as handled.
 */
fun handleNsf1Meta(jsonText: String, fromIp: String, fromPort: Number, sessionId: String): Boolean {
	val s = sessionId;
	try {
		val j = JSONObject(jsonText);
		val op = j.optString("op", "");
		var relPath = j.optString("relPath", "");
		if (op == "CANCEL") {
			if (j.optString("scope", "") == "stream") {
				cancelStreamShareUploads();
			} else {
				cancelAllShareUploads();
			}
			return true;
		}
		if (op == "REQ") {
			// Captured into a local so the callback that was set on arrival is the one invoked on
			// the main dispatcher.
			val metaReqCb = fileMetaReqCb;
			if (metaReqCb != null) {
				UTSAndroid.getDispatcher("main").async(fun(_: Any?): Unit {
					metaReqCb.invoke(jsonText, fromIp, fromPort)
				});
			}
			return true;
		}
		if (op == "ERR") {
			var errText = j.optString("error", "下载失败");
			// Fails every pending range pull for this path before telling the UI, so blocked pull
			// threads stop waiting.
			failPullsForRel(relPath, errText);
			val errSess = if (sessionId.length > 0) {
				s;
			} else {
				fpSessionId;
			}
			UTSAndroid.getDispatcher("main").async(fun(_: Any?): Unit {
				if (fileErrorCb != null) {
					fileErrorCb?.invoke(relPath, errText, errSess)
				}
			});
			return true;
		}
		if (op != "RESP") {
			return true;
		}
		// A reply for a path the user already cancelled is dropped without an ACK.
		if (cancelledRelPaths.containsKey(relPath)) {
			return true;
		}
		val fileId = j.optString("fileId", "");
		val fileName = j.optString("name", "download");
		val fileSize = j.optDouble("size", 0.0);
		// -1 marks a reply that carries no range, so it never matches a range pull key.
		val rmOffset = if (j.has("offset")) {
			j.optDouble("offset", 0.0);
		} else {
			-1.0;
		};
		val rmLen = if (j.has("length")) {
			j.optDouble("length", 0.0);
		} else {
			-1.0;
		};
		var pull: NativeRangePull? = null;
		if (rmOffset >= 0 && rmLen >= 0) {
			val pull_key = rangePullKey(relPath, rmOffset, rmLen);
			pull = rangePullsByKey.get(pull_key);
		}
		// Fallback: the first pull for this path still waiting for a fileId. A stall re-request
		// clears fileId so the new reply lands here.
		if (pull == null) {
			val pullKeys = Collections.list(rangePullsByKey.keys());
			var ki = 0;
			while(ki < pullKeys.size){
				val pk = pullKeys.get(ki);
				val p = rangePullsByKey.get(pk);
				if (p != null && p.relPath == relPath && p.fileId.length == 0) {
					pull = p;
					break;
				}
				ki++;
			}
		}
		if (pull != null) {
			pull.fileId = fileId;
			pull.fileSize = fileSize;
			pull.fileName = fileName;
			if (sessionId.length > 0) {
				pull.sessionId = s;
			}
			if (fromIp.length > 0 && fromPort > 0) {
				pull.peerIp = fromIp;
				pull.peerPort = fromPort;
			}
			if (fileId.length > 0) {
				rangePullsByFileId.put(fileId, pull);
			}
			// A meta-only pull, or one asking for zero bytes, is complete once the metadata is
			// known.
			if (pull.metaOnly || pull.rangeLength <= 0) {
				finishRangePull(pull, true, "");
			}
			return true;
		}
		val ssess = if (sessionId.length > 0) {
			s;
		} else {
			fpSessionId;
		};
		val job = jobsByRel.get(dlJobKey(ssess, relPath));
		// A job stored under the stream session's key is used when none exists under the replying
		// session.
		val jobFb = if (job == null && ssess != fpSessionId) {
			jobsByRel.get(dlJobKey(fpSessionId, relPath));
		} else {
			job;
		};
		val jobActive = jobFb != null && !jobFb.cancelled;
		// True for a range reply that does not cover the whole file; offset 0, length 1000 with
		// size 5000 counts, offset 0, length 5000 does not.
		val isRangeMetaExtra = rmOffset >= 0.0 && rmLen >= 0.0 && (rmOffset != 0.0 || rmLen != fileSize);
		if (!jobActive && isRangeMetaExtra) {
			if (fileId.length > 0) {
				try {
					// With no active job, a final ACK at the offered offset ends the sender's
					// transfer, so no data arrives for nobody.
					val ackBuf = encodeAckPlain(fileId, rmOffset, true);
					sendNsf1(NSF_ACK, ackBuf, fromIp, fromPort, if (sessionId.length > 0) {
						s;
					} else {
						fpSessionId;
					});
				} catch (ackErr: Throwable) {
				}
			}
			return true;
		}
		if (jobFb != null && !jobFb.cancelled) {
			if (jobFb.fos == null) {
				val prep = prepareDownload(relPath, fileId, fileSize, fileName, false);
				if (!prep.ok) {
					UTSAndroid.getDispatcher("main").async(fun(_: Any?): Unit {
						if (fileErrorCb != null) {
							fileErrorCb?.invoke(relPath, prep.error, ssess)
						}
					});
					return true;
				}
				val j2 = jobsByRel.get(dlJobKey(fpSessionId, relPath));
				val jj = j2;
				if (jj != null && fromIp.length > 0 && fromPort > 0) {
					jj.peerIp = fromIp;
					jj.peerPort = fromPort;
				}
				postFileMetaResp(jsonText, fromIp, fromPort);
				flushAllPendingDownloadAcks();
				return true;
			}
			if (ssess.length > 0) {
				jobFb.sessionId = ssess;
			}
			if (fromIp.length > 0 && fromPort > 0) {
				jobFb.peerIp = fromIp;
				jobFb.peerPort = fromPort;
			}
			if (fileId.length > 0) {
				// The reply assigned a new fileId, so the old mapping is dropped before the new
				// one is stored.
				if (jobFb.fileId.length > 0 && jobFb.fileId != fileId) {
					jobsByFileId.remove(jobFb.fileId);
				}
				if (jobFb.fileId != fileId || jobsByFileId.get(fileId) == null) {
					jobFb.fileId = fileId;
					jobFb.size = fileSize;
					jobsByFileId.put(fileId, jobFb);
					// Chunks that arrived before this fileId was known are fed to the job now.
					replayEarlyChunksForJob(jobFb);
				}
			}
			postFileMetaResp(jsonText, fromIp, fromPort);
			flushAllPendingDownloadAcks();
			return true;
		}
		val prep2 = prepareDownload(relPath, fileId, fileSize, fileName, false);
		if (!prep2.ok) {
			UTSAndroid.getDispatcher("main").async(fun(_: Any?): Unit {
				if (fileErrorCb != null) {
					fileErrorCb?.invoke(relPath, prep2.error, ssess)
				}
			});
			return true;
		}
		val job2 = jobsByRel.get(dlJobKey(ssess, relPath));
		if (job2 != null) {
			if (ssess.length > 0) {
				job2.sessionId = ssess;
			}
			if (fromIp.length > 0 && fromPort > 0) {
				job2.peerIp = fromIp;
				job2.peerPort = fromPort;
			}
		}
		postFileMetaResp(jsonText, fromIp, fromPort);
		flushAllPendingDownloadAcks();
	}
	catch (metaErr: Throwable) {
		return false;
	}
	return true;
}
fun failPullsForRel(rel: String, err: String): Unit {
	val keys = Collections.list(rangePullsByKey.keys());
	var i = 0;
	while(i < keys.size){
		val k = keys.get(i);
		val p = rangePullsByKey.get(k);
		if (p != null && p.relPath == rel) {
			finishRangePull(p, false, err);
		}
		i++;
	}
}
fun nativePullRange(offset: Number, length: Number): RangeReplyBox? {
	var acquired = false;
	try {
		// Polls the single pull slot every 15 ms for up to 180 s, so only one range pull runs at a
		// time.
		val deadline = System.currentTimeMillis() + 180000;
		while(true){
			if (streamPullSlots.tryAcquire()) {
				acquired = true;
				break;
			}
			if (System.currentTimeMillis() >= deadline) {
				break;
			}
			try {
				Thread.sleep(15);
			}
			catch (sleepSlotErr: Throwable) {
			}
		}
	}
	catch (slotErr: Throwable) {
	}
	// A slot timeout yields a failed box; null is reserved for range streaming being unavailable.
	if (!acquired) {
		val timeoutBox = RangeReplyBox();
		timeoutBox.done = true;
		timeoutBox.ok = false;
		timeoutBox.error = "pull slot timeout";
		return timeoutBox;
	}
	try {
		return nativePullRangeLocked(offset, length);
	}
	finally {
		streamPullSlots.release();
	}
}
fun nativePullRangeLocked(offset: Number, length: Number): RangeReplyBox? {
	var reqId = "";
	var pipeGen = 0;
	lateinit var pull: NativeRangePull;
	// Only registration and the request are done under the lock; the wait runs unlocked so the
	// meta and data handlers can update the pull.
	nativeRangeLock.lock();
	try {
		if (streamRelPath.length == 0 || !fpEnabled || !hasAesKey() || !rangeRunning) {
			return null;
		}
		reqId = "r" + rangeSeq.getAndIncrement();
		val p = NativeRangePull();
		p.relPath = streamRelPath;
		p.sessionId = fpSessionId;
		p.peerIp = peerSendIp();
		p.peerPort = peerSendPort();
		p.rangeStart = offset;
		p.rangeLength = length;
		p.receivedAbs = offset;
		p.lastAckAbs = offset;
		p.metaOnly = length <= 0;
		p.reqId = reqId;
		p.key = rangePullKey(streamRelPath, offset, length);
		rangePullsByKey.put(p.key, p);
		pull = p;
		if (!sendFileMetaReq(streamRelPath, preferredNsfChunkSize(peerSendIp()), offset, length)) {
			finishRangePull(p, false, "send META failed");
			return rangeReplies.remove(reqId);
		}
	}
	finally {
		nativeRangeLock.unlock();
	}
	// A later change of streamPipeGen ends this wait as "range server stopped".
	pipeGen = streamPipeGen;
	// The meta-only wait is capped at 15 s; a data range gets 120 s in total.
	val deadlineMs = System.currentTimeMillis() + (if (pull.metaOnly) {
		15000;
	} else RANGE_WAIT_MS);
	var lastTick = System.currentTimeMillis();
	var lastRecvSnapshot: Number = pull.receivedAbs;
	var lastRecvTs = System.currentTimeMillis();
	var stallChunkStart: Number = 0;
	var metaResent = false;
	var dataReqResent = false;
	var phaseDeadlineMs = System.currentTimeMillis() + RANGE_META_WAIT_MS;
	while(true){
		val hit = rangeReplies.remove(reqId);
		if (hit != null && hit.done) {
			return hit;
		}
		if (!rangeRunning || pull.done || streamPipeGen != pipeGen) {
			if (!pull.done) {
				finishRangePull(pull, false, "range server stopped");
			}
			break;
		}
		val now = System.currentTimeMillis();
		if (pull.receivedAbs > lastRecvSnapshot) {
			lastRecvSnapshot = pull.receivedAbs;
			lastRecvTs = now;
			stallChunkStart = 0;
			dataReqResent = false;
		}
		if (pull.fileId.length == 0) {
			// The request is sent once more 6 s before the meta deadline, 39 s after it opens.
			if (!metaResent && now >= phaseDeadlineMs - 6000) {
				sendFileMetaReq(streamRelPath, preferredNsfChunkSize(peerSendIp()), pull.rangeStart, pull.rangeLength);
				metaResent = true;
			}
			if (now >= phaseDeadlineMs) {
				finishRangePull(pull, false, "META timeout");
				break;
			}
		}
		else {
			// The range is [rangeStart, rangeStart + rangeLength); start 1000 and length 4000 end
			// at 5000.
			val rangeEnd = pull.rangeStart + pull.rangeLength;
			if (pull.receivedAbs < rangeEnd) {
				val dataIdleMs = now - lastRecvTs;
				if (stallChunkStart <= 0 && dataIdleMs >= RANGE_DATA_STALL_REMETA_MS) {
					stallChunkStart = now;
				}
				if (!dataReqResent && dataIdleMs >= RANGE_DATA_STALL_REMETA_MS) {
					// Close the stuck transfer with a final ACK, then request the remaining bytes again.
					val resumeAbs = pull.receivedAbs;
					// With 3000 bytes received of the range ending at 5000, the request asks again
					// for 2000 bytes from 3000.
					val remaining = rangeEnd - resumeAbs;
					try {
						sendNsf1(NSF_ACK, encodeAckPlain(pull.fileId, pull.receivedAbs, true), if (pull.peerIp.length > 0) {
							pull.peerIp;
						} else peerSendIp(), if (pull.peerPort > 0) {
							pull.peerPort;
						} else peerSendPort(), pull.sessionId);
					}
					catch (ackErr: Throwable) {
					}
					// Clearing fileId returns the loop to the meta phase with a fresh 45 s
					// deadline.
					rangePullsByFileId.remove(pull.fileId);
					pull.fileId = "";
					stallChunkStart = 0;
					phaseDeadlineMs = now + RANGE_META_WAIT_MS;
					if (remaining > 0) {
						sendFileMetaReq(streamRelPath, preferredNsfChunkSize(peerSendIp()), resumeAbs, remaining);
					}
					lastRecvTs = now;
					metaResent = false;
					// Only one re-request until data moves again; after that, 60 s without
					// progress fails the pull.
					dataReqResent = true;
				}
				else if (dataIdleMs >= RANGE_DATA_STALL_MS) {
					finishRangePull(pull, false, "DATA stall");
					break;
				}
			}
		}
		if (now >= deadlineMs) {
			break;
		}
		if (now - lastTick >= 2000) {
			lastTick = now;
		}
		try {
			Thread.sleep(15);
		}
		catch (spinErr: Throwable) {
		}
	}
	if (!pull.done) {
		finishRangePull(pull, false, "range timeout");
	}
	// A reply recorded for reqId wins over the pull's own buffered state.
	var finalHit = rangeReplies.remove(reqId);
	if (finalHit != null) {
		return finalHit;
	}
	if (pull.ok) {
		val rb = RangeReplyBox();
		rb.done = true;
		rb.ok = true;
		rb.error = "";
		rb.data = pull.buf.toByteArray();
		rb.fileSize = pull.fileSize;
		rb.fileName = pull.fileName;
		return rb;
	}
	finalHit = RangeReplyBox();
	finalHit.done = true;
	finalHit.ok = false;
	finalHit.error = if (pull.error.length > 0) {
		pull.error;
	} else "range aborted";
	finalHit.data = null;
	finalHit.fileSize = pull.fileSize;
	finalHit.fileName = pull.fileName;
	return finalHit;
}
