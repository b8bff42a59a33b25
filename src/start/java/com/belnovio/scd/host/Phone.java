package com.belnovio.scd.host;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a phone, which Robolectric leaves out: the package installer's copy of the
 * native libraries into the app's lib folder (the JVM's library path names where the build put
 * them), mounted external storage, videos in the camera folder,
 * and an activity stack that starts what the app asks for. Used by the start and the tests.
 */
public final class Phone {
	/** Where the build puts the native stand-in libraries: the library path it runs with. */
	public static final File NATIVE = new File(System.getProperty("java.library.path"));
	static final String[] LIBS = { "libffmpeg_v7neon.so", "libanchor3jni_v7neon_16.so", "libanchor3jnicpudetect.so" };

	private final List<ActivityController<? extends Activity>> _stack = new ArrayList<>();
	private final Set<SurfaceHolder> _surfaces = Collections.newSetFromMap(new IdentityHashMap<>());
	private final List<ServiceController<? extends Service>> _services = new ArrayList<>();

	/**
	 * Installs the app: native libraries into files/../lib, storage mounted, the files folder at
	 * the phone's path, and the battery's sticky broadcast (80 %, discharging).
	 */
	public Phone() throws IOException {
		Context app = RuntimeEnvironment.getApplication();
		File lib = new File(app.getFilesDir().getParentFile(), "lib");
		lib.mkdirs();
		for (String name : LIBS) {
			File from = new File(NATIVE, name);
			Files.copy(from.toPath(), new File(lib, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		linkDataDir();
		battery(80, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
	}

	/**
	 * Makes the app's files folder reachable at the phone's path /data/data/<package>/files, where
	 * the app names its thumbnails (Setting's icon folder): a link to Robolectric's files folder.
	 */
	private static void linkDataDir() throws IOException {
		Context app = RuntimeEnvironment.getApplication();
		java.nio.file.Path link = new File("/data/data/" + app.getPackageName() + "/files").toPath();
		Files.createDirectories(link.getParent());
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, app.getFilesDir().toPath());
	}

	public static File storage() {
		return Environment.getExternalStorageDirectory();
	}

	/** Copies the files of a folder into the storage's DCIM folder, as a phone's camera would. */
	public static List<File> addVideos(File folder) throws IOException {
		List<File> copied = new ArrayList<>();
		File dcim = new File(storage(), "DCIM");
		dcim.mkdirs();
		File[] files = folder.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isFile()) {
					File to = new File(dcim, f.getName());
					Files.copy(f.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
					copied.add(to);
				}
		return copied;
	}

	/**
	 * What the phone's own media framework reads from a media file for android.media.MediaPlayer:
	 * its duration (here by the ffprobe command), registered with Robolectric's MediaPlayer shadow
	 * under the source the app names (the file's path, or an android.resource:// address).
	 */
	public static void mediaPlayerKnows(String source, File media) throws IOException, InterruptedException {
		String seconds = probe(media, "duration");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
				new ShadowMediaPlayer.MediaInfo((int)Math.round(Double.parseDouble(seconds) * 1000), 0));
	}

	/** One entry of the file's container ("duration", "bit_rate") as ffprobe reads it. */
	public static String probe(File media, String entry) throws IOException, InterruptedException {
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=" + entry, "-of", "csv=p=0",
				media.getAbsolutePath()).start();
		String value = new String(p.getInputStream().readAllBytes()).trim();
		if (p.waitFor() != 0)
			throw new IOException("ffprobe failed for " + media);
		return value;
	}

	/** Starts an activity as the launcher would and puts it on top of the stack. */
	public <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
		if (!_stack.isEmpty())
			_stack.get(_stack.size() - 1).pause();
		_stack.add(c);
		c.setup();
		return c.get();
	}

	/** Gives the top activity's window the input focus, as the window manager does for the front window. */
	public void focus() {
		_stack.get(_stack.size() - 1).windowFocusChanged(true);
	}

	public Activity top() {
		return _stack.isEmpty() ? null : _stack.get(_stack.size() - 1).get();
	}

	/**
	 * Runs the main looper for about the given time in real milliseconds, letting background
	 * threads work, starting the activities the app asks for and destroying those that finish.
	 */
	@SuppressWarnings("unchecked")
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				try {
					start((Class<? extends Activity>)Class.forName(next.getComponent().getClassName()), next);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			for (int i = _stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> c = _stack.get(i);
				if (c.get().isFinishing()) {
					_stack.remove(i);
					c.pause().stop().destroy();
					if (i == _stack.size() && i > 0)
						_stack.get(i - 1).resume();
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * What the window manager does once the top activity's window is shown: the surfaces of its
	 * SurfaceViews that have none yet are created (at the view's size) and the window gets focus.
	 */
	public void show() {
		run(100);
		createSurfaces(top().getWindow().getDecorView());
		_stack.get(_stack.size() - 1).windowFocusChanged(true);
		run(100);
	}

	private void createSurfaces(View v) {
		if (v instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView)v).getFakeSurfaceHolder();
			if (_surfaces.add(h)) {
				for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks()))
					cb.surfaceCreated(h);
				h.emitSurfaceChanged(PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
			}
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				createSurfaces(((ViewGroup)v).getChildAt(i));
	}

	/** The battery service's sticky broadcast: level of scale, and a BatteryManager status. */
	public static void battery(int level, int scale, int status) {
		Intent i = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_STATUS, status);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(i);
	}

	/** Presses Back on the top activity. */
	public void back() {
		top().onBackPressed();
		run(100);
	}

	/** The texts of a view tree that are shown, one line per view. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView)v).getText().length() > 0)
			out.add(((TextView)v).getText().toString());
		if (v instanceof ViewGroup && !(v instanceof ListView))
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				collect(((ViewGroup)v).getChildAt(i), out);
	}

	/** Each row of a list, as the texts its adapter shows. */
	public static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		Adapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			List<String> row = texts(a.getView(i, null, list));
			if (!row.isEmpty())
				out.add(String.join(" | ", row));
		}
		return out;
	}

	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Draws the top activity's window into a PNG file. */
	public void screenshot(File png) throws IOException {
		View root = top().getWindow().getDecorView().getRootView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Gives the mounted storage that much free space (StatFs reports none until told). */
	public static void space(long freeBytes) {
		ShadowStatFs.registerStats(storage(), (int)(freeBytes / 4096) * 2, (int)(freeBytes / 4096), (int)(freeBytes / 4096));
	}

	/**
	 * Joins or leaves a Wi-Fi network that is this machine's loopback: ConnectivityManager reports
	 * Wi-Fi connected, WifiManager's DHCP gives 127.0.0.1 as address and gateway, Bonjour runs on
	 * the loopback, and the change is broadcast as CONNECTIVITY_ACTION, sticky as on Android.
	 */
	public static void wifi(boolean connected) {
		Context app = RuntimeEnvironment.getApplication();
		System.setProperty("net.mdns.interface", "127.0.0.1");
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = dhcp.gateway = connected ? 0x0100007f : 0;
		shadowOf((WifiManager)app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Runs the services the app has started since the last call (created once, then each start
	 * delivered) and destroys those it has stopped, as Android would.
	 */
	@SuppressWarnings("unchecked")
	public void services() {
		org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent next; (next = app.getNextStartedService()) != null; ) {
			ServiceController<? extends Service> running = service(next);
			if (running == null) {
				try {
					running = Robolectric.buildService((Class<? extends Service>)Class.forName(next.getComponent().getClassName()), next).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				_services.add(running);
			}
			running.withIntent(next).startCommand(0, _services.size());
		}
		for (Intent next; (next = app.getNextStoppedService()) != null; ) {
			ServiceController<? extends Service> running = service(next);
			if (running != null) {
				_services.remove(running);
				running.destroy();
			}
		}
	}

	private ServiceController<? extends Service> service(Intent intent) {
		for (ServiceController<? extends Service> c : _services)
			if (c.get().getClass().getName().equals(intent.getComponent().getClassName()))
				return c;
		return null;
	}

	/** Closes the app as the system does: every activity from the top down, then its services. */
	public void quit() {
		for (int i = _stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = _stack.get(i);
			(c == _stack.get(_stack.size() - 1) ? c.pause() : c).stop().destroy();
		}
		_stack.clear();
		for (ServiceController<? extends Service> c : _services)
			c.destroy();
		_services.clear();
	}
}
