/*
 * Shows a paged list of authors fetched through the bound DownloadService, filtered by a search
 * stored in the "temo" preferences. Once the service connects, sendDataRequest hands a request URL
 * to the binder and shows a progress dialog. The service answers through
 * authorsUpdateNotification, which posts to the UI handler; rows are built on a worker thread and
 * appended by updateUi. Scrolling near the end asks for the next page, and network failures are
 * retried with the same URL. The static fields outlive a single instance, so the rows, dialog,
 * request flag and last URL carry over when the activity is recreated.
 */
package bs.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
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
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import bs.app.data.DownloadService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AuthorsList extends ListActivity implements AbsListView.OnScrollListener, DownloadService.IAuthorsListener, DialogInterface.OnCancelListener, Constants
{
	
	/**
	 * Dismissed and set to null by updateUi, netUnavailable and onCancel, whichever comes first.
	 */
	private static ProgressDialog download_dialog = null;
	/**
	 * Set only when the binder accepts a request; while true, neither the search button nor
	 * scrolling sends another.
	 */
	private static boolean request_in_process = false;
	
	private static AuthorsList instance = null;

    private EditText searchField;
    private Menu mMenu;
    private Button search;
    private String filter;

	/**
	 * Counts retries of the current request and is reset to zero by updateUi after a successful
	 * page.
	 */
	public int attempts;
	
	/**
	 * Latest batch from the service, replaced on each notification; onScroll checks its size to
	 * decide whether more pages may exist.
	 */
	Vector<ContentValues> authors;
	
	private DownloadService.ManageBinder mBinder;


	/**
	 * Rows backing the adapter, each holding "NAME" and "ID"; static, so it is cleared explicitly
	 * in onCreate and before a new search.
	 */
	static List<Map<String, String> > data = new ArrayList<Map<String, String> >();
	private SimpleAdapter adapter;
	/** The page that the worker thread built; updateUi appends it to data on the UI thread. */
	private List<Map<String, String>> page;
	/**
	 * Last URL sent: netUnavailable resends it, and onServiceConnected compares against it to
	 * avoid reloading a list it already has.
	 */
	private static String mRequest = "";

	/**
	 * Built on the UI thread during construction, so every runnable posted to it runs there.
	 */
	final Handler mHandler = new Handler();

	// Create runnable for posting
	final Runnable mUpdateResults = new Runnable()
	{
		public void run()
		{
			updateResults();
		}
	};

	final Runnable mUpdateUI = new Runnable()
	{
		public void run()
		{
			updateUi();
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		instance = this;
        setContentView(R.layout.search_list_view);
        
        // The "search" value is stored with its P_SEARCH prefix, "&search=".
        SharedPreferences pref = getSharedPreferences("temo", 0);
        String savedSearch = pref.getString("search", "");
 
        searchField = (EditText)findViewById(R.id.edit);
        // Strip the "&search=" prefix and decode the rest to show the stored query as typed
        if(savedSearch.length() > P_SEARCH.length())
        	searchField.setText(MainList.decodeURI(savedSearch.substring(P_SEARCH.length())));

        // The filter is the saved search alone, here and after the search button: filter_uri
        // belongs to the books list.
        filter = savedSearch;
        Log.e("Boo", filter);
        
        search = (Button)findViewById(R.id.toggle);
        
        // Both stay hidden until the search menu item is chosen.
        searchField.setVisibility(View.GONE);
        search.setVisibility(View.GONE);
        
        search.setOnClickListener(new View.OnClickListener()
		{
          public void onClick(View view)
          {
            SharedPreferences.Editor ed = getSharedPreferences("temo", 0).edit();

        	// The encoded query is stored with its prefix, and that whole string is appended
        	// unchanged to request URLs as the filter.
        	String searchText = "&search=" + MainList.encodeURI(searchField.getText().toString());
        	ed.putString("search", searchText);
        	ed.commit();
        	
        	filter = getSharedPreferences("temo", 0).getString("search", "");
            // If the service is not connected yet or a request is still running, the query is
            // saved and becomes the filter, but nothing is fetched now.
            if (mBinder != null && !request_in_process)
            {
            	// Old rows are dropped so results of the new search start again at offset 0.
            	data.clear();
            	adapter.notifyDataSetChanged();
        		StringBuilder new_request = new StringBuilder();
            	new_request.append("http://library.example/index?").append("type=author")
            	.append("&limit=").append(100)
            	.append("&offset=").append("0").append(filter)
            	.append(MainList.getMCCMNC());
            	Log.e("url", new_request.toString());
            	sendDataRequest(new_request.toString());
            }
          }
        });


		// Only "NAME" is displayed; "ID" stays in the row map for onListItemClick.
		adapter = new SimpleAdapter(AuthorsList.this, data, R.layout.authors_list_item, new String[]{"NAME"}, new int[] {R.id.author_name});
		setListAdapter(adapter);

		TextView title_text = (TextView) findViewById(R.id.android_titleText);
		title_text.setText(MainList.resText(R.string.authors_title));

		// The first request is sent from onServiceConnected, not here, because the binder is only
		// available there.
		boolean bind = bindService(new Intent(AuthorsList.this, DownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
		Log.e("news", "" + bind);


		// Emptying the shared rows makes onServiceConnected send the initial request even when the
		// URL matches the previous one.
		data.clear();
		getListView().setOnScrollListener(this);
    }

	/**
	 * Runs on the handler's thread because it shows a Toast; the rows are then built on a worker
	 * thread, which posts them back to be appended and drawn.
	 */
	private void updateResults()
	{
		if (authors != null)
		{
			Toast.makeText( AuthorsList.this, MainList.resText(R.string.found) + authors.size(), Toast.LENGTH_SHORT).show();

			Thread search_thread = new Thread()
			{
				public void run()
				{
					// Checked again inside the thread because the field can be replaced by a new
					// notification before the thread runs.
					if (authors != null)
					{
						List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
						Map<String, String> item;
						for (ContentValues cv : authors)
						{
							item = new HashMap<String, String>();
							rows.add(item);
							item.put("NAME", cv.getAsString("NAME"));
							item.put("ID", cv.getAsString("ID"));
						}
						// Hands the finished rows to updateUi through a field, so only the UI
						// thread touches data.
						page = rows;
						mHandler.post(mUpdateUI);
					}
				}
			};
			search_thread.start();
		}
	}

	private void updateUi()
	{
		data.addAll(page);
		try
		{
			if (download_dialog != null)
			{
				download_dialog.dismiss();
				download_dialog = null;
			}
			// The first visible position is saved before onContentChanged and restored after, so
			// the user stays where they were once a page is appended.
			int first_visible = getListView().getFirstVisiblePosition();
			onContentChanged();
			getListView().setSelection(first_visible);
		}
		catch (Exception e)
		{
			Log.e("!EXC","exception" , e);
		}
		// Cleared even after an exception, or scrolling could never ask for another page. A later
		// failure gets its retries again.
		request_in_process = false;
		attempts = 0;
	}

	/**
	 * Only stores the batch and posts; the Toast and list work then run on the UI thread.
	 */
	@Override
	public void authorsUpdateNotification(Vector<ContentValues> authors)
	{
		this.authors = authors;
		mHandler.post(mUpdateResults);
	}

	@Override
	public void netUnavailable(boolean code_404)
	{
		Log.e("authors", "unavailable");
		if (download_dialog != null)
		{
			download_dialog.dismiss();
			download_dialog = null;
		}

		// Retries the same URL until attempts reaches MAX_ATTEMPTS; request_in_process stays true
		// meanwhile, so scrolling cannot start a competing request.
		if (attempts < MAX_ATTEMPTS)
		{
			Log.e("authors", "attempt: " + attempts);
			attempts++;
			sendDataRequest(mRequest);
		}
		else
		{
			Log.e("authors", "all attempt: " + attempts);
			// The request is over, so search and paging still work if the alert is dismissed.
			request_in_process = false;
			// code_404 selects between the two messages; closing the alert finishes the activity.
			String message_text = MainList.resText(code_404 ? R.string.simNotInService : R.string.netUnavailable);
			new AlertDialog.Builder(AuthorsList.this)
			.setMessage(message_text)
			.setNeutralButton(MainList.resText(R.string.close),
					new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					finish();
				}
			})
			.show();

		}
	}

	@Override
	protected void onDestroy()
	{
		unbindService(mConnection);
		super.onDestroy();
	}

	/**
	 * The progress dialog is cancelable with this activity as listener, so cancelling a load
	 * closes the screen.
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

	/**
	 * Needs a connected binder. The URL is recorded before sending so a retry resends it; if
	 * getAuthors returns false, neither the flag nor the dialog is set.
	 */
	private void sendDataRequest(String request)
	{
		mRequest = request;
		Log.e("author", "sDR");
		if (mBinder.getAuthors(AuthorsList.this, mRequest))
		{
			request_in_process = true;
			download_dialog = ProgressDialog.show(AuthorsList.this, "", MainList.resText(R.string.loading), true, true, AuthorsList.this);
		}
	}

    /**
     * Requests more when fewer than OFFSET_ON_REQUEST rows remain below the visible ones and the
     * list is longer than one screen. The offset is totalItemCount, the rows already loaded: with
     * 100 rows and a last batch of 100, the next URL asks from offset 100.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Load the next page when the end of the list is near
        if (mBinder != null && !request_in_process && (totalItemCount - (firstVisibleItem + visibleItemCount)) < OFFSET_ON_REQUEST && totalItemCount > visibleItemCount && (totalItemCount < authors.size()-1 || authors.size() == 100))
        {
			StringBuilder new_request = new StringBuilder();
			int offset = totalItemCount - visibleItemCount;
			new_request.append("http://library.example/index?").append("type=author")
			.append("&limit=").append(100)
			.append("&offset=").append(totalItemCount).append(filter)
			.append(MainList.getMCCMNC());
			Log.e("url", new_request.toString());
			sendDataRequest(new_request.toString());
        }
    }

	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	private ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// This is called when the connection with the service has been established.
			mBinder = (DownloadService.ManageBinder) service;

			String init_request = "http://library.example/index?" + "type=author" + "&limit=" + 100 + "&offset=0" + filter + MainList.getMCCMNC();
			
			Log.e("url", init_request);

			// The comparison ignores case; a reconnection with the same URL and rows already
			// present keeps the list as it is.
			if (!init_request.equalsIgnoreCase(mRequest) || data.size() == 0)
				sendDataRequest(init_request);

		}

		public void onServiceDisconnected(ComponentName className)
		{
			// This is called when the connection with the service has been unexpectedly disconnected, process crashed.
		}
	};

	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// The row's "ID" becomes an "&idAuthor=" filter for BooksList, and the saved search is
		// removed before BooksList opens.
		String vid = data.get(position).get("ID");
		Intent intent = new Intent(AuthorsList.this, BooksList.class);
		SharedPreferences.Editor ed = getSharedPreferences("temo", 0).edit();

		String filter_uri = "&idAuthor=" + vid;

		ed.putString("filter_uri", filter_uri);
		ed.remove("search");
		ed.commit();
		startActivityForResult(intent, 0);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		mMenu = menu;
		mMenu.add(MainList.resText(R.string.menuSearch));
		mMenu.add(MainList.resText(R.string.menuBasket));
        mMenu.add(MainList.resText(R.string.menuHelp));
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		String title = item.getTitle().toString();
		Intent intent = null;

        // Items are matched by their displayed title, since all three were added without distinct
        // ids.
        if(title.equals(MainList.resText(R.string.menuSearch)))
		{
        	mMenu.removeItem(0);
            searchField.setVisibility(View.VISIBLE);
            search.setVisibility(View.VISIBLE);
        }
		
        if(title.equals(MainList.resText(R.string.menuBasket)))
        	intent = new Intent(AuthorsList.this, BasketList.class);

		if(title.equals(MainList.resText(R.string.menuHelp)))
			intent = new Intent(AuthorsList.this, HelpList.class);

		if(intent != null)
			startActivityForResult(intent, 0);
		
		
		// Returning false lets the selection continue to other handlers.
		return false;
	}

}
