package com.ralrilor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.StubServer;

/**
 * The host's part under Robolectric: the stand-in server, permission grants, and following the screens
 * that the app starts, printing each one (its activity and the texts it shows).
 */
public final class Host {
	private static StubServer server;

	/** The stand-in server on the port that the native stand-in reads (property stub.port). */
	public static synchronized StubServer server() {
		if (server == null) {
			try {
				server = StubServer.start(Integer.getInteger("stub.port", 7400));
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	/** Lets the main looper run for the given time, as the device's clock would. */
	public static void run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the looper until a worker thread's message arrives or the time is up. */
	public static void waitFor(java.util.function.BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			run(50);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		run(50);
	}

	public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		print(activity);
		return activity;
	}

	/** The user grants what the activity asked for, and the activity hears the answer. */
	public static void grantAsked(Activity activity) {
		org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		if (asked == null) {
			return;
		}
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(asked.requestedPermissions);
		int[] results = new int[asked.requestedPermissions.length];
		java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
	}

	/** Opens the screen that the app started last, as the system would, or returns null when it started none. */
	public static Activity next() {
		ActivityController<? extends Activity> screen = open();
		return screen == null ? null : screen.get();
	}

	/** The same, kept with its controller so that it can be paused, resumed or closed. */
	@SuppressWarnings("unchecked")
	public static ActivityController<? extends Activity> open() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		try {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
			print(screen.get());
			return screen;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void print(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		System.out.println("[screen] " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts));
	}

	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** The shown view whose text is the given one (what a user taps by its label), or null. */
	public static View withText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * What a login through LoginActivity leaves behind for an account of the stand-in server (added if new):
	 * the server address and the user's prefs. Returns the userId.
	 */
	public static String signIn(String account, String password) {
		server().backend().addUser(account, password);
		String userId = server().backend().user(account).userId;
		RuntimeEnvironment.getApplication().getSharedPreferences("sanzhonghuichuang", 0).edit()
				.putString("TMS_IP", "127.0.0.1").putString("USER_ID", userId)
				.putString("KEY_USER_ID", account).putString("KEY_USER_PSW", password).commit();
		return userId;
	}

	/** Runs the service that the app started last, as the system would (create, then start), or returns null. */
	public static org.robolectric.android.controller.ServiceController<? extends android.app.Service> service() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		try {
			Class<? extends android.app.Service> kind = Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
			return Robolectric.buildService(kind, intent).create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first view of the type in the tree, or null. */
	public static <V extends View> V find(View view, Class<V> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			V found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Another phone's push link to the stand-in server, registered by the user's heartbeat (push 46 answers it). */
	public static java.io.DataInputStream pushLink(String userId) throws java.io.IOException {
		java.net.Socket s = new java.net.Socket("127.0.0.1", server().port());
		s.setSoTimeout(10000);
		byte[] hb = ("<REQ><userId>" + userId + "</userId></REQ>").getBytes(java.nio.charset.StandardCharsets.UTF_8);
		java.io.DataOutputStream out = new java.io.DataOutputStream(s.getOutputStream());
		out.writeByte('H');
		out.writeInt('.');
		out.writeInt(1);
		out.writeInt(hb.length);
		out.write(hb);
		java.io.DataInputStream in = new java.io.DataInputStream(s.getInputStream());
		pushed(in, 46);
		return in;
	}

	/** The next push of the code on such a link (earlier ones are skipped). */
	public static String pushed(java.io.DataInputStream link, int code) throws java.io.IOException {
		while (true) {
			link.readByte();
			int c = link.readInt();
			link.readInt();
			byte[] xml = new byte[link.readInt()];
			link.readFully(xml);
			if (c == code) {
				return new String(xml, java.nio.charset.StandardCharsets.UTF_8);
			}
		}
	}

	private Host() {
	}
}
