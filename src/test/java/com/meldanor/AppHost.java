package com.meldanor;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The app's start. Android hosts the app on a device; here Robolectric does, and this class plays
 * the host's part: it starts the launcher activity, hands every intent the app starts to one live
 * instance of its service (bindService reaches the same instance), mounts external storage and
 * tells MediaPlayer the durations of the bundled tracks. Run it with
 * {@code mvn test -Dtest=AppHost}: it prints the screen and saves target/screen.png. Tests start
 * the app through {@link #start()}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost
{
	/** Length reported for sources that are not bundled tracks (remote files and streams). */
	static final int REMOTE_DURATION_MS = 60000;
	static final Set<Intent> BIND_INTENTS = Collections.newSetFromMap(new IdentityHashMap<>());

	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	ActivityController<Audio523509> activityController;
	private int startId;

	/** Records the intents the app binds with, so that they are not delivered as started. */
	@Implements(className = "android.app.ContextImpl")
	public static class BindRecorder extends ShadowContextImpl
	{
		@Implementation @Override protected boolean bindService(Intent intent, ServiceConnection connection, int flags)
		{
			BIND_INTENTS.add(intent);
			return super.bindService(intent, connection, flags);
		}
	}

	/** Managed dialogs as on a device: Robolectric's removeDialog leaves the dialog showing, its showDialog prepares only new ones. */
	@Implements(Activity.class)
	public static class DeviceDialogs extends ShadowActivity
	{
		@RealObject Activity activity;

		@Implementation @Override protected boolean showDialog(int id, Bundle args)
		{
			return reflector(Dialogs.class, activity).showDialog(id, args);
		}

		@Implementation @Override protected void removeDialog(int id)
		{
			reflector(Dialogs.class, activity).removeDialog(id);
		}

		@ForType(Activity.class) interface Dialogs
		{
			@Direct boolean showDialog(int id, Bundle args);

			@Direct void removeDialog(int id);
		}
	}

	@Test public void run() throws Exception
	{
		AppHost host = start();
		System.out.println(host.screen());
		host.savePng(new File("target/screen.png"));
	}

	/** Plays the device's part, then starts the launcher activity through create, start and resume. */
	static AppHost start() throws Exception
	{
		AppHost host = new AppHost();
		host.prepareDevice();
		host.activityController = Robolectric.buildActivity(Audio523509.class).setup();
		host.settle();
		return host;
	}

	void prepareDevice() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BIND_INTENTS.clear();
		// LocalBroadcastManager keeps one instance for the life of the process: a new app gets a new one.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// So do the cache maps that AudioCacheService registers by file name.
		Field cacheMaps = AudioCacheService.class.getDeclaredField("sCacheMaps");
		cacheMaps.setAccessible(true);
		cacheMaps.set(null, null);
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk-offset:" + offset);
		Map<DataSource, Integer> durations = new HashMap<>();
		String folder = "Audio523509/playlist_963591_841366_523509";
		for (String name : app.getAssets().list(folder))
		{
			AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + name);
			DataInputStream in = new DataInputStream(afd.createInputStream());
			byte[] header = new byte[44];
			in.readFully(header);
			in.close();
			// A WAV file: the byte rate stands little-endian at offset 28, the samples from 44 on.
			int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
			durations.put(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
					(int) ((afd.getLength() - 44) * 1000 / byteRate));
		}
		ShadowMediaPlayer.setMediaInfoProvider(source ->
				new ShadowMediaPlayer.MediaInfo(durations.getOrDefault(source, REMOTE_DURATION_MS), 0));
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// The player is bound with several actions; the cache service with one plain intent.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).get().onBind(null));
		Intent cacheIntent = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
				service(AudioCacheService.class).get().onBind(cacheIntent));
	}

	Audio523509 activity()
	{
		return activityController.get();
	}

	/** The one live instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> ServiceController<T> service(Class<T> cls)
	{
		return (ServiceController<T>) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create());
	}

	/**
	 * Delivers each intent the app started to its service, waits for IntentService workers, and
	 * idles the main looper, until nothing is pending.
	 */
	void settle() throws Exception
	{
		for (int round = 0; round < 200; round++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
			{
				return;
			}
			if (!BIND_INTENTS.remove(intent))
			{
				deliver(intent, true);
			}
		}
	}

	/** Hands one started intent to its service; with wait, until an IntentService has handled it. */
	@SuppressWarnings("unchecked")
	void deliver(Intent intent, boolean wait) throws Exception
	{
		Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		ServiceController<? extends Service> controller = service(cls);
		controller.withIntent(intent).startCommand(0, ++startId);
		if (wait && controller.get() instanceof IntentService)
		{
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			shadowOf((Looper) field.get(controller.get())).idle();
		}
	}

	/** Lets playback time pass on the main looper, then settles. */
	void advance(long millis) throws Exception
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	/** The text the screen shows: title, rows (the current one marked *), now playing and times. */
	String screen()
	{
		Audio523509 activity = activity();
		StringBuilder text = new StringBuilder("== ").append(activity.getSupportActionBar().getTitle()).append('\n');
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		for (int i = 0; i < recycler.getChildCount(); i++)
		{
			TextView title = (TextView) recycler.getChildAt(i).findViewById(R.id.row_title);
			TextView description = (TextView) recycler.getChildAt(i).findViewById(R.id.row_description);
			boolean current = title.getTypeface() != null && title.getTypeface().isBold();
			text.append(current ? " * " : "   ").append(title.getText()).append(" - ").append(description.getText()).append('\n');
		}
		return text.append("Now playing: ").append(text(R.id.track_title)).append("  ").append(text(R.id.time_current))
				.append(" / ").append(text(R.id.time_total)).toString();
	}

	String text(int id)
	{
		return ((TextView) activity().findViewById(id)).getText().toString();
	}

	void savePng(File file) throws Exception
	{
		View root = activity().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + file.getAbsolutePath());
	}
}
