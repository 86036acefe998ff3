/*
 * Runs one request to the stat server on its own thread. The caller sets host, port and the
 * finished frame, then starts the thread. run connects with a 10 s timeout, reports
 * socketConnected and sends the frame. It then reads one reply through readFrame, which checks the
 * header and checksum and unmasks the data, and parse turns that data into a map. Any failure
 * along the way ends in socketDisconnect; otherwise the socket is closed and the map goes to
 * socketReceive.
 */
package com.mo8.stat;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * 与统计服务器的一次请求：连接，发出 StasticManager 组好的帧，读回应答帧，校验、解析后交给回调。
 *
 * 帧（请求与应答相同，数字均为低字节在前）：
 * <pre>
 * u16 帧总长 | u8 1 | u8 校验 | u8 4（加密类型） | 数据（每字节 ^ 181）
 * 校验 = (数据[0] + 4) ^ 数据[1] ^ ... ^ 数据[n-1] 的低字节（数据为异或后的字节，有符号）
 * 数据解密后 = u8 命令 + 内容
 * </pre>
 * 应答内容，字符串 str = u16 字节数 + UTF-8：
 * <pre>
 * 13  User_ID u32
 * 100 id_server str, id_port u16, info_server str, info_port u16, click_server str, click_port u16
 * 5   version u16, popdate u8, is_collect u8, is_slient u8, apksize u32,
 *     apkdl str, versionName str, updateinfo str, datadl str（version 为 0 表示没有发布）
 * 6   token u32
 * </pre>
 * 整数字段放 Integer，User_ID、apksize、token 放 Long，另有 "Command"（Integer）。
 * 服务器拒绝时不应答直接断开；连不上、断开、校验失败或命令不符都回调 socketDisconnect。
 */
public class ServerThread extends Thread {
	private static final int TIMEOUT = 10000;

	private final SocketCallback callback;
	private final int command;
	/**
	 * ip, port and data are plain fields that run reads on the new thread, so all three must be
	 * set before start().
	 */
	private String ip;
	private int port;
	private byte[] data;

	public ServerThread(SocketCallback callback, int command) {
		this.callback = callback;
		this.command = command;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** 要发送的整帧 */
	public void write(byte[] data) {
		this.data = data;
	}

	@Override
	public void run() {
		Map<String, Object> map;
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(ip, port), TIMEOUT);
			// The same 10 s limit then applies to each read, so a server that accepts the
			// connection but never replies ends in a timeout and socketDisconnect rather than a
			// hung thread.
			socket.setSoTimeout(TIMEOUT);
			callback.socketConnected();
			OutputStream out = socket.getOutputStream();
			out.write(data);
			out.flush();
			map = parse(readFrame(new DataInputStream(socket.getInputStream())));
		} catch (Exception e) {
			AnLog.e(getClass(), "command " + command + ": " + e);
			callback.socketDisconnect();
			return;
		} finally {
			IOUtils.closeQuietly(socket);
		}
		// socketReceive is called outside the try, after the socket is closed, so an exception
		// thrown by the callback is not turned into socketDisconnect.
		callback.socketReceive(map);
	}

	/**
	 * 读一帧，校验后返回解密的数据（命令 + 内容）
	 */
	static byte[] readFrame(DataInputStream in) throws IOException {
		// The length is little-endian: bytes 0x20 0x00 give 32. It counts the two length bytes,
		// the three header bytes and the body, so the body is length - 5 bytes. Below 6 there
		// would be no command byte.
		int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
		if (length < 6) {
			throw new IOException("bad length " + length);
		}
		byte[] head = new byte[3];
		in.readFully(head);
		byte[] body = new byte[length - 5];
		in.readFully(body);
		// The checksum runs over the masked bytes as signed values: body {1, 2} gives (1 + 4) ^ 2
		// = 7, so head[1] must be 7.
		int xor = body[0] + 4;
		for (int i = 1; i < body.length; i++) {
			xor ^= body[i];
		}
		// head[0] must be 1 and head[2] must be 4, the fixed bytes the frame format puts there.
		if (head[0] != 1 || head[2] != 4 || head[1] != (byte) xor) {
			throw new IOException("bad frame");
		}
		// Unmasking comes after the check, because the checksum is computed over the bytes as
		// sent.
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) (181 ^ body[i]);
		}
		return body;
	}

	/**
	 * 按上面的应答格式解析；应答过短时 ByteBuffer 抛出 BufferUnderflowException
	 */
	private Map<String, Object> parse(byte[] body) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
		Map<String, Object> map = new HashMap<String, Object>();
		// The first decrypted byte must echo the command this thread was created for. Any other
		// value throws, and run turns that into socketDisconnect.
		int cmd = b.get() & 0xFF;
		if (cmd != command) {
			throw new IOException("command " + cmd + " for " + command);
		}
		map.put(StasticEnviroment.COMMAND, cmd);
		// A command without a case leaves the map holding only the Command entry.
		switch (cmd) {
		case StasticEnviroment.COMMAND_FETCH_USER:
			map.put(StasticEnviroment.USER_ID, u32(b));
			break;
		case StasticEnviroment.COMMAND_FETCH_SERVERS:
			map.put(StasticEnviroment.ID_SERVER, str(b));
			map.put(StasticEnviroment.ID_PORT, u16(b));
			map.put(StasticEnviroment.INFO_SERVER, str(b));
			map.put(StasticEnviroment.INFO_PORT, u16(b));
			map.put(StasticEnviroment.CLICK_SERVER, str(b));
			map.put(StasticEnviroment.CLICK_PORT, u16(b));
			break;
		case StasticEnviroment.COMMAND_UPDATE:
			map.put(StasticEnviroment.VERSION, u16(b));
			map.put(StasticEnviroment.POP_UPDATE, b.get() & 0xFF);
			map.put(StasticEnviroment.IS_COLLECT, b.get() & 0xFF);
			map.put(StasticEnviroment.IS_SLIENT, b.get() & 0xFF);
			map.put(StasticEnviroment.APKSIZE, u32(b));
			map.put(StasticEnviroment.APKDL, str(b));
			map.put(StasticEnviroment.VERSIONNAME, str(b));
			map.put(StasticEnviroment.updateInfo, str(b));
			map.put(StasticEnviroment.DATADL, str(b));
			break;
		case StasticEnviroment.COMMAND_TOKEN:
			map.put(StasticEnviroment.TOKEN, u32(b));
			break;
		}
		return map;
	}

	private static int u16(ByteBuffer b) {
		// The mask makes the short unsigned: bytes 0xFF 0xFF give 65535 instead of -1.
		return b.getShort() & 0xFFFF;
	}

	private static Long u32(ByteBuffer b) {
		// Masking into a long keeps values from 2^31 upward positive: bytes FF FF FF FF give
		// 4294967295.
		return b.getInt() & 0xFFFFFFFFL;
	}

	private static String str(ByteBuffer b) throws IOException {
		// If the length is larger than the bytes left, get throws BufferUnderflowException, which
		// run catches like any other Exception.
		byte[] s = new byte[u16(b)];
		b.get(s);
		return new String(s, "UTF-8");
	}
}
