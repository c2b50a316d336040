/*
 * Shows genres as a two-level expandable list and opens the book list filtered by the tapped
 * subgenre. Binding the download service in onCreate leads to onServiceConnected, which requests
 * genres. The service answers through genresUpdateNotification, which posts to the UI thread,
 * builds the group and child lists on a worker thread and moves them into groupData and childData
 * in updateUi. netUnavailable retries up to MAX_ATTEMPTS times before showing an alert whose
 * button closes the screen. A child tap writes a filter_uri preference that BooksList reads when
 * it starts.
 */
package bs.app;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import bs.app.data.DownloadService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class GenresList extends ExpandableListActivity implements DownloadService.IGenresListener,
		DialogInterface.OnCancelListener, Constants
{

	private Menu				mMenu;

	private DownloadService.ManageBinder mBinder;
	final Handler				mHandler		= new Handler();
	private static ProgressDialog download_dialog;
	/**
	 * The adapter is built over these two lists, so updateUi refills them in place rather than
	 * replacing them.
	 */
	List<Map<String, String>>	groupData		= new ArrayList<Map<String, String>>();
	List<List<Map<String, String>>>		childData		= new ArrayList<List<Map<String, String>>>();
	/**
	 * The latest genre vector from the service, read by the worker thread in updateResults.
	 */
	Vector<ContentValues>		genres;
	/**
	 * The tree that the worker thread built; updateUi puts it in the lists above on the UI thread.
	 */
	private List<Map<String, String>> groups;
	private List<List<Map<String, String>>> groupChildren;
	private ExpandableListAdapter mAdapter;
	/**
	 * Retries used so far, compared with MAX_ATTEMPTS in netUnavailable.
	 */
	public int					attempts;

	// Need handler for callbacks to the UI thread
	final Runnable				mUpdateResults	= new Runnable()
												{
													public void run()
													{
														updateResults();
													}
												};
	// Create runnable for updating user interface
	final Runnable				mUpdateUI		= new Runnable()
												{
													public void run()
													{
														updateUi();
													}
												};

	private ServiceConnection	mConnection		= new ServiceConnection()
												{
													public void onServiceConnected(ComponentName className, IBinder service)
													{
														mBinder = (DownloadService.ManageBinder) service;
														// The first genre request goes out as soon as the
														// binder is available.
														sendDataRequest();
													}

													public void onServiceDisconnected(ComponentName className)
													{
													}
												};

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Groups show GENRE_TITLE in text1 of the one-line layout; children show it in text2 of
		// the two-line layout.
		mAdapter = new SimpleExpandableListAdapter(
				this, 
				groupData, 
				android.R.layout.simple_expandable_list_item_1, 
				new String[] { GENRE_TITLE }, 
				new int[] { android.R.id.text1 }, 
				childData, 
				android.R.layout.simple_expandable_list_item_2, 
				new String[] { GENRE_TITLE }, 
				new int[] { android.R.id.text2 });
			setListAdapter(mAdapter);
		setTitle(MainList.resText(R.string.genres_title));
		bindService(new Intent(this, DownloadService.class), mConnection, BIND_AUTO_CREATE);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		mMenu = menu;
		mMenu.add(MainList.resText(R.string.menuBasket));
		mMenu.add(MainList.resText(R.string.menuHelp));
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		String title = item.getTitle().toString();
		Intent intent = null;
		if (title.equals(MainList.resText(R.string.menuBasket)))
		{
			intent = new Intent(this, BasketList.class);
		}
		if (title.equals(MainList.resText(R.string.menuHelp)))
		{
			intent = new Intent(this, HelpList.class);
		}
		if (intent != null) startActivityForResult(intent, 0);
		return false;
	}

	private void updateResults()
	{
		new Thread()
		{
			public void run()
			{
				Map<String, String> curGroupMap = null;
				List<Map<String, String>> children = null;
				// Built apart, so a repeated response replaces the tree instead of extending it.
				List<Map<String, String>> roots = new ArrayList<Map<String, String>>();
				List<List<Map<String, String>>> rootChildren = new ArrayList<List<Map<String, String>>>();
				// Each child joins the list of the most recent root before it, whatever its parent
				// id says, so the vector must list each root directly followed by its children.
				// Example: [A(-1), a1, a2, B(-1), b1] gives groups [A, B] and children [[a1, a2],
				// [b1]].
				for (int i = 0; i < genres.size(); i++)
				{
					ContentValues genre = genres.get(i);
					if (genre.getAsInteger(GENRE_ID_PARENT) == -1)
					{
						curGroupMap = new HashMap<String, String>();
						roots.add(curGroupMap);
						curGroupMap.put(GENRE_TITLE, genre.getAsString(GENRE_TITLE));
						curGroupMap.put(GENRE_ID, genre.getAsString(GENRE_ID));
						children = new ArrayList<Map<String, String>>();
						// The child list is added together with its group, even if it stays empty,
						// so rootChildren stays index-aligned with roots.
						rootChildren.add(children);
					}
					else
					{
						Map<String, String> curChildMap =new HashMap<String, String>(); 
						children.add(curChildMap);
						curChildMap.put(GENRE_TITLE, genre.getAsString(GENRE_TITLE));
						curChildMap.put(GENRE_ID, genre.getAsString(GENRE_ID));
					}
				}
				// Handing over through fields and posting mUpdateUI means the adapter's lists are
				// changed only on the UI thread.
				groups = roots;
				groupChildren = rootChildren;
				mHandler.post(mUpdateUI);
			}
		}.start();
	}

	/**
	 * Puts the new tree in place, dismisses the progress dialog and rebinds the list. Any
	 * exception is only logged.
	 */
	private void updateUi()
	{
		// Cleared and refilled rather than reassigned, because the adapter holds these same list
		// objects.
		groupData.clear();
		groupData.addAll(groups);
		childData.clear();
		childData.addAll(groupChildren);
		try
		{
			if (download_dialog != null)
			{
				download_dialog.dismiss();
				download_dialog = null;
			}
            onContentChanged();
		}
		catch (Exception e)
		{
			Log.e("!EXC", "exception", e);
		}
	}

	public void genresUpdateNotification(Vector<ContentValues> genres)
	{
		this.genres = genres;
		mHandler.post(mUpdateResults);
	}

	public void netUnavailable(boolean code_404)
	{
		String message;
		if (download_dialog != null)
		{
			download_dialog.dismiss();
			download_dialog = null;
		}
		// With MAX_ATTEMPTS at 2, the first two failures in this activity's life each resend the
		// request; after that, any failure shows the alert.
		if (attempts < MAX_ATTEMPTS)
		{
			attempts++;
			sendDataRequest();
		}
		else
		{
			message = MainList.resText((code_404) ? R.string.simNotInService : R.string.netUnavailable);
			new AlertDialog.Builder(this).setMessage(message).setNeutralButton(MainList.resText(R.string.close),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							finish();
						}
					}).show();
		}
	}

	private void sendDataRequest()
	{
		// The progress dialog appears only when the service accepts the request; it is cancelable
		// with onCancel as its listener, which closes the screen.
		if (mBinder.getGenres(this))
			download_dialog = ProgressDialog.show(this, "", MainList.resText(R.string.loading), true, true, this);
	}

	@Override
	protected void onDestroy()
	{
		unbindService(mConnection);
		super.onDestroy();
	}

	public void onCancel(DialogInterface dialog)
	{
		if (download_dialog != null)
		{
			download_dialog.dismiss();
			download_dialog = null;
		}
		finish();
	}

	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		// childData is indexed by group, then child, matching the adapter's positions.
		String vid = childData.get(groupPosition).get(childPosition).get(GENRE_ID);
		Intent intent = new Intent(this, BooksList.class);
		SharedPreferences.Editor ed = getSharedPreferences("temo", MODE_PRIVATE).edit();
		// For a genre id of 12 this stores "&idGenre=12"; with search removed, that is the whole
		// filter that BooksList builds in onCreate.
		ed.putString("filter_uri", P_ID_GENRE + vid);
		ed.remove("search");
        ed.commit();
		startActivityForResult(intent, 0);
		return true;
	}

}
