/*
 * Registers the device with remote servers and exchanges commands with them over a framed binary
 * protocol, storing the replies in the "userinfo" SharedPreferences. On construction it loads a
 * stored User_ID and, if that is zero, starts a request for one. Each request method writes a
 * payload with ProtocolOutputStream, puts a command byte in front, XORs every byte with 181, then
 * adds a two-byte total length, a byte 1, a checksum byte and a byte 4 before handing the frame to
 * a ServerThread or StasticThread and starting it. Replies arrive in DefaultCallback, which
 * updates the static userID, server addresses, update flags and version details, and posts Handler
 * messages that chain one request into the next.
 */
package com.mo8.stat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.client.HttpRequest;
import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.andashi.utils.ProtocolOutputStream;
import com.mo8.autoboot.R;
import com.mo8.autoboot.svc.DataSyncSvc;
import com.mo8.autoboot.utils.DbHelper;
import com.mo8.autoboot.utils.SharedPrefreUtils;
import com.mo8.download.netstate.NetWorkUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

/**
 * 统计管理器
 */
public class StasticManager {
	private static DbUtils dbUtils;
	/**
	 * Read by getURL and isNewUser and written by DefaultCallback; holds User_ID, the three
	 * host/port pairs and the update flags.
	 */
	public SharedPreferences stasticStore;
	private static StasticManager stasticManager;
	/**
	 * Zero means no ID has been assigned yet. It is sent as the first four bytes of most requests
	 * and replaced only by a nonzero ID from a reply.
	 */
	public volatile static long userID = 0;
	/**
	 * Cleared when a command 9 reply arrives.
	 */
	public static boolean running = false;
	/**
	 * Static and reassigned each time an instance is built; DefaultCallback uses it for
	 * preferences, strings and the files directory.
	 */
	private static Context context;

	/**
	 * Lazily creates one shared instance; later calls return that instance and ignore their
	 * context argument.
	 */
	public static StasticManager getStasticManager(Context context) {
		if (null == stasticManager) {
			stasticManager = new StasticManager(context);
		}
		return stasticManager;
	}

	private StasticManager(Context ctx) {
		context = ctx;
		// 初始化设备信息
		DeviceInfo.initDeviceInfo(ctx);
		// 初始化统计对象
		stasticStore = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// Falls back to the current static value, so a missing key keeps whatever ID is already in
		// memory.
		userID = stasticStore.getLong("User_ID", userID);
		dbUtils = DbHelper.getDbUtils(ctx);
		// 如果没有用户ID
		if (0 == userID) {
			// 从服务器拿用户ID
			getUserID();
		}
	}

	/**
	 * 获取或者分配userID(Command=13)
	 */
	public void getUserID() {
		// 如果没有userID
		if (0 == userID) {

			// 拿到id服务器地址
			SparseArray<String> result = getURL(1);
			// 如果没有拿到id服务器地址
			if (result.get(1).equals("-1")) {
				// 拿地址
				fetchServerUrl();
			} else {
				// 有地址直接拿id
				ServerThread serverThread = new ServerThread(new DefaultCallback(), StasticEnviroment.COMMAND_FETCH_USER);
				// The host and port come from preferences or getURL's defaults; a stored port that
				// is not numeric makes parseInt throw out of this method.
				serverThread.setIp(result.get(1));
				serverThread.setPort(Integer.parseInt(result.get(2)));

				ProtocolOutputStream pos = new ProtocolOutputStream();
				try {
					// 00 00 00 00
					pos.writeUnsignedInt(0L);
					// Seconds since the epoch, written as an unsigned 32-bit value.
					long currentTime = System.currentTimeMillis() / 1000;
					// current time
					pos.writeUnsignedInt(currentTime);
					// app id
					pos.writeUnsignedShort(StasticEnviroment.Unins_AppID);
					// version id
					pos.writeUnsignedShort(StasticEnviroment.Unins_verID);
					// channel id
					pos.writeUnsignedShort(StasticEnviroment.Unins_channelID);
					// six macAddress
					pos.write(DeviceInfo.macAddress, 0, DeviceInfo.macAddress.length);
					// imei list size
					pos.write(IOUtils.intToByteArray(DeviceInfo.imeiList.size()), 0, 1);
					// Each IMEI is written as one length byte (the first byte of intToByteArray's
					// result) followed by its UTF-8 bytes; the count byte before the loop works
					// the same way.
					for (String s : DeviceInfo.imeiList) {
						byte[] temp = EncodingUtils.getBytes(s, "UTF-8");
						// imei length
						pos.write(IOUtils.intToByteArray(temp.length), 0, 1);
						pos.write(temp);
					}

					ProtocolOutputStream sendPos = new ProtocolOutputStream();
					// Kept only so the unmasked payload can be logged below.
					byte[] buf = pos.toByteArray();
					ProtocolOutputStream tempPos = new ProtocolOutputStream();
					// The command byte goes in front of the payload so it is masked together with
					// it.
					tempPos.write(IOUtils.intToByteArray(StasticEnviroment.COMMAND_FETCH_USER), 0, 1);
					tempPos.write(pos.toByteArray());
					byte buffer[] = tempPos.toByteArray();
					byte[] sendData = new byte[buffer.length];
					for (int i = 0; i < buffer.length; i++) {
						// Masks each byte with 181 (0xB5), so 0x00 becomes 0xB5 and 0x01 becomes
						// 0xB4; applying the same XOR again restores the byte.
						sendData[i] = (byte) (181 ^ buffer[i]);
					}

					// length
					sendPos.writeUnsignedShort(sendData.length + 5);

					// Header byte after the length; the +5 above counts these header bytes: two
					// for the length, this byte, the checksum and the type byte.
					sendPos.write(IOUtils.intToByteArray(1), 0, 1);
					// The checksum starts from the first masked byte (a signed value,
					// sign-extended to int) plus 4 and XORs in every later masked byte; with a
					// single masked byte the loop does not run.
					int xor = sendData[0] + 4;
					for (int i = 1; i < sendData.length; i++) {
						xor ^= sendData[i];
					}

					sendPos.write(IOUtils.intToByteArray(xor), 0, 1);
					// encrypt_Type
					sendPos.write(IOUtils.intToByteArray(4), 0, 1);
					sendPos.write(sendData);
					// Logs the plain payload and the finished frame as hex strings.
					AnLog.e(getClass(), printHexString(buf));
					AnLog.e(getClass(), printHexString(sendPos.toByteArray()));

					// The frame must be handed over before start(), since the thread sends
					// whatever it holds when it runs.
					serverThread.write(sendPos.toByteArray());
					serverThread.start();
				} catch (Exception e) {
				} finally {
					IOUtils.closeQuietly(pos);
				}
			}

		}
	}

	/**
	 * Formats each byte as two uppercase hex digits followed by a space, so {0x0A, -1} gives "[0A
	 * FF ]" with a trailing space.
	 */
	public static String printHexString(byte[] b) {
		String hex = null;
		StringBuffer returnValue = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			returnValue.append(hex.toUpperCase() + " ");
		}
		return "[" + returnValue.toString() + "]";
	}

	/**
	 * 从服务器拿地址(command=100)
	 */
	public void fetchServerUrl() {
		// Unlike the other requests, this one uses a fixed host and port 3100 instead of reading
		// them from preferences.
		ServerThread serverThread = new ServerThread(new DefaultCallback(), StasticEnviroment.COMMAND_FETCH_SERVERS);
		serverThread.setIp("servers.example");
		serverThread.setPort(3100);
		ProtocolOutputStream pos = new ProtocolOutputStream();
		try {
			// Called while the ID may still be zero, in which case four zero bytes are sent.
			pos.writeUnsignedInt(userID);
			// 当前时间，操作时间
			Long currentTime = System.currentTimeMillis() / 1000;
			pos.writeUnsignedInt(currentTime);
			ProtocolOutputStream sendPos = new ProtocolOutputStream();
			ProtocolOutputStream tempPos = new ProtocolOutputStream();
			tempPos.write(IOUtils.intToByteArray(StasticEnviroment.COMMAND_FETCH_SERVERS), 0, 1);
			tempPos.write(pos.toByteArray());
			byte buffer[] = tempPos.toByteArray();
			byte[] sendData = new byte[buffer.length];
			for (int i = 0; i < buffer.length; i++) {
				sendData[i] = (byte) (181 ^ buffer[i]);
			}

			// Here 1 command byte + 4 + 4 payload bytes give 9 masked bytes, so the length field
			// is 14.
			sendPos.writeUnsignedShort(sendData.length + 5);
			sendPos.write(IOUtils.intToByteArray(1), 0, 1);
			int xor = sendData[0] + 4;
			for (int i = 1; i < sendData.length; i++) {
				xor ^= sendData[i];
			}
			sendPos.write(IOUtils.intToByteArray(xor), 0, 1);
			sendPos.write(IOUtils.intToByteArray(4), 0, 1);
			sendPos.write(sendData);
			serverThread.write(sendPos.toByteArray());
			serverThread.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 是否首次使用 true ： 首次使用 false : 非首次使用
	 * 
	 * @return
	 */
	public boolean isNewUser() {
		// Re-reads the stored ID and overwrites the static userID, falling back to its current
		// value if the key is missing.
		userID = stasticStore.getLong("User_ID", userID);
		if (0 == userID) {
			AnLog.e(getClass(), "===============isNewUser=============true");
			return true;
		}
		AnLog.e(getClass(), "===============isNewUser=============false");
		return false;
	}

	/**
	 * 从本地拿到ip和端口
	 * 
	 * @param which
	 *            服务器标示
	 * @return
	 */
	public SparseArray getURL(int which) {
		// Key 1 holds the host and key 2 the port, both as strings. Any other which value returns
		// an empty array, whose get(1) is null. Callers treat a stored "-1" as no address, but the
		// defaults here are never "-1".
		SparseArray<String> temp = new SparseArray<String>();
		switch (which) {
		case 1:
			// 没有取到地址，取默认ip和端口
			String idServer = stasticStore.getString("id_server", "203.0.113.10");
			String idPort = stasticStore.getString("id_port", "3001");
			temp.put(1, idServer);
			temp.put(2, idPort);
			break;
		case 2:
			// 没有取到地址，取默认ip和端口
			String infoServer = stasticStore.getString("info_server", "203.0.113.10");
			String infoPort = stasticStore.getString("info_port", "3000");
			temp.put(1, infoServer);
			temp.put(2, infoPort);
			break;
		case 3:
			String clickServer = stasticStore.getString("click_server", "203.0.113.11");
			String clickPort = stasticStore.getString("click_port", "3000");
			temp.put(1, clickServer);
			temp.put(2, clickPort);
			break;
		}
		return temp;
	}

	/**
	 * 当日启动次数
	 * 
	 * @return
	 */
	private int launcheTimesOfDay(Context context) {
		// Caps the stored count at 255, so 300 gives 255 and 17 gives 17.
		int temp;
		temp = SharedPrefreUtils.getInt(context, "launcheTimesOfDay");
		if (temp < 255) {
			return temp;
		}
		return 255;
	}

	/**
	 * 检查更新，获取最新版本(command = 5)
	 */
	public void checkUpdateApp(int appID, int verID, int channelID, SocketCallback callback) {
		// 默认回掉
		if (null == callback) {
			callback = new DefaultCallback();
		}

		// Uses the info server pair; requests here go through StasticThread instead of
		// ServerThread.
		SparseArray<String> temp = getURL(2);
		// 如果没有拿到地址
		if (temp.get(1).equals("-1")) {
			return;
		}

		StasticThread st = new StasticThread(callback, StasticEnviroment.COMMAND_UPDATE);
		st.setIp(temp.get(1));
		st.setPort(Integer.parseInt(temp.get(2)));

		ProtocolOutputStream pos = new ProtocolOutputStream();
		try {
			// Payload is 4 + 4 + 2 + 2 + 2 = 14 bytes; with the command byte that makes 15 masked
			// bytes and a length field of 20.
			pos.writeUnsignedInt(userID);
			Long currentTime = System.currentTimeMillis() / 1000;
			pos.writeUnsignedInt(currentTime);
			pos.writeUnsignedShort(appID);
			pos.writeUnsignedShort(verID);
			pos.writeUnsignedShort(channelID);
			ProtocolOutputStream sendPos = new ProtocolOutputStream();
			ProtocolOutputStream tempPos = new ProtocolOutputStream();
			tempPos.write(IOUtils.intToByteArray(StasticEnviroment.COMMAND_UPDATE), 0, 1);
			tempPos.write(pos.toByteArray());
			byte buffer[] = tempPos.toByteArray();
			// 修改后的数据
			byte[] sendData = new byte[buffer.length];
			for (int i = 0; i < buffer.length; i++) {
				sendData[i] = (byte) (181 ^ buffer[i]);
			}

			sendPos.writeUnsignedShort(sendData.length + 5);
			sendPos.write(IOUtils.intToByteArray(1), 0, 1);
			int xor = sendData[0] + 4;
			for (int i = 1; i < sendData.length; i++) {
				xor ^= sendData[i];
			}
			sendPos.write(IOUtils.intToByteArray(xor), 0, 1);
			sendPos.write(IOUtils.intToByteArray(4), 0, 1);
			sendPos.write(sendData);
			st.write(sendPos.toByteArray());
			st.start();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(pos);
		}
	}

	/**
	 * 更新令牌，用于数据备份和同步(Command=6)
	 * 
	 * @param appID
	 * @param verID
	 * @param callback
	 */
	public void refreshToken(int appID, int verID, SocketCallback callback) {
		// 拿当前服务器
		SparseArray<String> temp = getURL(2);
		// 没有地址
		if (temp.get(1).equals("-1")) {
			// Unlike checkUpdateApp, the address check comes before the default callback is
			// chosen.
			return;
		}
		// 默认回调
		if (null == callback) {
			callback = new DefaultCallback();
		}
		// Stastic线程
		StasticThread st = new StasticThread(callback, StasticEnviroment.COMMAND_TOKEN);
		st.setIp(temp.get(1));
		st.setPort(Integer.parseInt(temp.get(2)));

		ProtocolOutputStream pos = new ProtocolOutputStream();
		try {
			// Same layout as checkUpdateApp without the channel ID: 12 payload bytes, 13 masked
			// bytes, length field 18.
			pos.writeUnsignedInt(userID);
			Long currentTime = System.currentTimeMillis() / 1000;
			pos.writeUnsignedInt(currentTime);
			pos.writeUnsignedShort(appID);
			pos.writeUnsignedShort(verID);
			ProtocolOutputStream sendPos = new ProtocolOutputStream();

			// 发给我们服务器的数据写到buffer里
			ProtocolOutputStream tempPos = new ProtocolOutputStream();
			tempPos.write(IOUtils.intToByteArray(StasticEnviroment.COMMAND_TOKEN), 0, 1);
			tempPos.write(pos.toByteArray());
			byte buffer[] = tempPos.toByteArray();
			// 异或后的待发送数据写到sendData
			byte[] sendData = new byte[buffer.length];
			for (int i = 0; i < buffer.length; i++) {
				sendData[i] = (byte) (181 ^ buffer[i]);
			}

			sendPos.writeUnsignedShort(sendData.length + 5);
			sendPos.write(IOUtils.intToByteArray(1), 0, 1);
			int xor = sendData[0] + 4;
			for (int i = 1; i < sendData.length; i++) {
				xor ^= sendData[i];
			}
			sendPos.write(IOUtils.intToByteArray(xor), 0, 1);
			sendPos.write(IOUtils.intToByteArray(4), 0, 1);
			sendPos.write(sendData);
			st.write(sendPos.toByteArray());
			st.start();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(pos);
		}
	}

	/**
	 * Reads the reply map's "Command" value and uses it to decide which preferences to write and
	 * which follow-up step to take.
	 */
	private class DefaultCallback implements SocketCallback {

		@Override
		public void socketConnected() {
		}

		@Override
		@SuppressWarnings("deprecation")
		public void socketReceive(Map<String, Object> o) {
			Object command = o.get("Command");
			try {
				// A missing or non-numeric Command, and any exception thrown later in this method,
				// ends up in the outer catch and is dropped.
				int cmd = Integer.parseInt(String.valueOf(command));
				// 服务器拿id,地址更新
				if (cmd == StasticEnviroment.COMMAND_FETCH_USER) {
					// A reply ID of 0 leaves the stored ID unchanged.
					long id = Long.parseLong(String.valueOf(o.get("User_ID")));
					if (id != 0) {
						userID = id;
						stasticStore.edit().putLong("User_ID", userID).commit();
					}
					if (0 != userID) {
						// Posts message 0 after 22,000 ms, but only once an ID is known.
						handler.sendEmptyMessageDelayed(0, 22000);
					}
				} else if (cmd == StasticEnviroment.COMMAND_FETCH_SERVERS) {
					/**
					 * 从服务器拿地址,包含id_server,info_server,click_server
					 */
					stasticStore.edit().putString("id_server", String.valueOf(o.get("id_server"))).commit();
					// Each pair is committed separately; a missing key is stored as the text
					// "null" because of String.valueOf.
					stasticStore.edit().putString("id_port", String.valueOf(o.get("id_port"))).commit();

					stasticStore.edit().putString("info_server", String.valueOf(o.get("info_server"))).commit();
					stasticStore.edit().putString("info_port", String.valueOf(o.get("info_port"))).commit();

					stasticStore.edit().putString("click_server", String.valueOf(o.get("click_server"))).commit();
					stasticStore.edit().putString("click_port", String.valueOf(o.get("click_port"))).commit();

					// Message 1 makes the handler call getUserID, which now reads the id_server
					// address just saved.
					handler.sendEmptyMessage(1);
				} else if (cmd == StasticEnviroment.COMMAND_UPDATE) {
					// 当前版本改变
					int versionChanged = 0;
					try {
						// A missing or non-numeric version leaves 0, so the update branch below is
						// skipped.
						versionChanged = Integer.parseInt(String.valueOf(o.get("version")));
					} catch (NumberFormatException e) {
					}
					// For each flag, a value of 1 stores true and anything else stores false. A
					// missing flag makes parseInt throw, which abandons the rest of this reply,
					// including the data download.
					if (null != stasticStore) {
						// popdate类型 true false判断
						if (Integer.parseInt(String.valueOf(o.get("popdate"))) == 1) {
							stasticStore.edit().putBoolean("popdate", true).commit();
						} else {
							stasticStore.edit().putBoolean("popdate", false).commit();
						}

						// is_collect类型 true false判断
						if (Integer.parseInt(String.valueOf(o.get("is_collect"))) == 1) {
							stasticStore.edit().putBoolean("is_collect", true).commit();
						} else {
							stasticStore.edit().putBoolean("is_collect", false).commit();
						}
						// is_slient类型 true false判断
						if (Integer.parseInt(String.valueOf(o.get("is_slient"))) == 1) {
							stasticStore.edit().putBoolean("is_slient", true).commit();
						} else {
							stasticStore.edit().putBoolean("is_slient", false).commit();
						}
						// 版本号改变
						if (versionChanged > DeviceInfo.versionCode) {
							// 如果记录的版本号与新版本相同
							if ((SharedPrefreUtils.getInt(context, "vcode") == versionChanged)) {
								// update show开关
								SharedPrefreUtils.putBoolean(context, "update_show", false);
							}
							// 新版本版本号存起来，新大小存起来，新地址存起来，新版本名称存起来
							stasticStore.edit().putInt("version", versionChanged).commit();
							// Expects apksize as a Long and the other fields as Strings; any other
							// type throws ClassCastException into the outer catch.
							stasticStore.edit().putLong("apksize", (Long) o.get("apksize")).commit();
							stasticStore.edit().putString("apkdl", (String) o.get("apkdl")).commit();
							stasticStore.edit().putString("versionName", (String) o.get("versionName")).commit();
							stasticStore.edit().putString("updateinfo", (String) o.get("updateinfo")).commit();
							// 如果是自动升级
							try {
								// is_slient类型并且允许直接升级，wifi下 那么直接下载apk
								if (Integer.parseInt(String.valueOf(o.get("is_slient"))) == 1
										&& SharedPrefreUtils.getBoolean(context, "settings_update_on_wifi")
										&& NetWorkUtil.isWifiConnected(context)) {
									// 隐藏下载通知
									Mo8DownloadManager.getInstance().setNotificationVisable(false);
									String dl = (String) o.get("apkdl");
									// Strips leading and trailing whitespace, so a link ending in
									// a newline is downloaded without it.
									dl = dl.replaceAll("(^\\s{1,})|(\\s{1,}$)", "");
									// Starts a download titled with the app name, with its
									// notification hidden just above.
									Mo8DownloadManager.getInstance().download(dl, context.getString(R.string.app_name),
											true);
									// is_slient类型并且允许直接升级，2G,3G 那么直接下载apk
								} else if (Integer.parseInt(String.valueOf(o.get("is_slient"))) == 1
										&& SharedPrefreUtils.getBoolean(context, "settings_update_on_mobile")
										&& NetWorkUtil.isMobileConnected(context)) {
									// 隐藏下载通知
									Mo8DownloadManager.getInstance().setNotificationVisable(false);
									String dl = (String) o.get("apkdl");
									Mo8DownloadManager.getInstance().download(dl, context.getString(R.string.app_name),
											true);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// 服务器返回的地址
					final String dataLink = String.valueOf(o.get("datadl"));

					// 拿到备份地址，但是地址为空的话什么也不干
					if (TextUtils.isEmpty(dataLink)) {
						return;
					}

					BufferedInputStream in = null;
					BufferedOutputStream out = null;
					try {
						// HttpUtils with 5000 ms. The body is written to tempData.0 and renamed to
						// tempData only after the copy has finished, so the import never reads a
						// half-written file.
						HttpUtils hu = new HttpUtils(5000);
						ResponseStream rs = hu.sendSync(HttpRequest.HttpMethod.GET, dataLink);
						File tempData = new File(context.getFilesDir() + "/tempData.0");
						if (tempData.exists()) {
							// Removes a leftover file from an earlier attempt before writing
							// again.
							tempData.delete();
						}

						in = new BufferedInputStream(rs);

						out = new BufferedOutputStream(new FileOutputStream(tempData));

						byte[] buffer = new byte[4096];
						int len = -1;
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
						out.flush();
						// Streams are closed before the rename; the finally block closes them
						// again, which closeQuietly tolerates.
						com.lidroid.xutils.util.IOUtils.closeQuietly(in);
						com.lidroid.xutils.util.IOUtils.closeQuietly(out);

						File data = new File(context.getFilesDir() + "/tempData");
						if (data.exists()) {
							data.delete();
						}
						tempData.renameTo(data);
						// Imports only if the rename left a file in place, then deletes it.
						if (data.exists()) {
							DataSyncSvc.importData(context, data);
							data.delete();
						}
					} catch (Throwable e) {
						e.printStackTrace();
					} finally {
						com.lidroid.xutils.util.IOUtils.closeQuietly(in);
						com.lidroid.xutils.util.IOUtils.closeQuietly(out);
					}

				} else if (cmd == 9) {
					// Reply to command 9: clears running, turns on self_show and stores today's
					// day of the year under "abcd".
					StasticManager.running = false;
					SharedPrefreUtils.putBoolean(StasticManager.context, "self_show", true);
					SharedPrefreUtils.putInt(StasticManager.context, "abcd", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void socketDisconnect() {

		}
	}

	/**
	 * Handler() binds to the Looper of the thread that builds the manager, so the constructor must
	 * run on a thread that has one, or the constructor throws.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case 1:
					// Message 1 is posted after server addresses are saved.
					getUserID();
					break;
				// Message 2 fetches the server list again.
				case 2:
					// 从server拉取url
					fetchServerUrl();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
