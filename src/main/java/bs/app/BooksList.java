/*
 * Shows a paged list of book titles fetched through the bound download service, with an optional
 * search filter. Binding in onCreate leads to onServiceConnected, which sends the first request at
 * offset 0. The service answers through booksUpdateNotification, which hops to the UI thread,
 * builds rows on a worker thread and appends them to the static data list in updateUi. onScroll
 * asks for the next page near the list end, and netUnavailable retries the last request before
 * giving up. The request_in_process flag keeps one request in flight at a time, and the filter
 * comes from shared preferences that other screens write before starting this one.
 */
package bs.app;

import android.app.AlertDialog;
import android.app.ListActivity;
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

public class BooksList extends ListActivity implements AbsListView.OnScrollListener, DownloadService.IBooksListener,
		DialogInterface.OnCancelListener, Constants
{

	/**
	 * Set in onCreate and read by getInstance, which the mMessage runnable uses as the context for
	 * its dialog.
	 */
	private static BooksList instance;

	private Menu				 mMenu;

	private DownloadService.ManageBinder mBinder;
	final Handler				 mHandler		 = new Handler();
	/**
	 * Static, so whichever instance dismisses it also clears it; sendDataRequest creates it only
	 * when the service accepts a request.
	 */
	private static ProgressDialog download_dialog;
	/**
	 * Static row list that the adapter draws from, each row holding BOOK_TITLE and BOOK_ID; it
	 * outlives the activity, so onCreate clears it.
	 */
	static List<Map<String, String>> data			 = new ArrayList<Map<String, String>>();
	/**
	 * The latest page from the service; onScroll compares its size with the row count to decide
	 * whether another page may exist.
	 */
	Vector<ContentValues>		 books;
	/**
	 * The page that the worker thread built; updateUi appends it to data on the UI thread.
	 */
	private List<Map<String, String>> page;
	private SimpleAdapter		 adapter;
	/**
	 * Set only when the service accepts a request, and cleared in updateUi or once its retries
	 * have failed. While it is set, search taps and scrolling send no request.
	 */
	private static boolean		 request_in_process = false;
	/**
	 * The last request sent; netUnavailable resends it, and onServiceConnected sends the first
	 * request unless it matches this one and data already has rows.
	 */
	private static String		 mRequest		 = "";
	/**
	 * Retries used for the current request, compared with MAX_ATTEMPTS in netUnavailable and reset
	 * to 0 in updateUi.
	 */
	public int					 attempts;

	// Need handler for callbacks to the UI thread
	final Runnable				 mUpdateResults	 = new Runnable()
												 {
													 public void run()
													 {
														 updateResults();
													 }
												 };
	// Create runnable for updating user interface
	final Runnable				 mUpdateUI		 = new Runnable()
												 {
													 public void run()
													 {
														 updateUi();
													 }
												 };
															
	private ServiceConnection	 mConnection	 = new ServiceConnection()
												 {
													 public void onServiceConnected(ComponentName className, IBinder service)
													 {
														 mBinder = (DownloadService.ManageBinder) service;
														 // Offset 0 is the first page; with a filter of
														 // "&idGenre=12" this gives URI_HOST +
														 // "type=book&limit=100&offset=0&idGenre=12",
														 // followed by the value from MainList.getMCCMNC().
														 String init_request = URI_HOST + URI_REQUEST_BOOKS + "0" + filter + MainList.getMCCMNC();
														 Log.e("url", init_request);
														 if (!init_request.equalsIgnoreCase(mRequest) || data.size() == 0)
															 sendDataRequest(init_request);
													 }

													 public void onServiceDisconnected(ComponentName className)
													 {
													 }
												 };

	// Shows the collected alert messages
	final Runnable				 mMessage		 = new Runnable()
												 {
													 public void run()
													 {
														 // Shows whatever addAlert and netUnavailable have
														 // appended to the static alert text.
														 new AlertDialog.Builder(getInstance()).setMessage(alert).show();
													 }
												 };

	private EditText			 searchField;

	private Button				 search;

	private String filter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.search_list_view);
		// The saved search keeps its P_SEARCH prefix so it can be appended to the filter as it is.
		String savedSearch = getSharedPreferences("temo", MODE_PRIVATE).getString("search", "");
		searchField = (EditText) findViewById(R.id.edit);
		// The saved value is P_SEARCH plus the encoded text. The prefix is stripped and the rest
		// decoded before filling the field, so "&search=" alone leaves the field empty.
		if (savedSearch.length() > P_SEARCH.length())
		{
			String text = savedSearch.substring(P_SEARCH.length());
			searchField.setText(MainList.decodeURI(text));
		}
		// The filter is filter_uri followed by the saved search, so a genre choice and a search
		// text combine in one query string.
		filter = getSharedPreferences("temo", MODE_PRIVATE).getString("filter_uri", "") + savedSearch;
		Log.e("Boo", filter);
		search = (Button) findViewById(R.id.toggle);
		// Both search controls start hidden; the Search menu item shows them.
		searchField.setVisibility(View.GONE);
		search.setVisibility(View.GONE);
		search.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Saving first lets the filter below, and any later onCreate, read the new search
				// text back from preferences.
				SharedPreferences.Editor ed = getSharedPreferences("temo", MODE_PRIVATE).edit();
				ed.putString("search", P_SEARCH + MainList.encodeURI(searchField.getText().toString()));
				ed.commit();
				filter = getSharedPreferences("temo", MODE_PRIVATE).getString("filter_uri", "") + 
				getSharedPreferences("temo", MODE_PRIVATE).getString("search", "");
				// With no binding yet or a request in flight, the tap only updates the filter,
				// which the next scroll request then uses.
				if (mBinder != null && !request_in_process)
				{
					// Rows are cleared because the new query restarts at offset 0 and updateUi
					// only appends.
					data.clear();
					adapter.notifyDataSetChanged();
					StringBuilder new_request = new StringBuilder();
					new_request.append(URI_HOST).append(URI_REQUEST_BOOKS).append("0").append(filter).append(MainList.getMCCMNC());
					Log.e("url", new_request.toString());
					sendDataRequest(new_request.toString());
				}
			}
		});
		// The adapter wraps the static data list itself, so rows added to data appear once the
		// list is refreshed.
		adapter = new SimpleAdapter(BooksList.this, data, R.layout.books_list_item, new String[] { BOOK_TITLE },
				new int[] { R.id.book_name });
		setListAdapter(adapter);
		TextView title_text = (TextView) findViewById(R.id.android_titleText);
		title_text.setText(MainList.resText(R.string.books_title));
		bindService(new Intent(this, DownloadService.class), mConnection, BIND_AUTO_CREATE);
		// Clears rows left by an earlier instance, since data is static.
		data.clear();
		getListView().setOnScrollListener(this);
	}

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
		if (title.equals(MainList.resText(R.string.menuSearch)))
		{
			// Each item was added without an id, so all three share id 0.
			mMenu.removeItem(0);
			searchField.setVisibility(View.VISIBLE);
			search.setVisibility(View.VISIBLE);
		}
		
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
		// Runs on the UI thread via mHandler. The rows are then built on a worker thread, and posted
		// back to be appended to data and drawn.
		Toast.makeText(this, MainList.resText(R.string.found) + books.size(), Toast.LENGTH_SHORT).show();
		new Thread()
		{
			public void run()
			{
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				for (ContentValues book : books)
				{
					Map<String, String> map = new HashMap<String, String>();
					rows.add(map);
					map.put(BOOK_TITLE, book.getAsString(BOOK_TITLE));
					map.put(BOOK_ID, book.getAsString(BOOK_ID));
				}
				page = rows;
				mHandler.post(mUpdateUI);
			}
		}.start();
	}

	private void updateUi()
	{
		// Appends rather than replaces, because each request asks for the page that starts at the
		// current row count.
		data.addAll(page);
		try
		{
			if (download_dialog != null)
			{
				download_dialog.dismiss();
				download_dialog = null;
			}
			// The first visible row is saved and restored around onContentChanged so the list
			// stays where the user scrolled.
			int first_visible = getListView().getFirstVisiblePosition();
			onContentChanged();
			getListView().setSelection(first_visible);
		}
		catch (Exception e)
		{
			Log.e("!EXC", "exception", e);
		}
		// Cleared even when the refresh throws, so paging and search are not blocked for good. A
		// later failure gets its retries again.
		request_in_process = false;
		attempts = 0;
	}

	public void booksUpdateNotification(Vector<ContentValues> books)
	{
		// Called by the service; the vector is stored and the work is posted to mHandler so the
		// rest runs on the UI thread.
		this.books = books;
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
		// With MAX_ATTEMPTS at 2, the first and second failures each resend mRequest and the third
		// shows the alert, so one request is tried at most three times.
		if (attempts < MAX_ATTEMPTS)
		{
			attempts++;
			// Resending the same mRequest keeps the offset and filter of the failed request.
			sendDataRequest(mRequest);
			message = "reconnect " + attempts + "\n";
			// Only collected into alert here; the mMessage runnable is what shows it.
			alert += message;
		}
		else
		{
			// The request is over, so search and paging still work if the alert is dismissed.
			request_in_process = false;
			// code_404 picks the message: simNotInService when true, netUnavailable otherwise.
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

	@Override
	protected void onDestroy()
	{
		unbindService(mConnection);
		super.onDestroy();
	}

	/**
	 * The progress dialog is created cancelable with this as its listener, so cancelling a load
	 * closes the whole screen.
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

	private void sendDataRequest(String request)
	{
		// Stored before the call so a failure reported through netUnavailable can resend it.
		mRequest = request;
		if (mBinder.getBooks(this, mRequest))
		{
			request_in_process = true;
			download_dialog = ProgressDialog.show(this, "", MainList.resText(R.string.loading), true, true, this);
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Asks for the next page when fewer than OFFSET_ON_REQUEST (5) rows lie below the visible
		// ones and the list is longer than the screen. Example: 100 rows, first visible 90 and 8
		// visible leaves 2 below; if the last page held 100 books, the limit in URI_REQUEST_BOOKS,
		// a request goes out at offset 100. A last page of 37 books with 137 rows passes neither
		// size test, so paging stops.
		if (mBinder != null && !request_in_process && (totalItemCount - (firstVisibleItem + visibleItemCount)) < OFFSET_ON_REQUEST
				&& totalItemCount > visibleItemCount && (totalItemCount < books.size() - 1 || books.size() == 100))
		{
			StringBuilder new_request = new StringBuilder();
			// The offset is the current row count, so the next page starts right after the loaded
			// rows.
			new_request.append(URI_HOST).append(URI_REQUEST_BOOKS).append(totalItemCount).append(filter).append(MainList.getMCCMNC());
			Log.e("url", new_request.toString());
			sendDataRequest(new_request.toString());
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	public static BooksList getInstance()
	{
		return instance;
	}

	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// data holds the same rows the adapter draws, so position maps straight to the tapped
		// book.
		String vid = data.get(position).get(BOOK_ID);
		Intent intent = new Intent(this, BookInfoList.class);
		SharedPreferences.Editor ed = getSharedPreferences("temo", MODE_PRIVATE).edit();
		ed.putString("book_id", vid);
		// Removing the search means a later onCreate of this list starts without the search text.
		ed.remove("search");
		ed.commit();
		startActivityForResult(intent, 0);
	}

	private static String alert = "";

	public static void addAlert(String message)
	{
		// Each message ends with a newline so alerts stack one per line.
		alert += message + "\n";
	}

	public static void showAlert()
	{
	}
}
