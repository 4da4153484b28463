package com.bw.host;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stand-in for the acquirer host that com.bw.emvcore.Msg talks to (not the real host): a small TCP
 * server on the loopback address that reads Msg's frames ([LEN hi][LEN lo][TYPE], then items
 * [TAG hi][TAG lo][L hi][L lo][value]) and answers each in the same form, one frame at a time, on
 * as many frames as the connection carries.
 * - authorisation (TYPE 0) and financial (TYPE 1) requests: the amount 9F02 (item 145, n12 BCD) up
 *   to the limit is approved: response code "00" (item 151) with a new 6-digit authorisation code
 *   (item 150); above it "51", without a readable amount "05", both without an authorisation code.
 *   Reply TYPE 2.
 * - reversal 8, confirmation 3, advice 7/5, batch records 4/5, reconciliation 6: counted and
 *   acknowledged with a frame of the same TYPE holding only item 80 (message type).
 * - parameter update 14: the records of the update file, reply [TYPE 14] then per kind a group
 *   [RecordType 1][RecordNum 2][RecordLen 2] and RecordNum x [op 1][record].
 * Update file: text lines "KIND OP HEX" (blank lines and lines starting with # are skipped), KIND
 * capk (type 1, 281-byte record: RID KeyID HashInd ArithInd ModulLen Modul(248) ExponentLen
 * Exponent(3) CheckSum(20)), except (type 3, 12 bytes: PAN(10) PAN sequence number, compare length)
 * or revoke (type 4, 9 bytes: RID, CA key index, certificate serial number); OP add, delete or
 * modify. At most 5000 bytes in all (Msg's limit).
 * Start: AcquirerHost PORT LIMIT [UPDATE-FILE], LIMIT in minor units of the currency.
 */
public class AcquirerHost {
	private static final List<String> KINDS = List.of("", "capk", "", "except", "revoke");
	private static final int[] RECLEN = {0, 281, 0, 12, 9};
	private static final List<String> OPS = List.of("add", "delete", "modify");

	private final ServerSocket server;
	private final long limit;
	private final byte[] update;
	private int authCount = 0;
	/** frames received, by TYPE */
	public final int[] received = new int[256];

	public static void main(String[] args) throws Exception {
		AcquirerHost host = start(Integer.parseInt(args[0]), Long.parseLong(args[1]), args.length > 2 ? args[2] : null);
		System.out.println("acquirer host stand-in on 127.0.0.1:" + host.port() + ", approves up to " + args[1]);
		host.thread.join();
	}

	private Thread thread;

	/** Listens on the loopback port (0: a free one) and serves in a daemon thread. */
	public static AcquirerHost start(int port, long limit, String updateFile) throws IOException {
		AcquirerHost host = new AcquirerHost(port, limit, updateFile);
		host.thread = new Thread(host::serve, "acquirer-host");
		host.thread.setDaemon(true);
		host.thread.start();
		return host;
	}

	private AcquirerHost(int port, long limit, String updateFile) throws IOException {
		this.limit = limit;
		this.update = updateFile == null ? new byte[] {14} : readUpdate(Files.readAllLines(Paths.get(updateFile)));
		this.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	private static byte[] readUpdate(List<String> lines) {
		ByteArrayOutputStream[] recs = new ByteArrayOutputStream[KINDS.size()];
		int[] n = new int[KINDS.size()];
		for (String line : lines) {
			String[] f = line.trim().split("\\s+");
			if (f[0].isEmpty() || f[0].startsWith("#"))
				continue;
			int type = f.length == 3 ? KINDS.indexOf(f[0]) : -1, op = f.length == 3 ? OPS.indexOf(f[1]) : -1;
			if (type <= 0 || op < 0 || f[2].length() != 2 * RECLEN[type])
				throw new IllegalArgumentException("update file: bad line: " + line);
			if (recs[type] == null)
				recs[type] = new ByteArrayOutputStream();
			recs[type].write(op);
			recs[type].write(hex(f[2]), 0, RECLEN[type]);
			n[type]++;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(14);
		for (int type = 1; type < n.length; type++) {
			if (n[type] == 0)
				continue;
			body.write(type);
			body.write(n[type] >> 8);
			body.write(n[type]);
			body.write(RECLEN[type] >> 8);
			body.write(RECLEN[type]);
			body.write(recs[type].toByteArray(), 0, recs[type].size());
		}
		if (body.size() > 5000)
			throw new IllegalArgumentException("update file: more than 5000 bytes");
		return body.toByteArray();
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				while (true) {
					byte[] frame = new byte[in.readUnsignedShort()];
					in.readFully(frame);
					out.write(answer(frame));
					out.flush();
				}
			} catch (EOFException e) {
				// the terminal closed the connection
			} catch (IOException | RuntimeException e) {
				if (!server.isClosed())
					System.err.println("acquirer host: " + e);
			}
		}
	}

	/** The value of the first item Tag of the frame (TYPE first), else null. */
	private static byte[] item(byte[] frame, int tag) {
		for (int i = 1; i + 4 <= frame.length; ) {
			int t = ((frame[i] & 0xff) << 8) | (frame[i + 1] & 0xff);
			int len = ((frame[i + 2] & 0xff) << 8) | (frame[i + 3] & 0xff);
			i += 4;
			if (len > frame.length - i)
				break;
			if (t == tag)
				return java.util.Arrays.copyOfRange(frame, i, i + len);
			i += len;
		}
		return null;
	}

	private synchronized byte[] answer(byte[] frame) {
		int type = frame.length > 0 ? frame[0] & 0xff : 255;
		received[type]++;
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		if (type == 14) {
			reply.write(update, 0, update.length);
		} else if (type == 0 || type == 1) {
			String rsp, code = null;
			long amount = -1;
			try {
				byte[] amt = item(frame, 145);
				if (amt != null && amt.length == 6)
					amount = Long.parseLong(new java.math.BigInteger(1, amt).toString(16));
			} catch (NumberFormatException e) {
				amount = -1;
			}
			if (amount < 0)
				rsp = "05";
			else if (amount > limit)
				rsp = "51";
			else {
				rsp = "00";
				code = String.format("%06d", ++authCount % 1000000);
			}
			reply.write(2);
			if (code != null)
				addItem(reply, 150, code.getBytes());
			addItem(reply, 151, rsp.getBytes());
		} else {
			reply.write(type);
			addItem(reply, 80, new byte[] {(byte) type});
		}
		byte[] body = reply.toByteArray();
		byte[] out = new byte[2 + body.length];
		out[0] = (byte) (body.length >> 8);
		out[1] = (byte) body.length;
		System.arraycopy(body, 0, out, 2, body.length);
		return out;
	}

	private static void addItem(ByteArrayOutputStream out, int tag, byte[] value) {
		out.write(tag >> 8);
		out.write(tag);
		out.write(value.length >> 8);
		out.write(value.length);
		out.write(value, 0, value.length);
	}
}
