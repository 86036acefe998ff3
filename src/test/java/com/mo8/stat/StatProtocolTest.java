/*
 * Tests the stat client StasticManager against a backend started by Backends without a data
 * directory, together with two parts that need no server: the network-type check in DeviceInfo and
 * the frame check in ServerThread.readFrame. setUp starts the backend for every test and tearDown
 * stops it and resets app state. Server replies arrive on other threads, so results are awaited.
 */
package com.mo8.stat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.mo8.andashi.utils.ProtocolOutputStream;
import com.mo8.autoboot.Apps;
import com.mo8.autoboot.Backends;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class StatProtocolTest {
	private Context app;
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		backend = Backends.start(app, null);
	}

	@After
	public void tearDown() throws Exception {
		backend.stop();
		Apps.reset();
	}

	@Test
	public void newUserGetsAndStoresUserId() throws Exception {
		StasticManager sm = StasticManager.getStasticManager(app); // a new user asks for an id (13)
		Backends.await(() -> sm.stasticStore.getLong("User_ID", 0) != 0);
		// The stored id and the static userID must agree, and once an id is stored the client is
		// no longer a new user.
		assertEquals(sm.stasticStore.getLong("User_ID", 0), StasticManager.userID);
		assertFalse(sm.isNewUser());
	}

	@Test
	public void refusedTokenEndsInSocketDisconnect() throws Exception {
		// a user id this stand-in never handed out
		app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putLong("User_ID", 4242).commit();
		AtomicBoolean disconnected = new AtomicBoolean();
		AtomicBoolean received = new AtomicBoolean();
		// With an unknown user id the request must end in socketDisconnect without any
		// socketReceive call.
		StasticManager.getStasticManager(app).refreshToken(203, 3, new SocketCallback() {
			public void socketConnected() {
			}

			public void socketReceive(Map<String, Object> map) {
				received.set(true);
			}

			public void socketDisconnect() {
				disconnected.set(true);
			}
		});
		Backends.await(disconnected::get);
		assertFalse(received.get());
	}

	@Test
	public void fastMobileNetworkIs3GAndSlowIs2G() {
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE"); // as the phone names it
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Device info is set up before the network type is read.
		DeviceInfo.initDeviceInfo(app);
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		// A mobile network counts as 3G with LTE and as 2G with EDGE.
		assertEquals(DeviceInfo.NetworkState.NS_3G, DeviceInfo.getNetWorkState());
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		assertEquals(DeviceInfo.NetworkState.NS_2G, DeviceInfo.getNetWorkState());
	}

	@Test
	public void frameCheckRejectsAChangedByte() throws Exception {
		byte[] plain = { 6, 1, 2, 3, 4 };
		byte[] frame = frame(plain);
		assertArrayEquals(plain, ServerThread.readFrame(new DataInputStream(new ByteArrayInputStream(frame))));
		// Flipping the low bit of the last data byte changes the check value, so readFrame must
		// reject the frame with a bad frame message.
		frame[frame.length - 1] ^= 1;
		try {
			ServerThread.readFrame(new DataInputStream(new ByteArrayInputStream(frame)));
			throw new AssertionError("accepted");
		} catch (IOException expected) {
			assertTrue(expected.getMessage().contains("bad frame"));
		}
	}

	/** Framed as StasticManager frames a request. */
	private static byte[] frame(byte[] plain) {
		// Each plain byte is XORed with a fixed constant; the check value starts from the first
		// encoded byte plus 4 and XORs in every later byte.
		byte[] data = new byte[plain.length];
		int xor = 0;
		for (int i = 0; i < plain.length; i++) {
			data[i] = (byte) (181 ^ plain[i]);
			xor = i == 0 ? data[0] + 4 : xor ^ data[i];
		}
		ProtocolOutputStream pos = new ProtocolOutputStream();
		// The length field counts the data plus 5, so the five plain bytes above give 10, followed
		// by 1, the check value and 4.
		pos.writeUnsignedShort(data.length + 5);
		pos.write(1);
		pos.write(xor);
		pos.write(4);
		pos.write(data, 0, data.length);
		return pos.toByteArray();
	}
}
