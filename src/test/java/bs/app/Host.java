package bs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import bs.app.data.DownloadService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import shop.ShopServer;

/**
 * The phone's part, for the tests and the start: the stand-in server on the proxy port, the real
 * DownloadService bound for Robolectric, and screens opened from the intents the app fires.
 */
public final class Host
{
	public static final String CATALOG = System.getProperty("stub.catalog", "stubs/catalog.xml");
	static ShopServer server;
	private static Map<Activity, ActivityController<?>> opened = new HashMap<Activity, ActivityController<?>>();

	static ShopServer serve(String catalog) throws Exception
	{
		stop();
		server = ShopServer.start(Integer.getInteger("http.proxyPort"), catalog);
		return server;
	}

	static void stop()
	{
		if (server != null) server.stop();
		server = null;
	}

	/**
	 * Binds the real DownloadService, as the phone does, then starts the app from its launcher and
	 * lets registration end.
	 */
	static MainList start()
	{
		opened.clear();
		Application app = RuntimeEnvironment.getApplication();
		DownloadService service = Robolectric.setupService(DownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				service.onBind(null));
		MainList main = Robolectric.buildActivity(MainList.class).setup().get();
		waitFor(() -> MainList.getUserID() != null || alert() != null);
		return main;
	}

	/** Runs the main looper until done holds. */
	static void waitFor(BooleanSupplier done)
	{
		waitFor(null, done);
	}

	/**
	 * Runs the main looper until done holds; with a list, a task at a time, and checks before each
	 * that the list view was told of every row that its adapter holds, as rows change on the main
	 * thread alone.
	 */
	static void waitFor(AdapterView<?> list, BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 40000;
		while (true)
		{
			if (list != null) assertEquals("rows the list view was not told of", list.getAdapter().getCount(), list.getCount());
			if (done.getAsBoolean()) break;
			if (System.currentTimeMillis() > end) fail("timed out");
			if (list == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			else shadowOf(Looper.getMainLooper()).runOneTask();
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the screen that from asked for, as the phone does. */
	static <T extends Activity> T open(Activity from, Class<T> screen)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		opened.put(controller.get(), controller);
		return controller.get();
	}

	/** Closes the screen as the back key does; the phone drops the receivers that it leaves. */
	static void close(Activity screen)
	{
		screen.finish();
		opened.remove(screen).pause().stop().destroy();
		for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (receiver.getContext() == screen || receiver.getContext() == screen.getBaseContext())
				RuntimeEnvironment.getApplication().unregisterReceiver(receiver.getBroadcastReceiver());
	}

	static void tap(ListActivity screen, int position)
	{
		ListView list = screen.getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static void menu(Activity screen, int title)
	{
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(title)))
			{
				screen.onOptionsItemSelected(menu.getItem(i));
				return;
			}
		fail("no menu item " + screen.getString(title));
	}

	/** The rows' texts, once count rows are there. */
	static List<String> rows(ListActivity screen, int count)
	{
		waitFor(screen.getListView(), () -> screen.getListAdapter().getCount() == count && alert() == null);
		return texts(screen.getListAdapter());
	}

	static List<String> texts(Adapter adapter)
	{
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			texts.add(String.join("", texts(adapter.getView(i, null, null))));
		return texts;
	}

	/** The texts a view shows, in order. */
	static List<String> texts(View view)
	{
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	/** The latest alert on screen, if any; progress dialogs aside. */
	static AlertDialog alert()
	{
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog))
				return (AlertDialog) shown.get(i);
		return null;
	}

	/** Presses a button of the latest alert. */
	static void press(int button)
	{
		alert().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String message(AlertDialog dialog)
	{
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}
}
