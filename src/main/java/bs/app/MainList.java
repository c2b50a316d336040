/*
 * Builds the launcher list of three screens and, on a first start, registers the phone with the
 * server through DownloadService. onCreate fills the list, checks the SIM card and binds the
 * service only when no user id is kept in shared preferences; once bound, sendDataRequest asks for
 * registration behind a cancellable progress dialog. The service answers through
 * registrationUpdateNotification, which stores the id, or netUnavailable, which retries up to
 * MAX_ATTEMPTS times and then shows an alert that closes the launcher. The static context, user id
 * and helpers let other code read texts, the network codes and the id without an instance.
 */
package bs.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import bs.app.data.DownloadService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher: opens News, Top and Library. It registers the user with the server once, and holds
 * what every screen asks of the phone: texts, the network's codes, the user id and the SIM card.
 */
public class MainList extends ListActivity implements DownloadService.IRegListener, DialogInterface.OnCancelListener,
		Constants
{
	/**
	 * Public and static so it can be read without a MainList instance; it holds the result of the
	 * latest onCreate.
	 */
	public static boolean no_simcard = false;

	/**
	 * The application's context, so texts can be read from any screen and from worker threads.
	 */
	private static Context context;
	/**
	 * Null until registration succeeds or onCreate finds an id in the preferences; getUserID
	 * returns it.
	 */
	private static String userID;
	/**
	 * Static so registrationUpdateNotification, netUnavailable and onCancel can dismiss the dialog
	 * that sendDataRequest showed; each sets it back to null, so a second dismissal is skipped.
	 */
	private static ProgressDialog download_dialog;

	/**
	 * Indexed by list position in onListItemClick, so its order must match the addItem calls in
	 * onCreate: News, Top, Library.
	 */
	private static final Class<?>[] screens = { NewsList.class, TopList.class, LibraryList.class };

	private DownloadService.ManageBinder mBinder;
	private Menu mMenu;
	/**
	 * Counts retries and is never reset, so the request is sent at most MAX_ATTEMPTS + 1 times per
	 * launcher, and after that each failure goes straight to the alert.
	 */
	public int attempts;

	private ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Kept so that netUnavailable can send the request again through sendDataRequest.
			mBinder = (DownloadService.ManageBinder) service;
			// The request can only go out once the binder is here, since sendDataRequest calls
			// through mBinder.
			sendDataRequest();
		}

		public void onServiceDisconnected(ComponentName className)
		{
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Stored before the addItem calls below, which read their texts through resText and so
		// need the context.
		context = getApplicationContext();

		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		addItem(data, R.drawable.news, R.string.newslist);
		addItem(data, R.drawable.hit, R.string.toplist);
		addItem(data, R.drawable.library, R.string.library);
		// The "ICON" value is the drawable id as a string; SimpleAdapter sets a numeric string on
		// an ImageView as an image resource id.
		setListAdapter(new SimpleAdapter(this, data, R.layout.main_menu_item, new String[] { "ICON", "TEXT" },
				new int[] { R.id.icon, R.id.text }));

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Only a SIM reported absent counts; other states, such as not ready, leave the flag
		// false.
		no_simcard = tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT;
		if (no_simcard)
		{
			new AlertDialog.Builder(this).setMessage(resText(R.string.simAbsent))
					.setNeutralButton(resText(R.string.close), null).show();
		}

		// Registration runs only while no id is kept.
		userID = getSharedPreferences(USER_ID, MODE_PRIVATE).getString(USER_ID, null);
		// BIND_AUTO_CREATE creates the service if needed, and onServiceConnected then sends the
		// registration request.
		if (userID == null)
			bindService(new Intent(this, DownloadService.class), mConnection, BIND_AUTO_CREATE);
	}

	private void addItem(List<Map<String, String>> data, int icon, int text)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("ICON", String.valueOf(icon));
		map.put("TEXT", resText(text));
		data.add(map);
	}

	private void sendDataRequest()
	{
		// With operator "25001" the request ends in "&mcc=250&mnc=01"; when getMCCMNC returns an
		// empty string, it ends at the registration path.
		String request = URI_HOST + URI_REQUEST_REGISTRATION + getMCCMNC();
		Log.e("url", request);
		// The dialog is shown only when getRegistration returns true; it is cancelable with this
		// as its listener, so a back press runs onCancel and ends the launcher.
		if (mBinder.getRegistration(this, request))
			download_dialog = ProgressDialog.show(this, "", resText(R.string.loading), true, true, this);
	}

	/**
	 * Called by DownloadService with the new id, which is kept both in the static field and in the
	 * preferences file USER_ID under the same key, the one onCreate reads on later starts.
	 */
	public void registrationUpdateNotification(String id)
	{
		if (download_dialog != null)
		{
			download_dialog.dismiss();
			download_dialog = null;
		}
		userID = id;
		SharedPreferences.Editor ed = getSharedPreferences(USER_ID, MODE_PRIVATE).edit();
		ed.putString(USER_ID, id);
		// commit writes synchronously, so the id is stored before this method returns.
		ed.commit();
	}

	public void netUnavailable(boolean code_404)
	{
		if (download_dialog != null)
		{
			download_dialog.dismiss();
			download_dialog = null;
		}
		if (attempts < MAX_ATTEMPTS)
		{
			attempts++;
			sendDataRequest();
		}
		else
		{
			// code_404 matters only once the retries are spent: true shows simNotInService and
			// false shows netUnavailable.
			String message = resText((code_404) ? R.string.simNotInService : R.string.netUnavailable);
			new AlertDialog.Builder(this).setMessage(message).setNeutralButton(resText(R.string.close),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Pressing the alert's only button ends the launcher, which is left
							// without a registered id.
							finish();
						}
					}).show();
		}
	}

	/**
	 * Runs when the progress dialog from sendDataRequest is cancelled; nothing has been stored
	 * yet, so the next start registers again.
	 */
	public void onCancel(DialogInterface dialog)
	{
		if (download_dialog != null)
		{
			download_dialog.dismiss();
			download_dialog = null;
		}
		finish();
	}

	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		startActivityForResult(new Intent(this, screens[position]), 0);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		// None of the items gets an id, so onOptionsItemSelected tells them apart by their titles.
		mMenu = menu;
		mMenu.add(resText(R.string.menuBasket));
		mMenu.add(resText(R.string.menuHelp));
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The title is matched against the same resource texts that onCreateOptionsMenu used; a
		// title that matches neither leaves intent null, and nothing starts.
		String title = item.getTitle().toString();
		Intent intent = null;
		if (title.equals(resText(R.string.menuBasket)))
		{
			intent = new Intent(this, BasketList.class);
		}
		if (title.equals(resText(R.string.menuHelp)))
		{
			intent = new Intent(this, HelpList.class);
		}
		if (intent != null) startActivityForResult(intent, 0);
		return false;
	}

	public static String resText(int id)
	{
		// Throws NullPointerException if no MainList.onCreate has stored the context yet.
		return context.getString(id);
	}

	/**
	 * The URL part that names the phone's network, e.g. "&mcc=250&mnc=01"; empty when unknown.
	 */
	public static String getMCCMNC()
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// getNetworkOperator gives the MCC followed by the MNC as digits; fewer than four
		// characters leave no MNC, and an empty string is returned.
		String operator = tm.getNetworkOperator();
		if (operator == null || operator.length() < 4)
			return "";
		// The first three digits are the MCC and the rest is the MNC: "25001" gives
		// "&mcc=250&mnc=01" and "310260" gives "&mcc=310&mnc=260".
		return "&mcc=" + operator.substring(0, 3) + "&mnc=" + operator.substring(3);
	}

	public static String getUserID()
	{
		return userID;
	}

	public static String encodeURI(String text)
	{
		try
		{
			// Form encoding: spaces become "+" and reserved characters become percent escapes of
			// their UTF-8 bytes, so "war and peace" becomes "war+and+peace".
			return URLEncoder.encode(text, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("!EXC", "exception", e);
			return text;
		}
	}

	/** The text that encodeURI was given, from what it made. */
	public static String decodeURI(String text)
	{
		try
		{
			// Turns "+" back into spaces and reads percent escapes as UTF-8 bytes; a malformed
			// escape such as a lone "%" throws IllegalArgumentException, which this catch does not
			// handle.
			return URLDecoder.decode(text, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("!EXC", "exception", e);
			return text;
		}
	}
}
