/*
 * Shows a list of book titles fetched through a bound download service. onCreate wires the adapter
 * to the static data list and posts mConnect, which binds the service; onServiceConnected then
 * sends the first request unless that same request already filled data. The service answers
 * through booksUpdateNotification or netUnavailable. A result passes through mUpdateResults, a
 * worker thread that builds the rows, and mUpdateUI, which appends them on the UI thread. A tapped
 * row stores its ID in the "temo" preferences before the detail screen opens.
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
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import bs.app.data.DownloadService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class NewsList extends ListActivity implements DownloadService.IBooksListener, DialogInterface.OnCancelListener, Constants {
    /**
     * Set to the newest instance in onCreate; being static, it outlives that activity.
     */
    public static NewsList instance = null;
    /**
     * Counts retries of mRequest made by netUnavailable, up to MAX_ATTEMPTS; each new instance
     * starts at zero.
     */
    public int attempts;

    /**
     * Static, so rows survive a new instance; onCreate clears it, and onServiceConnected reads its
     * size to decide whether to request again.
     */
    static List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    private static ProgressDialog download_dialog;
    private static boolean request_in_process;
    /**
     * The last URL sent, kept so netUnavailable can resend it and onServiceConnected can compare
     * against it.
     */
    private static String mRequest = "";

    private DownloadService.ManageBinder mBinder;
    private SimpleAdapter adapter;
    private Menu mMenu;
    Vector<ContentValues> books;
    /** The rows that the worker thread built; updateUi appends them to data on the UI thread. */
    private List<Map<String, String>> page;

    /**
     * Posted from onCreate instead of called there, so binding runs on a later pass of the UI
     * thread's message loop.
     */
    public final Runnable mConnect = new Runnable() {
        public void run() {
            boolean bind = bindService(new Intent(NewsList.this, DownloadService.class), mConnection, BIND_AUTO_CREATE);
            Log.e("news", String.valueOf(bind));
        }
    };

    /**
     * Created while the activity is constructed on the UI thread, so runnables posted from service
     * callbacks run on that thread.
     */
    final Handler mHandler = new Handler();
    final Runnable mUpdateResults = new Runnable() {public void run() {updateResults();}};
    final Runnable mUpdateUI = new Runnable() {public void run() {updateUi();}};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;


        String[] from = new String[]{"TITLE"};
        int[] to = new int[]{R.id.book_name};
        // The adapter wraps the static data list itself, so rows appended to data show after
        // onContentChanged, and each row's "TITLE" fills R.id.book_name.
        adapter = new SimpleAdapter(this, data, R.layout.books_list_item, from, to);

        setListAdapter(adapter);
        // Clearing after setListAdapter still empties what the adapter shows, since both hold the
        // same list.
        data.clear();

        mHandler.post(mConnect);
    }


    private void updateResults() {
        // The count is appended to the "found" text, so 25 books shows that text followed by 25.
        Toast.makeText(NewsList.this, MainList.resText(R.string.found) + books.size(), Toast.LENGTH_SHORT).show();
        // Rows are built off the UI thread. The handler was created on the UI thread, so mUpdateUI
        // appends them there.
        new Thread() {
            @Override
            public void run() {
                List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                Map<String, String> map;
                for (ContentValues book : books) {
                    map = new HashMap<String, String>();
                    rows.add(map);
                    map.put("TITLE", book.getAsString("TITLE"));
                    map.put("ID", book.getAsString("ID"));
                }
                page = rows;
                mHandler.post(mUpdateUI);
            }
        }.start();
    }

    /**
     * Appends instead of replacing, so each response adds rows below the ones already shown.
     */
    private void updateUi() {
        data.addAll(page);
        try {
            if(download_dialog != null) {
                download_dialog.dismiss();
                download_dialog = null;
            }

            // The first visible row is saved and restored around the refresh, so new rows do not
            // scroll the list back to the top.
            int first_visible = getListView().getFirstVisiblePosition();
            onContentChanged();
            getListView().setSelection(first_visible);
        } catch (Exception e) {
            Log.e("!EXC", "exception", e);
        }

        request_in_process = false;
    }


    /**
     * Called by the service; the vector is stored and the work posted to the handler, so the toast
     * and rows are handled on the UI thread.
     */
    public void booksUpdateNotification(Vector<ContentValues> books) {
        this.books = books;
        mHandler.post(mUpdateResults);
    }

    /**
     * Each call spends one attempt resending the same mRequest; once attempts reaches MAX_ATTEMPTS
     * an alert shows, worded by code_404, and its button finishes the activity.
     */
    public void netUnavailable(boolean code_404) {
        if(download_dialog != null) {
            download_dialog.dismiss();
            download_dialog = null;
        }

        if(attempts < MAX_ATTEMPTS) {
            ++attempts;
            sendDataRequest(mRequest);
        } else {
            String message_text = MainList.resText(code_404? R.string.simNotInService : R.string.netUnavailable);
            new AlertDialog.Builder(this)
                .setMessage(message_text)
                .setNeutralButton(MainList.resText(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        NewsList.this.finish();
                    }
                }
            ).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService call made through mConnect.
        unbindService(mConnection);
        super.onDestroy();
    }

    /**
     * Cancelling the progress dialog, for example with Back, closes the dialog and leaves the
     * screen.
     */
    public void onCancel(DialogInterface dialog) {
        if(download_dialog != null) {
            download_dialog.dismiss();
            download_dialog = null;
        }
        finish();
    }

    private void sendDataRequest(String request) {
        mRequest = request;


        // getBooks reports whether the service took the request; only then are the busy flag set
        // and an indeterminate, cancelable dialog shown with this as its cancel listener.
        if(mBinder.getBooks(this, mRequest)) {
            request_in_process = true;
            download_dialog = ProgressDialog.show(this, "", MainList.resText(R.string.loading), true,
                true, this);
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBinder = (DownloadService.ManageBinder) service;

            String init_request = "http://catalog.example/index?type=fresh_books&limit=100" +
                MainList.getMCCMNC();
            Log.e("url", init_request);

            // Skips sending only when the same URL, ignoring case, was the last request and rows
            // are already present.
            if(!init_request.equalsIgnoreCase(mRequest) || data.size() == 0) {
                sendDataRequest(init_request);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };



    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes data directly because the adapter wraps that list.
        String vid = data.get(position).get("ID");

        Intent intent = new Intent(this, BookInfoList.class);

        SharedPreferences temo_prefs = getSharedPreferences("temo", 0);
        SharedPreferences.Editor ed = temo_prefs.edit();
        ed.putString("book_id", vid);
        // Drops any "search" value left by a search screen such as SequencesList, so that screen
        // opens later without the old filter.
        ed.remove("search");
        ed.commit();

        startActivityForResult(intent, 0);
    }


    /**
     * Items carry no IDs; onOptionsItemSelected tells them apart by comparing title text.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        mMenu.add(MainList.resText(R.string.menuBasket));
        mMenu.add(MainList.resText(R.string.menuHelp));
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        String title = item.getTitle().toString();

        Intent intent = null;

        if (title.equals(MainList.resText(R.string.menuBasket))) {
            intent = new Intent(this, BasketList.class);
        }

        if (title.equals(MainList.resText(R.string.menuHelp))) {
            intent = new Intent(this, HelpList.class);
        }


        if(intent != null) {
            startActivityForResult(intent, 0);
        }

        // Returns false whether or not an item matched.
        return false;
    }

}
