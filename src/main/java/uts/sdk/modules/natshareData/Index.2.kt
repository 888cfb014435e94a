package uts.sdk.modules.natshareData

import android.util.Base64
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

fun udpFlushPacketsToJs(): Unit {
  // Cleared before the early returns so the next delivered packet can schedule a drain again;
  // packets queued while no callback is set stay queued.
  udpJsDrainScheduled = false;
  if (udpMessageCallback == null) {
    return;
  }
  if (numberEquals(udpJsPendingPackets.length, 0)) {
    return;
  }
  // Takes the whole queue in one step; packets pushed after this go into a later batch.
  val batch = udpJsPendingPackets.splice(0, udpJsPendingPackets.length);
  UTSAndroid.getDispatcher("main").async(label@ fun(_: Any?): Unit {
    // Read again on the main thread because closeUdp may have cleared it after the batch was
    // posted.
    val cb = udpMessageCallback;
    if (cb == null) {
      return;
    }
    for (i in 0 until batch.length.toInt()) {
      cb(batch[i]);
    }
    return;
  }
  );
}

fun udpDeliverPacketToJs(ip: String, port: Number, dataB64: String): Unit {
  udpJsPendingPackets.push(UdpPacket(ip, port, dataB64));
  // Only one drain is pending at a time, so a burst of packets reaches JS in one main-thread post.
  if (!udpJsDrainScheduled) {
    udpJsDrainScheduled = true;
    UTSAndroid.getDispatcher("io").async(label@ fun(_: Any?): Unit {
      udpFlushPacketsToJs();
    }
    );
  }
}

fun udpToByteArray(data: UTSArray<Number>): ByteArray {
  val len = data.length.toInt();
  val bytes = ByteArray(len);
  for (i in 0 until len) {
    // Keeps only the low 8 bits, e.g. 255 becomes -1 and 256 becomes 0.
    bytes[i] = data[i].toByte();
  }
  return bytes;
}

fun udpStopAll(): Unit {
  udpRunning = false;
  try {
    udpSocket?.close();
  }
   catch (_: Throwable) {}
  udpSocket = null;
}

fun udpProcessReceivedSlice(slice: ByteArray, ip: String, port: Number): Unit {
  if (tryHandleDatagramRaw(slice, ip, port)) {
    return;
  }
  val b64 = Base64.encodeToString(slice, B64_NO_WRAP);
  udpDeliverPacketToJs(ip, port, b64);
}

fun udpDrainPendingPackets(s: DatagramSocket, buf: ByteArray): Unit {
  var drained = 0;
  try {
    // The 1 ms timeout makes receive fail fast once the socket is empty, which ends the drain.
    s.setSoTimeout(1);
    while(drained < UDP_IO_DRAIN_BUDGET && udpRunning){
      try {
        val packet = DatagramPacket(buf, buf.size);
        s.receive(packet);
        val len = packet.getLength();
        if (len <= 0) {
          continue;
        }
        var ip = "";
        val a = packet.getAddress();
        if (a != null && a.getHostAddress() != null) {
          ip = a.getHostAddress() as String;
        }
        val port = packet.getPort();
        val slice = ByteArray(len);
        System.arraycopy(packet.getData(), packet.getOffset(), slice, 0, len);
        udpProcessReceivedSlice(slice, ip, port);
        drained++;
      }
       catch (e: SocketTimeoutException) {
        break;
      }
       catch (e: Throwable) {
        if (!udpRunning) {
          break;
        }
      }
    }
  }
   catch (_: Throwable) {}
  try {
    // 0 restores blocking receive for the main loop.
    s.setSoTimeout(0);
  }
   catch (_: Throwable) {}
  flushAllPendingDownloadAcks();
}

fun udpStartRecvLoop(s: DatagramSocket): Unit {
  UTSAndroid.getDispatcher("io").async(label@ fun(_: Any?): Unit {
    val buf = ByteArray(65535);
    while(udpRunning){
      try {
        val packet = DatagramPacket(buf, buf.size);
        s.receive(packet);
        val len = packet.getLength();
        if (len <= 0) {
          continue;
        }
        var ip = "";
        val a = packet.getAddress();
        if (a != null && a.getHostAddress() != null) {
          ip = a.getHostAddress() as String;
        }
        val port = packet.getPort();
        val slice = ByteArray(len);
        System.arraycopy(packet.getData(), packet.getOffset(), slice, 0, len);
        udpProcessReceivedSlice(slice, ip, port);
        udpDrainPendingPackets(s, buf);
      }
       catch (_: Throwable) {
        // Closing the socket makes receive throw; errors while still running are ignored and the
        // loop continues.
        if (!udpRunning) {
          break;
        }
      }
    }
    return;
  }
  );
}

// ==================== 通用基础 ====================

fun getLocalIp(): String {
  return getLanIp();
}

// ==================== UDP ====================

fun isUdpBound(): Boolean {
  return udpSocket != null && udpRunning;
}

fun bindUdp(port: Number): UdpBindResult {
  udpStopAll();
  var socket: DatagramSocket? = null;
  val p = port.toInt();
  // A port of 0 or less lets the system pick one, reported back through getLocalPort.
  if (p > 0) {
    socket = DatagramSocket(p);
  } else {
    socket = DatagramSocket();
  }
  socket.setReuseAddress(true);
  socket.setBroadcast(true);
  try {
    socket.setReceiveBufferSize(4 * 1024 * 1024);
  }
   catch (_: Throwable) {}
  udpSocket = socket;
  udpRunning = true;
  udpStartRecvLoop(socket);
  return UdpBindResult(getLanIp(), socket.getLocalPort());
}

fun sendUdpB64(ip: String, port: Number, dataB64: String): Unit {
  if (udpSocket == null) {
    throw UTSError("udp not bound");
  }
  val raw = Base64.decode(dataB64, B64_NO_WRAP);
  val addr = InetAddress.getByName(ip);
  val packet = DatagramPacket(raw, raw.size, addr, port.toInt());
  udpSocket!!.send(packet);
}

fun sendUdp(ip: String, port: Number, data: UTSArray<Number>): Unit {
  val b64 = Base64.encodeToString(udpToByteArray(data), B64_NO_WRAP);
  sendUdpB64(ip, port, b64);
}

fun onUdp(callback: (packet: UdpPacket) -> Unit): Unit {
  udpMessageCallback = callback;
}

fun closeUdp(): Unit {
  // Cleared first so batches already posted to the main thread are dropped.
  udpMessageCallback = null;
  udpStopAll();
}
