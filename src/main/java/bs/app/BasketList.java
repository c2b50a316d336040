/*
 * Shows the user's stored book orders as a list and lets them download an order's book file to
 * external storage with resume, delete an order, clear the basket, or restore it from the server.
 * On create it loads orders through OrderInfo, sends any pending purchase SMS saved in the "sms"
 * preferences, and starts a background thread that reports removed orders to the server. Download
 * and restore work runs on background threads that write the shared progress string and then post
 * a Runnable to mHandler, which shows the matching dialog on the UI thread. The static data list
 * backs the adapter; a placeholder row whose NAME is the "empty" text stands in for an empty
 * basket, and list clicks and new orders check for it.
 */
package bs.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import bs.app.data.DataParser;
import bs.app.data.OrderInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class BasketList extends ListActivity implements DialogInterface.OnCancelListener, Constants{
	/**
	 * Milliseconds the restore thread sleeps before each request to the synchronize URL: 10000 ms
	 * means the first request goes out ten seconds after polling starts, and each retry waits the
	 * same.
	 */
	public static final long DELAY_BETWEEN_SMS_AND_URL_REQUEST = 10000;
	/**
	 * Index into data of the order that the Repeat buttons download again; set by onCreateDialog
	 * and by startDownload.
	 */
	int downloadPosition = -1;
	private ProgressDialog download_dialog;
	/**
	 * Static flag read by download() before every chunk: startDownload sets it, and onCancel or
	 * the end of download() clears it, so cancelling stops the transfer within one read.
	 */
	private static boolean downloading_in_process;
	/**
	 * Message text shared between the background threads and the posted Runnables: each thread
	 * writes it just before posting, and the Runnable reads it on the UI thread.
	 */
	private String progress;
	/**
	 * Created when the activity is constructed on the UI thread, so every Runnable posted to it
	 * runs there and may touch views and dialogs.
	 */
	final Handler mHandler = new Handler();
	private MenuItem restoreItem;
	// orders rebuilt by the restore thread, put in data on the UI thread
	private List<Map<String, String>> restored;
	
	/**
	 * Posted by the download thread after download() returns; nulling the field makes later
	 * progress updates skip the dismissed dialog.
	 */
	final Runnable mDownloadComplete = new Runnable() {
	    public void run() {
	    	if(download_dialog!=null) {
	    	  	download_dialog.dismiss();
	    	  	download_dialog = null;
	    	}
	    }
	};
	
	/**
	 * The dialog can already be gone after onCancel, hence the null check before copying the
	 * latest progress text.
	 */
	final Runnable mProgressUpdate = new Runnable() {
		public void run() {
			if(download_dialog!=null) 
				download_dialog.setMessage(progress);
		}
	};

	/**
	 * Shown after a download whose byte count matched Content-Length; the positive button looks
	 * for an installed reader and launches it.
	 */
	final Runnable mProcessEnd = new Runnable() {
		public void run() {
			try {
				new AlertDialog.Builder(BasketList.this)
					.setMessage(progress)
					.setPositiveButton(MainList.resText(R.string.launchEBook), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						      // An ACTION_MAIN intent with no category, so the query returns every
						      // activity that declares the MAIN action.
						      Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
						      
						      PackageManager pm = getPackageManager();
						      List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);
						      boolean ok = false;
						      Log.e("!list","size: "+list.size());
						      // Activities are scanned in query order and each is checked against
						      // every readers row; the first activity whose process name starts
						      // with a listed prefix is launched, and ok breaks out of both loops.
						      for(int i=0; i<list.size(); i++) {
						    	  ResolveInfo ri = list.get(i);
						    	  String info = ri.activityInfo.processName;
						    	  Log.e("!list",info);
							      for(int j=0; j<readers.length; j++) {
							    	  if(info.startsWith(readers[j][0])) {
							    		  Log.e("!list","ebook found");
										Intent result = new Intent();
										// An empty second column launches the matched activity
										// itself; otherwise the named class inside the matched
										// package is started.
										result.setClassName(ri.activityInfo.applicationInfo.packageName, readers[j][1].equals("")?ri.activityInfo.name:readers[j][1]);
										startActivity(result);
										ok = true;
										break;
							    	  }
							      }
							      if(ok) break;
						      }
						      // No installed activity matched any readers row, so the user is
						      // offered the store listing of the first reader package instead.
						      if(!ok) {
									new AlertDialog.Builder(BasketList.this)
									.setMessage(getResources().getText(R.string.loadMarketEBook))
									.setPositiveButton(MainList.resText(R.string.launchMarket), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											Intent result = new Intent();
											result.setAction(Intent.ACTION_VIEW);
											result.setData(Uri.parse("market://details?id=com.aldiko.android"));
											startActivity(result);
										}
									})
									.setNegativeButton(MainList.resText(R.string.close), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										      /* User clicked Cancel */
										}
									})
									.show();
						      }
						}
					})
					.setNegativeButton(MainList.resText(R.string.close), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						      /* User clicked Cancel */
						}
					})
					.show();
			} catch(Exception ex) {
				Log.e("!EXC","exception",ex);
			}
		}
	};

    /**
     * Each row is {process-name prefix, activity class to launch or "" to launch the matched
     * activity}; since the outer loop runs over activities, row order only matters when one
     * activity matches several rows.
     */
    private static final String[][] readers = {
    		{"com.aldiko.android", ""},
    		{"com.samsung.ebook.reader","com.samsung.ebook.reader.LibraryActivity"},
    };

	
	/**
	 * Posted when download() throws; skipped once the activity is finishing, for example after
	 * onCancel called finish(). Repeat runs startDownload again on downloadPosition.
	 */
	final Runnable mProcessError = new Runnable() {
		public void run() {
			try {
			if(!isFinishing()) {
				new AlertDialog.Builder(BasketList.this)
					.setMessage(progress)
					.setPositiveButton(MainList.resText(R.string.repeat), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							startDownload(downloadPosition);
						}
					})
					.setNegativeButton(MainList.resText(R.string.close), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						      /* User clicked Cancel */
						}
					})
					.show();
			}} catch(Exception ex) {
				Log.e("!EXC","exception",ex);
			}
		}
	};

	/**
	 * Posted when the transfer ended with a byte count different from Content-Length; Repeat
	 * resumes from the PROGRESS value that download() saved for the order.
	 */
	final Runnable mProcessErrorDownloading = new Runnable() {
		public void run() {
			try {
				new AlertDialog.Builder(BasketList.this)
					.setMessage(progress)
					.setPositiveButton(MainList.resText(R.string.repeat), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							startDownload(downloadPosition);
						}
					})
					.setNegativeButton(MainList.resText(R.string.close), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						      /* User clicked Cancel */
						}
					})
					.show();
			} catch(Exception ex) {
				Log.e("!EXC","exception",ex);
			}
		}
	};

	/**
	 * Runs on the UI thread after the restore thread filled restored; it refills data in place so
	 * the adapter, which wraps that same list, sees the new rows, and shows the restore menu item
	 * again.
	 */
	final Runnable mBasketWasSynchronized = new Runnable() {
		public void run() {
			try {
				data.clear();
				data.addAll(restored);
				restoreItem.setVisible(true);
				if(!isFinishing()) {
					onContentChanged();
					new AlertDialog.Builder(BasketList.this)
					.setMessage(progress)
					.setNeutralButton(MainList.resText(R.string.close), null)
					.show();
				} else {
					Toast.makeText(BasketList.this, MainList.resText(R.string.menuBasketWasRestored), Toast.LENGTH_SHORT).show();
				}
			} catch(Exception ex) {
				Log.e("!EXC","exception",ex);
			}
		}
	};
	
	final Runnable mProcessSynchronizationError = new Runnable() {
		public void run() {
			try {
				new AlertDialog.Builder(BasketList.this)
				.setMessage(progress)
				.setNeutralButton(MainList.resText(R.string.close), null)
				.show();
			} catch(Exception ex) {
				Log.e("!EXC","exception",ex);
			}
		}
	};


	private Menu mMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stored so getInstance returns the activity most recently created.
		instance = this;
		
		setTitle(MainList.resText(R.string.menuBasket));
		setContentView(R.layout.basket_list);

	    // The old static list is emptied, then the static reference is replaced by the freshly
	    // loaded list, which the adapter below wraps.
	    data.clear();
		data = OrderInfo.loadOrders();

		// Each row shows the value of its map's NAME key in the platform's one-line item layout.
		SimpleAdapter adapter = new SimpleAdapter(
				this, 
				data, 
				android.R.layout.simple_list_item_1,
				new String[] {"NAME"} , 
				new int[] {android.R.id.text1});
		Log.e("basket", "repack");
		setListAdapter(adapter);

		// A pending purchase SMS is kept under PHONE and CODE, with "-1" meaning none; the
		// preferences are cleared right after sending so a recreated activity does not send it
		// again.
		SharedPreferences sp = getSharedPreferences("sms",MODE_PRIVATE);
		String phone = sp.getString("PHONE", "-1");
		String code = sp.getString("CODE", "-1");
		Log.e("BASKET",phone);
		Log.e("CODE",code);
		if(!phone.equals("-1")) {
			sendSMS(phone, code);
			SharedPreferences.Editor ed = getSharedPreferences("sms",MODE_PRIVATE).edit();
			ed.clear();
			ed.commit();
			Toast.makeText(this, MainList.resText(R.string.waitForSMS), Toast.LENGTH_SHORT).show();
		}
		
		// Placeholder row for an empty basket; onListItemClick and the SMS receiver recognise it
		// by its NAME text.
		if(data.size()==0) {
		    HashMap<String, String> map = new HashMap<String, String>();
		    map.put("NAME", MainList.resText(R.string.empty));
		    data.add(map);
		}
		
		// manager that sends orders to be removed to remote server
		startRemoveManager();
	}

	/**
	 * Sends message to phoneNumber and registers a one-time receiver for the SMS_SENT broadcast.
	 * Only RESULT_OK is handled: it turns the book currently held in BookInfoList.bookInfo into a
	 * stored order at the top of the list; other result codes are ignored, and any exception
	 * during setup is only logged.
	 */
	private void sendSMS(String phoneNumber, String message)
	{    	
		try {
	        Log.e("SMS", phoneNumber+":"+message);
	        String SENT = "SMS_SENT";
	        String DELIVERED = "SMS_DELIVERED";

	        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
	            new Intent(SENT), 0);

	        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
	            new Intent(DELIVERED), 0);

	        //---when the SMS has been sent---
	        registerReceiver(new BroadcastReceiver(){
	            @Override
	            public void onReceive(Context arg0, Intent arg1) {
	            	// One report per SMS: a later SMS_SENT is another SMS's
	            	unregisterReceiver(this);
	                switch (getResultCode())
	                {
	                    case Activity.RESULT_OK:
	                    	{
	                        	// The order's URL carries the user id and book id, with
	                        	// MainList.getMCCMNC() appended directly after the book id with no
	                        	// separator added here.
	                        	String name = BookInfoList.bookInfo.info.getAsString("TITLE");
	                        	String bookID = BookInfoList.bookInfo.info.getAsString("ID");
	                        	String url = new StringBuilder()
	                        			.append("http://store.example/index?type=purchase&idUser=")
	                        			.append(MainList.getUserID())
	                        			.append("&idBook=")
	                        			.append(bookID)
	                        			.append(MainList.getMCCMNC())
	                        			.toString();
	                            // SIZE is parsed with Integer.parseInt, so it must be a decimal
	                            // integer string.
	                            int size = Integer.parseInt(BookInfoList.bookInfo.info.getAsString("SIZE"));
	    		    			    // A lone placeholder row is removed before the first real
	    		    			    // order is inserted, so the basket never shows both.
	    		    			    if(data.size()==1 && data.get(0).get("NAME").equals(MainList.resText(R.string.empty)))
	        		    				data.clear();
	        		    			data.add(0, OrderInfo.add(name, url, bookID, MainList.getUserID(), size));
						    		onContentChanged();

	    		    				Toast.makeText(BasketList.this, MainList.resText(R.string.smsSent), Toast.LENGTH_SHORT).show();
	                    	}
	                        break;
	                }
	            }

	        }, new IntentFilter(SENT));

	        SmsManager sms = SmsManager.getDefault();
	        sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);        
	    } catch (Throwable t) {
	    	Log.e("SMS", t.toString());
	    }
	}
	
	/**
	 * Sends the restore request text "ODPBOOK RES <user id> <SMS name>" to the fixed number in
	 * phone; only a RESULT_OK sent report starts polling the server through startRestoreProcess,
	 * while the listed failure codes just show a Toast.
	 */
	private void sendRestoreSMSRequest()
	{    	
		try {
			String phone = "0000";
			String message = new StringBuilder()
					.append("ODPBOOK RES ")
					.append(MainList.getUserID())
					.append(" ")
					.append(Device.getSmsName())
					.toString();
	        Log.e("Restore SMS",new StringBuilder()
	        		.append(phone)
	        		.append(" : ")
	        		.append(message)
	        		.toString());
	        String SENT = "SMS_SENT";

	        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
	            new Intent(SENT), 0);

	        registerReceiver(new BroadcastReceiver(){
	            @Override
	            public void onReceive(Context arg0, Intent arg1) {
	            	// One report per SMS: a later SMS_SENT is another SMS's
	            	unregisterReceiver(this);
	                switch (getResultCode())
	                {
	                    case Activity.RESULT_OK:
	                        Toast.makeText(BasketList.this, MainList.resText(R.string.smsSent), Toast.LENGTH_SHORT).show();
	                		startRestoreProcess();
	                        break;
	                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
	                        Toast.makeText(BasketList.this, "Generic failure", 
	                                Toast.LENGTH_SHORT).show();
	                        break;
	                    case SmsManager.RESULT_ERROR_NO_SERVICE:
	                        Toast.makeText(BasketList.this, "No service", 
	                                Toast.LENGTH_SHORT).show();
	                        break;
	                    case SmsManager.RESULT_ERROR_NULL_PDU:
	                        Toast.makeText(BasketList.this, "Null PDU", 
	                                Toast.LENGTH_SHORT).show();
	                        break;
	                    case SmsManager.RESULT_ERROR_RADIO_OFF:
	                        Toast.makeText(BasketList.this, "Radio off", 
	                                Toast.LENGTH_SHORT).show();
	                        break;
	                }
	            }

	        }, new IntentFilter(SENT));

	        SmsManager sms = SmsManager.getDefault();
	        sms.sendTextMessage(phone, null, message, sentPI, null);        
	    } catch (Throwable t) {
	    	Log.e("Restore SMS", t.toString());
	    }
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items get no ids; onOptionsItemSelected tells them apart by their title text.
		mMenu = menu;
		mMenu.add(MainList.resText(R.string.menuClearBasket));
		restoreItem = mMenu.add(MainList.resText(R.string.menuRestoreBasket));
		mMenu.add(MainList.resText(R.string.menuHelp));
		
		// The "SG" flag stays true while a restore has not yet received the server's list, so a
		// recreated activity hides the item and resumes polling; startRestoreProcess does nothing
		// while a restore thread already exists.
		if(getSharedPreferences("SG",MODE_PRIVATE).getBoolean(BASKET_RESTORE_IN_PROCESS, false)) {
			restoreItem.setVisible(false);
			startRestoreProcess();
		}
		
		return(true);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	Intent intent = null;
		// Items are matched by comparing the title with the same resource strings used when they
		// were added.
		String title = item.getTitle().toString();
		if(title.equals(MainList.resText(R.string.menuClearBasket))) {
			// Removes every stored order through OrderInfo, then shows the placeholder row in the
			// list.
			OrderInfo.removeAll();
		    data.clear();
		    HashMap<String, String> map = new HashMap<String, String>();
		    map.put("NAME", MainList.resText(R.string.empty));
		    data.add(map);
			onContentChanged();
		} else if(title.equals(MainList.resText(R.string.menuHelp))) {
			intent = new Intent(this, HelpList.class);
		} else if(title.equals(MainList.resText(R.string.menuRestoreBasket))) {
			
			// Asks for agreement first; agreeing hides the restore item until
			// mBasketWasSynchronized shows it again, so a second request cannot be sent while one
			// is pending.
			new AlertDialog.Builder(BasketList.this)
			.setMessage(MainList.resText(R.string.menuRestoreBasketInfo))
			.setPositiveButton(MainList.resText(R.string.agree), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					restoreItem.setVisible(false);
					sendRestoreSMSRequest();
				}
			})
			.setNegativeButton(MainList.resText(R.string.disagree), null)
			.show();
			
		}
		
		if(intent!=null)
			startActivityForResult(intent, 0);
		// Returns false for every item, including the ones handled here.
		return(false);
	}
	
	/**
	 * Called when the user cancels the progress dialog: clearing the flag stops the download loop
	 * at its next chunk, and the activity then finishes.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		downloading_in_process = false;
		download_dialog = null;
		finish();
	}

	/**
	 * Runs on the download thread. It opens the order's URL, skips the bytes already saved in the
	 * order's PROGRESS value, and appends the rest to eBooks/import/<getFilename(NAME)>.epub on
	 * external storage. Success is an exact match of the byte total with Content-Length; the
	 * finally block stores the reached count back into PROGRESS so a later run can resume.
	 */
	public void download(int position) {
		InputStream is = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		int size = 0, progress = 0;
		
		try {
	        String url = data.get(position).get("URL");
			String name = data.get(position).get("NAME");
			
	        Log.e("load",url);
	        URLConnection connection=new URL(url).openConnection();
	        connection.connect();
			// size is the full file length from the header, or 0 when the header is missing; the
			// end check below compares the running total against it.
			size = connection.getHeaderFieldInt("Content-Length", 0);
			
	        is = connection.getInputStream(); 
	        bis = new BufferedInputStream(is);
			if(name==null)	{
	            Log.e("fname","NUU!");
	        } else {
	            Log.e("fname",getFilename(name));
	        }	
	        (new File(Environment.getExternalStorageDirectory().getPath() + "/eBooks")).mkdir();
	        (new File(Environment.getExternalStorageDirectory().getPath() + "/eBooks/import/")).mkdir();
	        // Each mkdir creates one level, so the parent is made first; their results are ignored
	        // because an existing directory also returns false.
	        File f = new File(Environment.getExternalStorageDirectory().getPath() + "/eBooks/import/"+getFilename(name)+".epub"); 
				        
	        // PROGRESS holds the bytes written by an earlier attempt and must parse as an integer;
	        // 0 means start from scratch.
	        progress = Integer.parseInt(data.get(position).get("PROGRESS"));
	        if(progress>0) {
	        	// amount of already downloaded part of the book greater zero,
	        	// so let's skip it
	        	int count = 0;
	        	while(count<progress) {
	          		// skip may return fewer bytes than asked, so the loop repeats until count
	          		// reaches progress.
	          		long skip = bis.skip(progress-count);
	          		// the stream ended before the saved part
	          		if(skip<1) break;
	          		count+=skip; 
	        	}
	        } else {
		        // A fresh start empties the file, since the stream below opens it in append mode.
		        f.delete();
		        f.createNewFile();
	        }
			// Append mode places resumed bytes right after the part already on disk.
			bos = new BufferedOutputStream(new FileOutputStream(f,true));
			int BUF_SIZE = 16384;
		    byte[] buff = new byte[BUF_SIZE];
		    int len = 0;

		    while(downloading_in_process) {
		    	// Kilobytes by integer division: 40960 bytes of 102400 shows "40/100".
		    	this.progress = MainList.resText(R.string.loaded)+"\n"+progress/1024+"/"+size/1024+MainList.resText(R.string.Kb);
		    	mHandler.post(mProgressUpdate);
		    	
        		Log.e("pro",""+progress+"b");
        		len = bis.read(buff, 0, buff.length);
       	       	if(len<1) break;
       	       	bos.write(buff, 0, len);
       	       	// Flushing each chunk keeps the file as long as the byte count that finally saves
       	       	// into PROGRESS, so a resume skips exactly what is on disk.
       	       	bos.flush();
       	       	progress+=len;
		    }

	        bos.close();
	        bis.close();
	        is.close();
		    // Example: PROGRESS 40960 and Content-Length 102400 skips 40960 bytes, appends 61440,
		    // and 102400 == size posts the success dialog.
		    if(progress==size) {
		    	this.progress = MainList.resText(R.string.doneEBook);
		        mHandler.post(mProcessEnd);
		    } else {
		    	this.progress = MainList.resText(R.string.errorDownloadUnsuccessful);
		        mHandler.post(mProcessErrorDownloading);
		    }
		} catch(Exception ex) {
	        Log.e("!EXC","exception",ex);
	        this.progress = MainList.resText(R.string.errorDownloading);
	        mHandler.post(mProcessError);
	        Log.e("save",ex.toString());
		} finally {
			// closed here too when the download stopped half way
			try { bos.close(); } catch(Exception f) {}
			try { bis.close(); } catch(Exception f) {}
			// A finished download resets PROGRESS to "0", so the next download deletes and
			// rewrites the file; otherwise the reached count is kept for resuming, for example
			// "40960".
			if(progress>0 && progress==size) {
				data.get(position).put("PROGRESS", "0");
			} else {
				data.get(position).put("PROGRESS", ""+progress);
			}
			// Only rows carrying an ID are persisted through OrderInfo.saveOrder.
			if(data.get(position).containsKey("ID")) {
				OrderInfo.saveOrder(Integer.parseInt(data.get(position).get("ID")));
			}
		}
        // Also reached after the error path, since the catch does not rethrow.
        downloading_in_process = false;
	}
	
	
	/**
	 * The dialog id is the list position passed to showDialog by onListItemClick; the activity
	 * keeps each created dialog by id, so the pos captured here is fixed when that id's dialog is
	 * first built.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		downloadPosition = id;
		final int pos = downloadPosition;
		return(new AlertDialog.Builder(this)
					.setItems(new String[] {
							MainList.resText(R.string.download),
							MainList.resText(R.string.delete)
						}, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if(which==0) {
									startDownload(pos);	
								} else if(which==1) {
									Log.e("remove",""+pos);
									
									// The entry leaves the list and is handed to OrderInfo.remove;
									// if it was the last one the placeholder row takes its place.
									HashMap<String, String> to_remove = (HashMap<String, String>)data.remove(pos);
									OrderInfo.remove(to_remove);
									
									if(data.size()==0) {
									    HashMap<String, String> map = new HashMap<String, String>();
									    map.put("NAME", MainList.resText(R.string.empty));
									    data.add(map);
									}
									onContentChanged();
		    						
								}
							}
						}
					).create());
	}	
	
	
	private void startDownload(final int pos) {
		// Repeat downloads this order again, whichever order's dialog was built last
		downloadPosition = pos;
		// Indeterminate and cancelable, with this activity as cancel listener so cancelling runs
		// onCancel.
		download_dialog = ProgressDialog.show(this, "", 
                MainList.resText(R.string.loading), true, true, this);
		downloading_in_process = true;
		// The download runs off the UI thread; dismissal is posted back through mHandler once
		// download() returns, whatever the outcome.
		new Thread() {
			@Override
			public void run() {
				download(pos);
				mHandler.post(mDownloadComplete);
			}
		}.start();
	}
	
    /**
     * Key in the "SG" preferences set while a restore is polling and cleared once the server's
     * list has been stored.
     */
    public static final String BASKET_RESTORE_IN_PROCESS = "BASKET RESTORE";
    /**
     * Static so the list outlives a single activity instance; the adapter, the list click handlers
     * and the background threads all read or change it.
     */
    private static List<Map<String, String>> data = new ArrayList<Map<String, String>>();

    /**
     * Non-null while a restore thread runs, so startRestoreProcess starts at most one at a time;
     * the thread resets it to null when it ends.
     */
    private static Thread restore_thread = null;
    /**
     * Sets the restore flag, then polls the synchronize URL every
     * DELAY_BETWEEN_SMS_AND_URL_REQUEST until the activity finishes or DataParser returns a list.
     * A non-200 reply or a null list just waits for the next round; an exception ends polling and
     * posts the error dialog.
     */
    private void startRestoreProcess() {
    	if(restore_thread==null) {
        	final SharedPreferences.Editor ge = getSharedPreferences("SG",MODE_PRIVATE).edit();
        	ge.putBoolean(BASKET_RESTORE_IN_PROCESS, true);
        	ge.commit();
    		restore_thread = new Thread() {
				public void run() {
					try {
						String url = new StringBuilder()
								.append("http://store.example/index?type=synchronize&idUser=")
								.append(MainList.getUserID())
								.append(MainList.getMCCMNC())
								.toString();
						URL aURL = new URL(url);
				    	
						boolean in_restore_process = true;
				    	while(!isFinishing() && in_restore_process) {
				    		Thread.sleep(DELAY_BETWEEN_SMS_AND_URL_REQUEST);
		                    HttpURLConnection conn = (HttpURLConnection)aURL.openConnection();
		                    conn.connect();
		                    if(conn.getResponseCode()==200) {
			                    InputStream is = conn.getInputStream();
			                    BufferedInputStream bis = new BufferedInputStream(is);
			    				DataParser parser = new DataParser();
			    				Vector<ContentValues> purchases = parser.readBasketInfo(BasketList.this, bis);
			    				// Trying to obtain a list of all purchased eBooks, renew local records
			    				if(purchases!=null) {
									// Local orders are erased first so the store holds exactly the
									// server's list after the adds below.
									OrderInfo.eraseAll();
					                restored = new ArrayList<Map<String, String>>();
									if(purchases.size()==0) {
									    HashMap<String, String> map = new HashMap<String, String>();
									    map.put("NAME", MainList.resText(R.string.empty));
									    restored.add(map);
									} else {
										Iterator<ContentValues> i = purchases.iterator();
										while(i.hasNext()) {
											ContentValues book = i.next();
						                	String name = book.getAsString("TITLE");
						                	String bid = book.getAsString("ID");
						                	String uid = MainList.getUserID();
				                        	String book_url = new StringBuilder()
				                        			.append("http://store.example/index?type=purchase&idUser=")
				                        			.append(uid)
				                        			.append("&idBook=")
				                        			.append(bid)
				                        			.append(MainList.getMCCMNC())
				                        			.toString();
						                 
						                    // getAsInteger is unboxed, so a book without SIZE
						                    // throws and ends the restore through the catch below.
						                    int size = book.getAsInteger("SIZE"); 	                    
					    		    		// Inserting at index 0 reverses the server order:
					    		    		// books A, B, C arrive as C, B, A.
					    		    		restored.add(0, OrderInfo.add(name, book_url, bid, uid, size));
										}
									}
									
							    	// The flag is cleared only here, so after an exception it
							    	// stays set and onCreateOptionsMenu resumes polling later.
							    	ge.putBoolean(BASKET_RESTORE_IN_PROCESS, false);
						        	ge.commit();

						        	progress = MainList.resText(R.string.menuBasketWasRestored);
									mHandler.post(mBasketWasSynchronized);
									
									in_restore_process = false;
			    				}
		                    }
		                    // Each round's connection is closed, whatever the response code.
		                    conn.disconnect();
				    	}
					} catch(Exception ex) {
						Log.e("!EXC", "RestoreBasketProcess", ex);
						progress = MainList.resText(R.string.errorNetUnavailable);
						mHandler.post(mProcessSynchronizationError);
					} finally {
						restore_thread = null;
					}
				}
	    	};
	    	restore_thread.start();
    	}
    }
    
    
	/**
	 * Starts a thread that, until the activity finishes, works through the map from
	 * OrderInfo.getRemoved(), handling one entry per pass. The local record is erased only after
	 * the server answers 200; on any other answer or an exception the entry stays in the map and
	 * is tried again on the next pass. Between passes the thread only yields.
	 */
	private void startRemoveManager() {
		new Thread() {
			public void run() {
				// the manager's status is its own, so it never takes the place of a dialog's message
				String progress;
				HashMap<String, HashMap<String, String>> removed_orders = OrderInfo.getRemoved();
				while(!isFinishing()) {
					// some orders still have to be removed from the remote server
					if(removed_orders.size()>0) {
						// maybe all purchased eBooks need to be erased from remote server,
						// then "ALL REMOVED" key exist in hash list
						if(removed_orders.containsKey("ALL REMOVED")) {
							HttpURLConnection conn = null;
		                    try {
		                        String url = new StringBuilder()
		                                .append("http://store.example/index?type=removeAll&idUser=")
		                                .append(MainList.getUserID())
		                                .append(MainList.getMCCMNC())
		                                .toString();
		                        URL aURL = new URL(url);
			                    conn = (HttpURLConnection)aURL.openConnection();
			                    conn.connect();
		                    	if(conn.getResponseCode()==200) {
		                    		OrderInfo.eraseAll();
		                    		removed_orders.remove("ALL REMOVED");
		                    		progress = "All erased!!!";
		                    	} else {
		                    		progress = "All not erased, code : "+conn.getResponseCode();
		                    	}
		                    } catch(Exception ex) {
		                    	Log.e("!EXC", "removeManager #1",ex);
		                    	progress = "All erased : "+ex.toString();
		                    } finally {
								if(conn!=null) conn.disconnect();
		                    }
	                    } else {
	                    	// Takes the first value in the map's iteration order; each entry needs
	                    	// ID, BID and NAME keys.
	                    	HashMap<String, String> to_remove = (HashMap<String, String>)removed_orders.values().toArray()[0];
	                        int index = Integer.parseInt(to_remove.get("ID"));
	                        String bookID = to_remove.get("BID");
	                        HttpURLConnection conn = null;
		                    try {
		                        String url = new StringBuilder()
		                                .append("http://store.example/index?type=remove&idUser=")
		                                .append(MainList.getUserID())
		                                .append("&idBook=")
		                                .append(bookID)
		                                .append(MainList.getMCCMNC())
		                                .toString();
		                        URL aURL = new URL(url);
			                    conn = (HttpURLConnection)aURL.openConnection();
			                    conn.connect();
		                    	if(conn.getResponseCode()==200) {
		                    		OrderInfo.erase(index);
		                    		// The entry is dropped by key "ID"+index, so only entries
		                    		// stored under that key form ever leave the map.
		                    		removed_orders.remove("ID"+index);
		                    		progress = "erased : "+to_remove.get("NAME");
		                    	} else {
		                    		progress = "not erased, code : "+conn.getResponseCode();
		                    	}
		                    } catch(Exception ex) {
		                    	Log.e("!EXC", "removeManager #1",ex);
		                    	progress = "erased : "+ex.toString();
		                    } finally {
								if(conn!=null) conn.disconnect();
		                    }
	                    }
					}
					
					Thread.yield();
				}
			}
		}.start();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The placeholder row opens no dialog; other rows open the Download/Delete dialog whose id
		// is the row position.
		if(!data.get(position).get("NAME").equals(MainList.resText(R.string.empty))) {
			showDialog(position);
		}
	}

    // Latin transcription of the Cyrillic letters from U+0430 to U+044F
    String[] transcript = {
    		"a",
    		"b",
    		"v",
    		"g",
    		"d",
    		"e",
    		"j",
    		"z",
    		"i",
    		"y",
    		
    		"k",
    		"l",
    		"m",
    		"n",
    		"o",
    		"p",
    		"r",
    		"s",
    		"t",
    		"u",
    		
    		"f",
    		"h",
    		"c",
    		"ch",
    		"sh",
    		"sch",
    		"y",
    		"y",
    		"'",
    		"ye",
    		"yu",
    		"ya"
    };

    /**
     * Builds an ASCII file name: Cyrillic letters from а to я, in either case, map through
     * transcript by their offset from а or А, Latin letters and digits are kept, spaces become
     * "_", and every other character is dropped. Example: "Мир 2" gives "mir_2" (М at offset 12 is
     * "m", и at 8 is "i", р at 16 is "r"). An empty name gives "", so the file would be ".epub".
     */
    private String getFilename(String name) {
        String fname = "";
        for(int i=0; i<name.length(); i++) {
            char ch = name.charAt(i);
            if(ch>='а' && ch<='я') {
                fname+=transcript[ch-'а'];
            } else if(ch>='А' && ch<='Я') {
                fname+=transcript[ch-'А'];
            } else if(ch>='a' && ch<='z' ||
                    ch>='A' && ch<='Z' ||
                    ch>='0' && ch<='9') {
                fname+=ch;
            }
            if(ch==' ') fname+="_";
        }
    	return(fname);
    }
    
    private static BasketList instance = null;
    
    /**
     * Returns the activity set by the most recent onCreate, or null if none has run yet.
     */
    public static BasketList getInstance() {
    	return(instance);
    }

}
