package com.bw.help.appfun;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * Replacement of the outside library com.bw.help.appfun (not the original): one TCP client
 * connection on java.net.Socket with the return conventions Msg tests. netConnect gives 1 when
 * connected, else 5010; netSend and netRecv give 5012 on an error (netRecv 5011 on a timeout),
 * else the byte count.
 */
public class Socket {
	private java.net.Socket socket = null;

	public int netConnect(String ip, String port) {
		netClose();
		try {
			socket = new java.net.Socket();
			socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), 3000);
			return 1;
		} catch (IOException | RuntimeException e) {
			netClose();
			return 5010;
		}
	}

	public int netSend(byte[] buf, int len) {
		try {
			socket.getOutputStream().write(buf, 0, len);
			socket.getOutputStream().flush();
			return len;
		} catch (IOException | RuntimeException e) {
			return 5012;
		}
	}

	public int netRecv(byte[] buf, int maxLen, int timeout) {
		try {
			socket.setSoTimeout(timeout);
			int n = socket.getInputStream().read(buf, 0, maxLen);
			return n < 0 ? 5012 : n;
		} catch (SocketTimeoutException e) {
			return 5011;
		} catch (IOException | RuntimeException e) {
			return 5012;
		}
	}

	public int netClose() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		socket = null;
		return 0;
	}
}
