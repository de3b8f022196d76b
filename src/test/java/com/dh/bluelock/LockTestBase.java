package com.dh.bluelock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.dh.bluelock.callback.BlueLockPubCallBack;
import com.dh.bluelock.callback.BlueLockPubCallBackExt;
import com.dh.bluelock.example.BlueLockExample;
import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.pub.BlueLockPub;
import com.dh.bluelock.service.BluetoothBoardService;
import com.dh.bluelock.stub.StandInLock;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The host (as the example starts it), the stand-in lock, and every callback recorded as text. */
@RunWith(RobolectricTestRunner.class)
public abstract class LockTestBase {
	protected static final String PSW = "123456";
	protected static final String ADDRESS = "00:11:22:33:44:55";
	protected static final String NAME = "0B20261212FrontDoor";
	protected static final String OTHER_ADDRESS = "66:55:44:33:22:11";

	protected final List<String> events = new ArrayList<String>();
	protected final LEDevice device = new LEDevice(ADDRESS, NAME);
	protected BluetoothBoardService service;
	protected StandInLock lock;
	protected BlueLockPub pub;

	@Before
	public void startHost() {
		Application app = RuntimeEnvironment.getApplication();
		service = BlueLockExample.startHost(app);
		lock = new StandInLock(ADDRESS, NAME, -58, PSW);
		pub = BlueLockPub.bleLockInit(app);
		pub.setResultCallBack(recorder(events, BlueLockPubCallBack.class, BlueLockPubCallBackExt.class));
		// Gives the work that the host and the lock posted at startup a short run before each
		// test.
		idle(10);
	}

	/** A callback of the given interfaces that adds each call, as name[arguments], to calls. */
	protected static BlueLockPubCallBack recorder(List<String> calls, Class... interfaces) {
		return (BlueLockPubCallBack) Proxy.newProxyInstance(LockTestBase.class.getClassLoader(), interfaces,
				(proxy, method, args) -> {
					// A proxy must return a boolean here, and returning null for a primitive
					// result would throw NullPointerException; so equals compares by identity and
					// is not recorded.
					if (method.getName().equals("equals")) {
						return proxy == args[0];
					}
					// deepToString prints nested arrays element by element, as in "[0, 1, [u1]]".
					// A call with no arguments has null args and is recorded as "null" after its
					// name.
					calls.add(method.getName() + Arrays.deepToString(args));
					return null;
				});
	}

	protected static void idle(long millis) {
		BlueLockExample.idle(millis);
	}

	/** A second stand-in lock, at OTHER_ADDRESS, and its device. */
	protected static LEDevice otherLock(String name) {
		// The constructor registers the lock with the shadow adapter and posts its advertising, so
		// the object need not be kept.
		new StandInLock(OTHER_ADDRESS, name, -60, PSW);
		return new LEDevice(OTHER_ADDRESS, name);
	}

	/** The first GATT link that the service opened to address. */
	protected static ShadowBluetoothGatt firstGatt(String address) {
		// Only the first link is returned; any later reconnection to the same address adds further
		// links after it.
		return shadowOf(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))
				.getBluetoothGatts().get(0));
	}

	protected void connect() {
		pub.connectDevice(device, PSW);
		idle(100);
	}

	/** Runs an operation to its reply and returns the callbacks it caused. */
	protected List<String> run(Runnable operation) {
		// Earlier callbacks are dropped so that only this operation's callbacks are returned. A
		// copy is returned because events keeps filling.
		events.clear();
		operation.run();
		idle(400);
		return new ArrayList<String>(events);
	}

	/** run, for an operation with one reply. */
	protected String reply(Runnable operation) {
		List<String> calls = run(operation);
		// Zero or several callbacks give the whole list as text, so a failed assert shows
		// everything that came back.
		return calls.size() == 1 ? calls.get(0) : calls.toString();
	}
}
