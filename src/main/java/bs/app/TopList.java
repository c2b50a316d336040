/*
 * Shows a list of book titles fetched through DownloadService, and opens BookInfoList for the row
 * the user taps. onCreate binds the service, and onServiceConnected sends the first request
 * through sendDataRequest, which also shows a cancelable progress dialog. The service reports back
 * through booksUpdateNotification, which posts updateResults to the handler. updateResults builds
 * the row maps on a worker thread and posts updateUi, which appends them to the static data list,
 * dismisses the dialog and refreshes the list. netUnavailable resends the last request until
 * MAX_ATTEMPTS is reached, then shows a dialog that closes the screen.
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
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import bs.app.data.DownloadService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class TopList extends ListActivity implements DownloadService.IBooksListener, DialogInterface.OnCancelListener, Constants{

private SimpleAdapter adapter;
/**
 * Static backing list for the adapter; each row map holds "TITLE", which is displayed, and "ID",
 * which is read on a click.
 */
static List<Map<String, String>> data = new ArrayList<Map<String, String>>();
/**
 * True from the moment the service accepts a request until updateUi has shown its rows.
 */
private static boolean request_in_process = false;
/**
 * The last request passed to sendDataRequest; netUnavailable resends it and onServiceConnected
 * compares against it.
 */
private static String mRequest = "";
/**
 * Progress dialog of the pending request; every place that dismisses it also sets it to null, so
 * it is never dismissed twice.
 */
private static ProgressDialog download_dialog;
private DownloadService.ManageBinder mBinder;
private Menu mMenu;
/**
 * Set by booksUpdateNotification, then read first on the UI thread and afterwards by the worker
 * thread in updateResults.
 */
Vector<ContentValues> books;
/**
 * The rows that the worker thread built; updateUi appends them to data on the UI thread.
 */
private List<Map<String, String>> page;

/**
 * Retry count for netUnavailable; starts at 0 for each activity instance.
 */
public int attempts;

/**
 * Created while the activity is constructed, so posted runnables run on the UI thread.
 */
final Handler mHandler = new Handler();

final Runnable mUpdateResults = new Runnable() {
  public void run() {
    updateResults();
  }
};

final Runnable mUpdateUI = new Runnable() {
  public void run() {
    updateUi();
  }
};

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	  adapter = new SimpleAdapter(this, data, R.layout.books_list_item, new String[] { "TITLE"}, new int[] {
	          R.id.book_name});
			    setListAdapter(adapter);
			    // The adapter wraps this same list object, so clearing it after setListAdapter
			    // also empties the adapter and drops rows left by an earlier instance.
			    data.clear();
			    // Binding leads to onServiceConnected, which issues the first request.
			    bindService(new Intent(this, DownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
}

/**
 * Shows the result count, then builds a row map per book on a worker thread, then posts mUpdateUI
 * to append the rows and refresh the list.
 */
private void updateResults() {
	Toast.makeText(this, MainList.resText(R.string.found)+books.size(),
			Toast.LENGTH_SHORT).show();
		// Row maps are built off the UI thread and handed over through page, so data is only
		// changed on the UI thread.
		Thread thread = new Thread() { 
    @Override
    public void run() {
    List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    for(ContentValues book : books) {
    	   Map<String, String> map = new HashMap<String, String>();
           rows.add(map);
           map.put("TITLE", book.getAsString("TITLE"));
           map.put("ID", book.getAsString("ID"));
             }
       page = rows;
       mHandler.post(mUpdateUI);
     }
   };
thread.start();
}

private void updateUi() {
  // Rows are appended to what is already shown, so each notification adds to the list.
  data.addAll(page);
  try{
  	  if(download_dialog != null) {
        download_dialog.dismiss();
        download_dialog = null;
  	  }
      // Saves the first visible position and restores it after the refresh; for example, if row 40
      // was at the top, it stays at the top after new rows are appended.
      int first_visible = getListView().getFirstVisiblePosition();
      onContentChanged(); 
      getListView().setSelection(first_visible);
      } catch (Exception e) {
        Log.e("!EXC", "exception", e);
      }
  	// Runs even when the refresh threw, because the exception is caught above.
  	request_in_process = false;
}

/**
 * Called by DownloadService; the post moves the UI work onto the handler's thread.
 */
public void booksUpdateNotification(Vector<ContentValues> books) {
  this.books = books;
  mHandler.post(mUpdateResults);
}

public void netUnavailable(boolean code_404) {
  if(download_dialog != null) {
  	  download_dialog.dismiss();
  	  download_dialog = null;
    }
  // If MAX_ATTEMPTS were 3, failures seen with attempts at 0, 1 and 2 each resend the request, and
  // the fourth failure shows the dialog.
  if(attempts < MAX_ATTEMPTS) {
    attempts++;
    sendDataRequest(mRequest);
  } else {
    String message_text = code_404 ? MainList.resText(R.string.simNotInService) : MainList.resText(R.string.netUnavailable);
    new AlertDialog.Builder(this).setMessage(message_text
              ).setNeutralButton(MainList.resText(R.string.close), new DialogInterface.OnClickListener() {
               	          public void onClick(DialogInterface dialog, int whichButton) {
               	        	    finish();
               	          }
               	        }).show();	  
    }  	
}

@Override
protected void onDestroy() {
  // Matches the bindService call in onCreate.
  unbindService(mConnection);
  super.onDestroy();
}

/**
 * Registered as the cancel listener of the progress dialog, so cancelling the load closes this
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
	  // The dialog and flag are set only when getBooks reports the request as accepted; the
	  // arguments make the dialog indeterminate and cancelable, with this activity as its cancel
	  // listener.
	  if(mBinder.getBooks(TopList.this,mRequest)) {
	  	request_in_process = true;
	    download_dialog  = ProgressDialog.show(TopList.this, "", MainList.resText(R.string.loading), true, true, TopList.this);
	  }
}


@Override 
protected void onListItemClick(ListView l, View v, int position, long id) {
	  String vid = data.get(position).get("ID");
	  Intent intent = new Intent(this, BookInfoList.class);
	  // The book id is passed through the "temo" preferences, not intent extras; commit writes
	  // synchronously, so the value is stored before the new activity starts.
	  SharedPreferences sp = this.getSharedPreferences("temo", 0);
	  SharedPreferences.Editor ed = sp.edit();
	  ed.putString("book_id", vid);
	  ed.remove("search");
	  ed.commit();
	  startActivityForResult(intent, 0);    
}

private ServiceConnection mConnection = new ServiceConnection() {
	
	public void onServiceConnected(ComponentName className, IBinder service) {
        mBinder = (DownloadService.ManageBinder) service;
        String init_request = "http://books.example/index?type=bestsellers&limit=100"+ MainList.getMCCMNC();
    	Log.e("url", init_request);
		        // The request is skipped only when it equals the last request and the list already
		        // has rows.
		        if(!init_request.equalsIgnoreCase(mRequest) || data.size() == 0)
			        	sendDataRequest(init_request);
    }
	
	public void onServiceDisconnected(ComponentName className) {

    }
	
};

  public boolean onCreateOptionsMenu(Menu menu) {
  mMenu = menu;
  mMenu.add(MainList.resText(R.string.menuBasket));
  mMenu.add(MainList.resText(R.string.menuHelp));
  return true;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
  Intent intent = null;
  String title = item.getTitle().toString();
  // Items are matched by their title text against the same strings used in onCreateOptionsMenu.
  if(title.equals(MainList.resText(R.string.menuBasket))) intent = new Intent(this, BasketList.class); 
  if(title.equals(MainList.resText(R.string.menuHelp))) intent = new Intent(this, HelpList.class); 
  if(intent != null)
  startActivityForResult(intent, 0); 
  return false;
  }
}
