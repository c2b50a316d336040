/*
 * Shows the details of one book in a list screen. onCreate reads the saved book id and binds to
 * DownloadService. Once the service connects, a book_info request goes through its binder while a
 * progress dialog shows. The service answers through bookInfoUpdateNotification, which posts
 * updateResults and then updateUi to the UI thread; updateUi hands the book to the adapter and
 * refreshes the list. Failures arrive in netUnavailable, which resends up to MAX_ATTEMPTS times
 * before an alert that closes the screen. The buy button saves SMS parameters to preferences and
 * opens BasketList.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bs.app.data.BookInfo;
import bs.app.data.DownloadService;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class implements the service's listener interface so DownloadService can call back, and
 * serves as the progress dialog's cancel listener; implementing Constants makes MAX_ATTEMPTS
 * usable unqualified.
 */
public class BookInfoList extends ListActivity implements DownloadService.IBookInfoListener, DialogInterface.OnCancelListener, Constants {

	/**
	 * Static, so it is shared with every instance; bookInfoUpdateNotification sets it, and
	 * updateResults and buyAction read it.
	 */
	static public BookInfo bookInfo;
	
	/**
	 * Static list that outlives any one activity, which is why onCreate clears it; updateResults
	 * appends one map per book update.
	 */
	static List<Map<String,String>> data = new ArrayList<Map<String,String>>();
	
	// Need handler for callbacks to the UI thread
	final Handler mHandler = new Handler();
	
	// Create runnable for posting
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateResults();
		}
	};
    
	/**
	 * Posted from the worker thread in updateResults, so updateUi and its adapter change run on
	 * the handler's thread, not the worker.
	 */
	final Runnable mUpdateUI = new Runnable() {
		public void run() {
			updateUi();
		}
	};
	
	/**
	 * Set true once the binder accepts a request and reset to false at the end of updateUi.
	 */
	private static boolean request_in_process = false;
	/**
	 * Static dialog that updateUi, netUnavailable and onCancel all close; each checks for null and
	 * clears the field, so the dialog is dismissed only once.
	 */
	private static ProgressDialog download_dialog;
	/**
	 * Remembers the last request URL so netUnavailable can resend exactly the same request.
	 */
	private static String mRequest = "";
	/**
	 * Cover width sent in the image request; onCreate picks it from the shorter screen side.
	 */
	private static int cover_image_width;
	
	/**
	 * Set to the most recently created instance and returned by getInstance.
	 */
	static private BookInfoList instance;
	
	private DownloadService.ManageBinder mBinder;
	private String id;
	
	private BookInfoAdapter adapter;
	
	public static Button purchaseButton;
	
	/**
	 * Retry count for netUnavailable; it starts at 0 for each new activity.
	 */
	public int attempts;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		instance = this;
		
		// Uses the shorter side, so 320x480 gives 320 (above 240, width 185) and 240x320 gives 240
		// (not above 240, width 89).
		int dw = getWindowManager().getDefaultDisplay().getWidth();
		int dh = getWindowManager().getDefaultDisplay().getHeight();
		if (dw > dh)
			dw = dh;
		
		if (dw > 240)
			cover_image_width = 185;
		else
			cover_image_width = 89;
	    
	    
		// The book id comes from the "temo" preferences; "-1" is used when no id was saved.
		SharedPreferences settings = getSharedPreferences("temo",0);
		id = settings.getString("book_id", "-1");
	    
	    Log.e("BIL", "create");
	    	
	    adapter = new BookInfoAdapter(this);
	    setListAdapter(adapter);
	    // The static data list still holds entries from an earlier instance, so it is emptied
	    // before new results arrive.
	    data.clear();
	    
	    // mBinder stays null until onServiceConnected, so the first request is sent from there
	    // rather than here.
	    boolean b = bindService(new Intent(this, DownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
	    	    
		Log.e("BIL", "bind "+b);
	} 
	
	
    public static BookInfoList getInstance(){
    	return instance;
    }
	
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is now bound; request the book info through its binder.
			mBinder = (DownloadService.ManageBinder)service;
			// The request carries the saved book id with the MCCMNC string appended.
			String init_request = "http://books.example/index?type=book_info&idBook="+id+MainList.getMCCMNC();
			Log.e("BIL", "url"+init_request);
			sendDataRequest(init_request);
			
		}
		
		public void onServiceDisconnected(ComponentName className) {
		}
	};
	
	private Menu mMenu;
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		mMenu = menu;
		// Items are added by title only; onOptionsItemSelected identifies them by comparing titles
		// with the same resource strings.
		mMenu.add(MainList.resText(R.string.menuBasket));
		mMenu.add(MainList.resText(R.string.menuHelp));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		Intent intent = null;
		
		if(item.getTitle().toString().equals(MainList.resText(R.string.menuBasket))){
			intent = new Intent(BookInfoList.this, BasketList.class);
		}
		
		if(item.getTitle().toString().equals(MainList.resText(R.string.menuHelp))){
			intent = new Intent(BookInfoList.this, HelpList.class);
		}
		
		if(intent != null){
			startActivityForResult(intent, 0);
		}
		// Returns false whether or not an item matched.
		return false;
	}

	/**
	 * Runs on the handler thread after the service callback; the title is set here, and the field
	 * copy into data happens on a new worker thread.
	 */
	private void updateResults() {		
		setTitle(bookInfo.info.getAsString("TITLE"));
		
		new Thread(){
			public void run(){
				Log.w("BookInfo", "1");
				Map<String, String> map = new HashMap<String, String>();
				data.add(map);
				
				map.put("ID",		bookInfo.info.getAsString("ID"));
				map.put("SIZE",		bookInfo.info.getAsString("SIZE"));
				map.put("PRICE",	bookInfo.info.getAsString("PRICE"));
				map.put("FILE ID",	bookInfo.info.getAsString("FILE ID"));
				map.put("EXTERNAL ID",bookInfo.info.getAsString("EXTERNAL ID"));
				map.put("AUTHOR",	bookInfo.info.getAsString("AUTHOR"));
				map.put("LANGUAGE",	bookInfo.info.getAsString("LANGUAGE"));
				
				Log.w("BookInfo", "2");
				mHandler.post(mUpdateUI);
				Log.w("BookInfo", "3");
			}
		}.start();
		Log.w("BookInfo", "0");
	}
	
	private void updateUi() {
		// The adapter's list changes on the UI thread alone, where the list view reads it.
		adapter.addBookInfo(bookInfo);
		try {
			if(download_dialog!=null){
				download_dialog.dismiss();
				download_dialog = null;
			}
			
			// Keeps the first visible row across onContentChanged and restores it afterwards, so
			// the list does not jump back to the top.
			int first_visible = getListView().getFirstVisiblePosition();
			onContentChanged();
			getListView().setSelection(first_visible);
		} catch (Exception e) {
			Log.e("!EXC","exception", e);
		}
		
		// Reached even when the refresh throws, since the exception is only logged.
		request_in_process = false;
	}
	
	/**
	 * mHandler was created with the activity, so posting here moves the rest of the update onto
	 * that thread.
	 */
	public void bookInfoUpdateNotification(BookInfo bookInfo) {
		BookInfoList.bookInfo = bookInfo;
		mHandler.post(mUpdateResults);
	}

	public void netUnavailable(boolean code_404) {
		if(download_dialog!=null){
			download_dialog.dismiss();
			download_dialog = null;
		}
		// Each failure below the limit increments attempts and resends mRequest; the alert appears
		// only once attempts has reached MAX_ATTEMPTS.
		if(attempts<MAX_ATTEMPTS){
			attempts++;
			sendDataRequest(mRequest);
		}else{
			String message_text;
			// A 404 is reported as the SIM not being in service; any other failure is reported as
			// the network being unavailable.
			if(code_404)
				message_text = MainList.resText(R.string.simNotInService);
			else
				message_text = MainList.resText(R.string.netUnavailable);
			new AlertDialog.Builder(BookInfoList.this)
			.setMessage(message_text)
			.setNeutralButton(MainList.resText(R.string.close), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					
			}).show();
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the bindService call in onCreate.
		unbindService(mConnection);
		super.onDestroy();
	}

	/**
	 * The progress dialog is cancelable with this as its listener, so backing out of loading
	 * closes the whole screen.
	 */
	public void onCancel(DialogInterface dialog) {
		if(download_dialog!=null){
			download_dialog.dismiss();
			download_dialog = null;
		}
		finish();
	}

	private void sendDataRequest(String request){
		mRequest = request;
		// The dialog is shown only if the binder reports that it accepted the request.
		if(mBinder.getBookInfo(this, mRequest)){
			request_in_process = true;
			download_dialog = ProgressDialog.show ( 
					this, "", 
					MainList.resText(R.string.loading), true, true, 
					this );
		}
	}
	
	/**
	 * A vertical layout with one row per available detail; updateData rebuilds it from a BookInfo.
	 */
	private class BookInfoView extends LinearLayout {
		public ImageView mImage;
		private Context mContext;
	    
	    public BookInfoView(Context context, BookInfo bookInfo) {
	    	super(context);
	    	
	    	mContext = context;
	    	
	    	Log.e("BIV:", "create");
	    	
	        this.setOrientation(VERTICAL);
	        
	        updateData(bookInfo);
	    }
	    
	    /**
	     * Replaces the placeholder book drawable once the cover has been downloaded.
	     */
	    public void updateImage(Bitmap bitmap){
	    	mImage.setImageBitmap(bitmap);
	    }
	    
	    public void updateData(BookInfo bookInfo){
	    	// A recycled view shows the book anew, not twice.
	    	removeAllViews();
	    	mImage = new ImageView(mContext);
		    mImage.setImageResource(R.drawable.book);
		    addView(mImage);
		    
	    	TextView mTitle = new TextView(mContext);
	        mTitle.setTextSize(20);
	        mTitle.setText(bookInfo.info.getAsString("TITLE"));
	        addView(mTitle);
	        
	        mTitle = new TextView(mContext);
	        // Authors are joined with ", " under the plural label, so "A" and "B" give the plural
	        // label followed by "A, B"; one author uses the singular label, and no authors means
	        // no row.
	        if(bookInfo.authors.size()>0){
	        	String author = "";
	        	if(bookInfo.authors.size()>1){
	        		author = MainList.resText(R.string.authors)+" "+ bookInfo.authors.elementAt(0).getAsString("NAME");
		        	for(int i = 1;i<bookInfo.authors.size();i++){
		        		author += ", "+bookInfo.authors.elementAt(i).getAsString("NAME");
		        	}
	        	}else{
	        		author = MainList.resText(R.string.author)+" "+ bookInfo.authors.elementAt(0).getAsString("NAME");
	        	}
		        mTitle.setText(author);
		        addView(mTitle, new LayoutParams(
						  LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	        }
	        
	        mTitle = new TextView(mContext);
	        // Genre titles follow the same rules as authors, using the singular or plural genre
	        // label.
	        if(bookInfo.genres.size()>0){
	        	String genre= "";
	        	if(bookInfo.genres.size()>1){
	        		genre = MainList.resText(R.string.genres)+" "+ bookInfo.genres.elementAt(0).getAsString("TITLE");
		        	for(int i = 1;i<bookInfo.genres.size();i++){
		        		genre += ", "+bookInfo.genres.elementAt(i).getAsString("TITLE");
		        	}
	        	}else{
	        		genre = MainList.resText(R.string.genre)+" "+ bookInfo.genres.elementAt(0).getAsString("TITLE");
	        	}
		        mTitle.setText(genre);
		        addView(mTitle, new LayoutParams(
						  LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	        }
	        
	        String string = MainList.resText(R.string.buyFor)+" "+bookInfo.info.getAsString("PRICE");
	        SpannableString s = new SpannableString(string);
	        // The bold span covers the whole label, from 0 to its length, price included.
	        s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        
	        // Static and replaced on every updateData, so it points at the most recently built
	        // button; it is disabled when MainList.no_simcard is set.
	        purchaseButton = new Button(mContext);
	        purchaseButton.setText(s);
	        purchaseButton.setOnClickListener(buyAction);
	        purchaseButton.setEnabled(!MainList.no_simcard);
	        addView(purchaseButton);
	        
	        mTitle = new TextView(mContext);
	        // The value under the AUTHOR key is shown with the sequence label, and only when it is
	        // non-empty.
	        String sequence = bookInfo.info.getAsString("AUTHOR");
	        if(sequence!=null && !sequence.equals("")){
	        	mTitle.setText(MainList.resText(R.string.sequence)+" "+sequence);
		        addView(mTitle, new LayoutParams(
						  LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	        }
	        
	        mTitle = new TextView(mContext);
	        // getLanguage returns "" for an unknown code, so the language row is then left out.
	        String lang = getLanguage(bookInfo.info.getAsString("LANGUAGE"));
	        if(lang!=null && !lang.equals("")){
	        	mTitle.setText(MainList.resText(R.string.language)+" "+lang);
		        addView(mTitle, new LayoutParams(
						  LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	        }
	        
	        mTitle = new TextView(mContext);
        	String anno = bookInfo.info.getAsString("ANNOTATION");
	        // Shown whenever the annotation is present, even if empty; the label is followed
	        // directly by the text with no space.
	        if(anno!=null){
		        mTitle.setText(MainList.resText(R.string.anno)+anno);
	        	addView(mTitle, new LayoutParams(
						  LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	        }	        
	    }
	    
	}
	
	/**
	 * Writes the target PHONE and the SMS CODE into the "sms" preferences. A prefix "X" gives
	 * "ODPBOOKX " + user id + " " + book id + " " + SMS name, and an empty prefix gives "ODPBOOK "
	 * followed by the same parts. commit runs before BasketList starts, so the saved values are
	 * already stored when it opens.
	 */
	private View.OnClickListener buyAction = new View.OnClickListener() {
		public void onClick(View v) {
			Log.e("BIL", "onClick");	
			SharedPreferences.Editor settings = getSharedPreferences("sms",0).edit();
			
			String prefix = bookInfo.info.getAsString("PREFIX");
			
			settings.putString("PHONE", bookInfo.info.getAsString("PHONE"));
			settings.putString("CODE", "ODPBOOK" + 
					((prefix != null && !prefix.equals("")) ? (prefix + " ") : " ") +
					MainList.getUserID() + " " +
					bookInfo.info.getAsString("ID")+ " " +
					Device.getSmsName());
			
			settings.commit();
			Intent intent = new Intent(BookInfoList.this, BasketList.class);
			startActivityForResult(intent, 0);
		}
	};
	
	/**
	 * Holds the books added by updateUi; getItem and getItemId both return the position itself.
	 */
	private class BookInfoAdapter extends BaseAdapter{		
		private Context mContext;	
		BookInfoView sv;
		
		private List<BookInfo> books = new ArrayList<BookInfo>();
		Bitmap bitmap;
		
		/**
		 * Created with the adapter on the UI thread, so the cover is set on sv there; a null
		 * bitmap leaves the placeholder in place.
		 */
		Handler myViewUpdateHandler = new Handler() {
			public void handleMessage(Message msg) {
				if(bitmap!=null){
					sv.updateImage(bitmap);
					Log.e("BIA","bitmap");
				}
				super.handleMessage(msg);
			}
		};
		
		public BookInfoAdapter(Context c) {
			Log.e("BIA", "create");
        	mContext = c;
    	}
		
		public int getCount() {
			return books.size();
		}
 
		public Object getItem(int position) {
			return position;
		}
 
		public long getItemId(int position) {
			return position;
		}
		
		public void addBookInfo(BookInfo bi){
			Log.e("BIA", "add");            
	        books.add(bi);
		}
		
		/**
		 * Counts retries across every getImageBitmap call made by this adapter.
		 */
		int attempts = 0;
		
		/**
		 * A FileNotFoundException returns null at once, while any other exception retries
		 * recursively as long as attempts is below 2. The method returns null when all tries fail
		 * or when decodeStream cannot decode the data.
		 */
		private Bitmap getImageBitmap(String url) {
		    Bitmap bm = null;
		    try {
		        URL aURL = new URL(url);
		        Log.e("image url ", url);
		        URLConnection conn = aURL.openConnection();
		        conn.connect();
		        InputStream is = conn.getInputStream();
		        BufferedInputStream bis = new BufferedInputStream(is);
		        bm = BitmapFactory.decodeStream(bis);
		        bis.close();
		        is.close();
		    } catch (FileNotFoundException e) {
		        Log.e("err", "Error getting bitmap", e);
		    }catch (Exception e) {
		    	Log.e("!EXC","exception", e);
		    	if(attempts<2){
		    		Log.e("load "+url, "Attempt: "+attempts);
		    		attempts++;
		    		bm = getImageBitmap(url);
		    	}
		    }
		    return bm;
		}
 
		/**
		 * Every row is built from the first book in the list; a recycled convertView is refilled
		 * through updateData instead of being rebuilt. Each call starts its own cover download.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.e("BIA:", "getView");
			
			if(convertView==null){
				sv = new BookInfoView(mContext, books.get(0));
			} else{
				sv = (BookInfoView)convertView;
				sv.updateData(books.get(0));
			}

			// Load the cover image in the background and hand it to the UI thread
			final Thread thread = new Thread(){
            	public void run(){
            		// The width chosen in onCreate and the book id go into the cover request; the
            		// result is stored in the shared bitmap field before the handler is signalled.
            		bitmap = getImageBitmap("http://books.example"+
    						"/index?type=cover&width="+cover_image_width+"&idBook="+id+MainList.getMCCMNC());
		        	myViewUpdateHandler.sendMessage(new Message());
            	}
            };
            thread.start();
			
			return sv;
		}
		
		
	}
	
	/**
	 * Compares the code case-insensitively against fourteen known codes, so "EN" gives the text
	 * for R.string.en; any other code gives "".
	 */
	String getLanguage(String s){
		if(s.equalsIgnoreCase("ru"))		return MainList.resText(R.string.ru);
		if(s.equalsIgnoreCase("be"))		return MainList.resText(R.string.be);
		if(s.equalsIgnoreCase("cs"))		return MainList.resText(R.string.cs);
		if(s.equalsIgnoreCase("de"))		return MainList.resText(R.string.de);
		if(s.equalsIgnoreCase("en"))		return MainList.resText(R.string.en);
		if(s.equalsIgnoreCase("eo"))		return MainList.resText(R.string.eo);
		if(s.equalsIgnoreCase("es"))		return MainList.resText(R.string.es);
		if(s.equalsIgnoreCase("eu"))		return MainList.resText(R.string.eu);
		if(s.equalsIgnoreCase("fr"))		return MainList.resText(R.string.fr);
		if(s.equalsIgnoreCase("is"))		return MainList.resText(R.string.is);
		if(s.equalsIgnoreCase("it"))		return MainList.resText(R.string.it);
		if(s.equalsIgnoreCase("ja"))		return MainList.resText(R.string.ja);
		if(s.equalsIgnoreCase("la"))		return MainList.resText(R.string.la);
		if(s.equalsIgnoreCase("uk"))		return MainList.resText(R.string.uk);
		return "";

	}
}
