/*
 * Lists book sequences from the download service in pages of 100, with an optional text search.
 * onCreate restores the saved search filter, builds the adapter over the static data list and
 * binds the service, whose connection sends the first page at offset 0. Scrolling near the end
 * asks for the next page at an offset equal to the rows already shown; the search button replaces
 * the filter and starts again from offset 0. Answers are turned into rows on a worker thread and
 * appended on the UI thread, and request_in_process keeps one request in flight. A tapped row
 * hands its ID to BooksList through preferences.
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

public class SequencesList extends ListActivity implements AbsListView.OnScrollListener, DownloadService.ISequencesListener, DialogInterface.OnCancelListener, Constants {
    /**
     * Set in onCreate to the newest instance and returned by getInstance.
     */
    private static SequencesList instance = null;

    /**
     * Static, shared by every instance; onCreate and the search button clear it before a fresh
     * first page.
     */
    static List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    private static ProgressDialog download_dialog;
    /**
     * True from an accepted request until updateUi runs or the last retry fails; onScroll and
     * search both check it.
     */
    private static boolean request_in_process;
    private static String mRequest = "";

    /**
     * Holds the "&search=..." fragment, or an empty string, and is appended to every page URL.
     */
    private String filter;
    private Menu mMenu;
    /**
     * Retries spent on the current request; updateUi resets it after each successful page.
     */
    public int attempts;

    private DownloadService.ManageBinder mBinder;
    private SimpleAdapter adapter;

    private EditText searchField;
    private Button search;

    /**
     * The last page the service returned; onScroll compares its size to the list to judge whether
     * more pages may exist.
     */
    Vector<ContentValues> sequences;
    /** The page that the worker thread built; updateUi appends it to data on the UI thread. */
    private List<Map<String, String>> page;

    /**
     * Created on the UI thread, so posted runnables run there.
     */
    final Handler mHandler = new Handler();
    final Runnable mUpdateResults = new Runnable() {public void run() {updateResults();}};
    final Runnable mUpdateUI = new Runnable() {public void run() {updateUi();}};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        setContentView(R.layout.search_list_view);


        //Получаем фильтр. при его получении добавляем поиск
        String savedSearch = getSharedPreferences("temo", 0).getString("search", "");

        searchField = (EditText) findViewById(R.id.edit);
        // The stored value is "&search=" plus the encoded text written by the search button. That
        // prefix is P_SEARCH, so what follows it gives back the text part, decoded as it was
        // typed: "&search=a+b" yields "a b".
        if (savedSearch.length() > P_SEARCH.length()) {
            searchField.setText(MainList.decodeURI(savedSearch.substring(P_SEARCH.length())));
        }

        // Empty when no search was saved, which leaves the URLs without a search parameter.
        filter = savedSearch;
        Log.e("Boo", filter);
        search = (Button) findViewById(R.id.toggle);

        // The search controls stay hidden until the Search menu item shows them.
        searchField.setVisibility(View.GONE);
        search.setVisibility(View.GONE);

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor ed = getSharedPreferences("temo", 0).edit();
                // After the commit, filter is this new "search" parameter alone, as in onCreate:
                // "filter_uri" holds the sequence last opened, for the books list.
                ed.putString("search", "&search=" + MainList.encodeURI(searchField.getText().toString()));
                ed.commit();
                filter = getSharedPreferences("temo", 0).getString("search", "");

                // When unbound or busy, nothing is sent, but filter already holds the new search
                // and joins the next scroll request.
                if (mBinder != null && !request_in_process) {
                    // The list is emptied before asking for offset 0, so the new results replace
                    // the old rows instead of following them.
                    data.clear();
                    adapter.notifyDataSetChanged();
                    StringBuilder new_request = new StringBuilder();
                    new_request.append("http://catalog.example/index?");
                    new_request.append("type=sequence&limit=100&offset=");
                    new_request.append(0);
                    new_request.append(filter);
                    new_request.append(MainList.getMCCMNC());
                    Log.e("url", new_request.toString());
                    sendDataRequest(new_request.toString());
                }
            }
        });


        String[] from = new String[]{"NAME"};
        int[] to = new int[]{R.id.sequence_name};
        // Each row's "NAME" fills R.id.sequence_name; the adapter wraps the static data list
        // itself.
        adapter = new SimpleAdapter(this, data, R.layout.sequences_list_item, from, to);

        setListAdapter(adapter);

        TextView title_text = (TextView) findViewById(R.id.android_titleText);
        title_text.setText(MainList.resText(R.string.sequences_title));


        // The first request is sent from onServiceConnected once binding completes.
        bindService(new Intent(this, DownloadService.class),
            mConnection, BIND_AUTO_CREATE);

        data.clear();

        // This activity's onScroll drives paging.
        getListView().setOnScrollListener(this);
    }


    /**
     * Items carry no IDs; onOptionsItemSelected matches them by title text.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        mMenu.add(MainList.resText(R.string.menuSearch));
        mMenu.add(MainList.resText(R.string.menuBasket));
        mMenu.add(MainList.resText(R.string.menuHelp));
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        String title = item.getTitle().toString();

        Intent intent = null;

        if (title.equals(MainList.resText(R.string.menuSearch))) {
            mMenu.removeItem(0);
            searchField.setVisibility(View.VISIBLE);
            search.setVisibility(View.VISIBLE);
        }

        if (title.equals(MainList.resText(R.string.menuBasket))) {
            intent = new Intent(this, BasketList.class);
        }

        if (title.equals(MainList.resText(R.string.menuHelp))) {
            intent = new Intent(this, HelpList.class);
        }


        if (intent != null) {
            startActivityForResult(intent, 0);
        }

        return false;
    }

    private void updateResults() {
        // The count is appended to the "found" text, e.g. a full page shows that text followed by
        // 100.
        Toast.makeText(SequencesList.this, MainList.resText(R.string.found) + sequences.size(), Toast.LENGTH_SHORT).show();
        // Rows are built off the UI thread. The handler was created on the UI thread, so
        // mUpdateUI appends them there.
        new Thread() {
            @Override
            public void run() {
                List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                Map<String, String> map;
                for (ContentValues sequence : sequences) {
                    map = new HashMap<String, String>();
                    rows.add(map);
                    map.put("NAME", sequence.getAsString("NAME"));
                    map.put("ID", sequence.getAsString("ID"));
                }
                // Handed to the UI thread through the handler; updateUi appends it to data.
                page = rows;
                mHandler.post(mUpdateUI);
            }
        }.start();
    }

    private void updateUi() {
        data.addAll(page);
        try {
            if(download_dialog != null) {
                download_dialog.dismiss();
                download_dialog = null;
            }

            // The first visible row is saved and restored around the refresh, so appended pages do
            // not jump the list to the top.
            int first_visible = getListView().getFirstVisiblePosition();
            onContentChanged();
            getListView().setSelection(first_visible);
        } catch (Exception e) {
            Log.e("!EXC", "exception", e);
        }

        // Cleared even if the refresh throws, so onScroll and search can request again. A later
        // failure gets its retries again.
        request_in_process = false;
        attempts = 0;
    }

    /**
     * Called by the service; the work is posted so it runs on the UI thread.
     */
    public void sequencesUpdateNotification(Vector<ContentValues> sequences) {
        this.sequences = sequences;
        mHandler.post(mUpdateResults);
    }

    /**
     * Each call resends mRequest while attempts is below MAX_ATTEMPTS; after that the alert,
     * worded by code_404, offers a button that finishes the activity.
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
            // The request is over, so search and paging still work if the alert is dismissed.
            request_in_process = false;
            String message_text = MainList.resText(code_404? R.string.simNotInService : R.string.netUnavailable);
            new AlertDialog.Builder(SequencesList.this)
                .setMessage(message_text)
                .setNeutralButton(MainList.resText(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SequencesList.this.finish();
                    }
                }
            ).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService call in onCreate.
        unbindService(mConnection);
        super.onDestroy();
    }

    /**
     * Cancelling the progress dialog closes it and leaves the screen.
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

        // The dialog and busy flag are set only when the service accepted the request. The busy
        // flag blocks onScroll and search until updateUi runs or the last retry fails.
        if (mBinder.getSequences(this, mRequest)) {
            request_in_process = true;
            download_dialog = ProgressDialog.show(this, "", MainList.resText(R.string.loading), true,
                true, this);
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBinder = (DownloadService.ManageBinder) service;

            // With a saved search of "&search=a+b", the first URL carries offset 0, then that
            // fragment, then the MCCMNC suffix.
            String init_request = "http://catalog.example/index?type=sequence&limit=100&offset=0" +
                filter + MainList.getMCCMNC();

            Log.e("url", init_request);

            // Skips sending only when the same URL, ignoring case, was the last request and rows
            // are already present.
            if (!init_request.equalsIgnoreCase(mRequest) || data.size() == 0) {
                sendDataRequest(init_request);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };


    /**
     * With 100 rows, 10 of them visible from row 85, 100 minus 95 leaves 5 rows below the screen;
     * if 5 is below OFFSET_ON_REQUEST, the list is longer than the screen, and the last page was
     * full at 100 or the list is shorter than that page minus one, the next page is requested.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mBinder != null && !request_in_process && totalItemCount - (firstVisibleItem + visibleItemCount) < OFFSET_ON_REQUEST &&
                totalItemCount > visibleItemCount && (totalItemCount < sequences.size() - 1 || sequences.size() == 100)) {
            StringBuilder new_request = new StringBuilder();
            new_request.append("http://catalog.example/index?");
            new_request.append("type=sequence&limit=100&offset=");
            // The offset is the number of rows already loaded, so the page after 100 rows starts
            // at 100.
            new_request.append(totalItemCount);
            new_request.append(filter);
            new_request.append(MainList.getMCCMNC());
            Log.e("url", new_request.toString());
            sendDataRequest(new_request.toString());
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }


    /**
     * Returns null until some instance has run onCreate.
     */
    public static SequencesList getInstance() {
        return instance;
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes data directly because the adapter wraps that list.
        String vid = data.get(position).get("ID");

        Intent intent = new Intent(this, BooksList.class);

        SharedPreferences temo_prefs = getSharedPreferences("temo", 0);
        SharedPreferences.Editor ed = temo_prefs.edit();
        // BooksList receives the sequence as a URL parameter through the "temo" prefs.
        ed.putString("filter_uri", "&idSequence=" + vid);
        // Removing the search means a sequence list opened later starts without this filter.
        ed.remove("search");
        ed.commit();

        startActivityForResult(intent, 0);
    }
}
