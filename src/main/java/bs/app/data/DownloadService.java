/*
 * Runs the network requests of a bound Android service. Each binder call stores its listener in a
 * static field and starts a worker thread, which opens an HTTP stream, hands it to DataParser and
 * keeps the parsed result in a static field. Results and failures are posted through mHandler, so
 * listeners are called on the thread that created the service rather than on the worker. A static
 * busy flag per request kind stops a second worker of that kind from starting while one runs; a
 * repeated call then only swaps the listener. Genres alone go through a private file cache,
 * written by cacheData and checked by isFileExists.
 */
package bs.app.data;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import bs.app.Constants;
import bs.app.MainList;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/**
 * One binder serves every bound client, and all request state below is static, so it is shared by
 * every instance in the process.
 */
public class DownloadService extends Service implements Constants{

	/**
	 * Failure callback shared by all listener kinds. The flag is true when the failed request was
	 * answered with HTTP 404.
	 */
	public interface INetworkListener {
		public void netUnavailable(boolean exception404); 
	}
	/**
	 * Each sub-interface adds the success callback of one request kind; the matching update method
	 * passes it the static result field of that kind.
	 */
	public static interface IBookInfoListener extends INetworkListener {
		public void bookInfoUpdateNotification(BookInfo bookInfo);
	}
	public static interface IAuthorsListener extends INetworkListener {
		public void authorsUpdateNotification(Vector<ContentValues> authors);
	}
	public static interface IGenresListener extends INetworkListener {
		public void genresUpdateNotification(Vector<ContentValues> genres);
	}
	public static interface IBooksListener extends INetworkListener {
		public void booksUpdateNotification(Vector<ContentValues> books);
	}
	public static interface ISequencesListener extends INetworkListener {
		public void sequencesUpdateNotification(Vector<ContentValues> sequences);
	}		
	public static interface IRegListener extends INetworkListener {
		public void registrationUpdateNotification(String userID);
	}	

	/**
	 * Serialises isFileExists across threads; being static, it also covers calls made with
	 * different Contexts.
	 */
	private static Object exists_mutex = new Object();
	/**
	 * Held for the whole of cacheData, so two downloads into cache files never interleave their
	 * writes, even for different file names.
	 */
	private static Object genres_mutex = new Object();
	private static Object get_internet_mutex = new Object();
	/**
	 * Each flag is true while a worker of its kind runs. The binder call checks and sets it
	 * without a lock, and volatile makes the worker's reset visible to the next call.
	 */
	private static volatile boolean in_authors_process = false;
	private static volatile boolean in_genres_process = false;
	private static volatile boolean in_books_process = false;	
	private static volatile boolean in_sequences_process = false;
	private static volatile boolean in_book_info_process = false;
	private static volatile boolean in_reg_process = false;

	/**
	 * Each holds the listener of the latest call of its kind and is replaced even while a worker
	 * runs. The success runnable reads it only when it runs, so the result goes to whichever
	 * listener is stored at that moment.
	 */
	private static volatile IAuthorsListener authors_listener = null;
	private static volatile IGenresListener genres_listener = null;
	private static volatile IBooksListener books_listener = null;
	private static volatile ISequencesListener sequences_listener = null;
	private static volatile IBookInfoListener book_info_listener = null;
	private static volatile IRegListener reg_listener = null;

	/**
	 * Written by the worker and read by the success runnable after the post; a parse that returns
	 * null overwrites any earlier result with null.
	 */
	private static Vector<ContentValues> authors = null;
	private static Vector<ContentValues> genres = null;
	private static Vector<ContentValues> books = null;
	private static Vector<ContentValues> sequences = null;
	private static BookInfo book_info = null;
	private static String userID = null;

	/**
	 * Written by getInputStream for the thread that called it, and read on that thread when its
	 * failure is posted.
	 */
	private final ThreadLocal<Boolean> code_404 = new ThreadLocal<Boolean>();

	/**
	 * Each method returns the busy flag of its kind as read on return; getGenres leaves its flag
	 * false when the cache file already exists.
	 */
	public class ManageBinder extends Binder {
		
		/**
		 * Example: with no cache file the flag is set, the call returns true, and the worker
		 * downloads into genres_cache and parses it. With the file present the flag stays false
		 * and the call returns false, yet a worker still starts and reads the file, so each
		 * repeated call starts another one.
		 */
		public boolean getGenres(IGenresListener listener) {
			genres_listener = listener;
			if (!in_genres_process) {
				boolean is_cached = isFileExists(getApplicationContext(), "genres_cache");
				in_genres_process = !is_cached; //будем считать что если кэш не существует, то отработает запрос в интернет
				Thread th = new Thread() {
					public void run() {
						// Starts as the cache state and, when downloading, becomes cacheData's
						// result, so a failed download goes straight to the failure post.
						boolean can_read_from_cache = is_cached; 
						if (!is_cached) {
							can_read_from_cache = cacheData(
									"http://books.example/index?type=genre"+MainList.getMCCMNC(),
									"genres_cache");
							Log.e("url", "http://books.example/index?type=genre"+MainList.getMCCMNC());
						}
						if (can_read_from_cache) {
							DataParser parser = new DataParser();
							genres = parser.readGenres(DownloadService.this);
							// If the cache cannot be read, the file is fetched again and read once
							// more; the listener hears of the genres or of the failure.
							if (genres == null) {
								//кэш не читается, нужно переполучить информацию из Сети
								cacheData(
										"http://books.example/index?type=genre"+MainList.getMCCMNC(),
										"genres_cache");
								Log.e("url", "http://books.example/index?type=genre"+MainList.getMCCMNC());
								genres = parser.readGenres(DownloadService.this);
							}
							// The 404 flag seen by the failure runnable comes from the last
							// download made on this thread; when the file was only read from
							// cache, no download ran and the flag is false.
							mHandler.post(genres != null ? mGenresUpdateNotify : netUnavailableNotify(genres_listener));
						} else {
							mHandler.post(netUnavailableNotify(genres_listener));
						}
						// Reset after posting, so the flag may already be false when the listener
						// runs.
						in_genres_process = false;
					}
				};
				th.start();
			}
			
			return in_genres_process;
		}
		/**
		 * path is used only by the worker this call starts; a call made while one runs keeps that
		 * worker's path and only replaces the listener.
		 */
		public boolean getAuthors(IAuthorsListener listener, final String path) {
			authors_listener = listener;
			Log.e("DownloadService", "getAuthors");
			if (!in_authors_process) {
				in_authors_process = true;
				Thread th = new Thread() {
					public void run() { 
						InputStream is = null;
						try {
							is = getInputStream(path);
							// When no stream comes back, nothing is posted and the listener hears
							// nothing.
							if (is != null) {
								DataParser parser = new DataParser();
								authors = parser.readAuthors(DownloadService.this, is);
								if (authors == null) {
									// On a null parse the flag is cleared before the failure post;
									// on success it is cleared only after the post, at the end of
									// run.
									in_authors_process = false;
									mHandler.post(netUnavailableNotify(authors_listener));
								} else {
									mHandler.post(mAuthorsUpdateNotify);
								}
							}
						} catch (Exception e) {
							// Failures from connecting, a 404, reading or parsing all land here;
							// the failure post carries the 404 flag that getInputStream set on
							// this thread.
							in_authors_process = false;
							Log.e("!EXC", "exception", e);
							mHandler.post(netUnavailableNotify(authors_listener));
						} finally {//Ex дважды не закроет, а вот null - вполне возможно
							// If getInputStream threw, is is still null, so close throws
							// NullPointerException and the empty catch swallows it.
							try { is.close(); } catch(Exception f){}
						}
						in_authors_process = false;
					}
				};
				th.start();
			}
			
			return in_authors_process;
		}
		/**
		 * Same flow as getAuthors, with readBooks filling books.
		 */
		public boolean getBooks(IBooksListener listener, final String path) {
			books_listener = listener;
			if (!in_books_process) {
				in_books_process = true;
				Thread th = new Thread() {
					public void run() { 
						InputStream is = null;
						try {
							is = getInputStream(path);
							if (is != null) {
								DataParser parser = new DataParser();
								books = parser.readBooks(DownloadService.this, is);
								if (books == null) {
									in_books_process = false;
									mHandler.post(netUnavailableNotify(books_listener));
								} else {
									mHandler.post(mBooksUpdateNotify);
								}
							}
						} catch (Exception e) {
							in_books_process = false;
							Log.e("!EXC", "exception", e);
							mHandler.post(netUnavailableNotify(books_listener));
						} finally {//Ex дважды не закроет, а вот null - вполне возможно
							try { is.close(); } catch(Exception f){}
						}
						in_books_process = false;
					}
				};
				th.start();
			}
			
			return in_books_process;
		}
		/**
		 * Same flow as getAuthors, with readSequences filling sequences.
		 */
		public boolean getSequences(ISequencesListener listener, final String path) {
			sequences_listener = listener;
			if (!in_sequences_process) {
				in_sequences_process = true;
				Thread th = new Thread() {
					public void run() { 
						InputStream is = null;
						try {
							is = getInputStream(path);
							if (is != null) {
								DataParser parser = new DataParser();
								sequences = parser.readSequences(DownloadService.this, is);
								if (sequences == null) {
									in_sequences_process = false;
									mHandler.post(netUnavailableNotify(sequences_listener));
								} else {
									mHandler.post(mSequencesUpdateNotify);
								}
							}
						} catch (Exception e) {
							in_sequences_process = false;
							Log.e("!EXC", "exception", e);
							mHandler.post(netUnavailableNotify(sequences_listener));
						} finally {//Ex дважды не закроет, а вот null - вполне возможно
							try { is.close(); } catch(Exception f){}
						}
						in_sequences_process = false;
					}
				};
				th.start();
			}
			
			return in_sequences_process;
		}
		/**
		 * Same flow as getAuthors, with readBookInfo filling book_info.
		 */
		public boolean getBookInfo(IBookInfoListener listener, final String path) {
			book_info_listener = listener;
			if (!in_book_info_process) {
				in_book_info_process = true;
				Thread th = new Thread() {
					public void run() { 
						InputStream is = null;
						try {
							is = getInputStream(path);
							if (is != null) {
								DataParser parser = new DataParser();
								book_info = parser.readBookInfo(DownloadService.this, is);
								if (book_info == null) {
									in_book_info_process = false;
									mHandler.post(netUnavailableNotify(book_info_listener));
								} else {
									mHandler.post(mBookInfoUpdateNotify);
								}
							}
						} catch (Exception e) {
							in_book_info_process = false;
							Log.e("!EXC", "exception", e);
							mHandler.post(netUnavailableNotify(book_info_listener));
						} finally {//Ex дважды не закроет, а вот null - вполне возможно
							try { is.close(); } catch(Exception f){}
						}
						in_book_info_process = false;
					}
				};
				th.start();
			}
			
			return in_book_info_process;
		}
		/**
		 * Same flow as getAuthors, with readUserID filling userID.
		 */
		public boolean getRegistration(IRegListener listener, final String path) {
			reg_listener = listener;
			if (!in_reg_process) {
				in_reg_process = true;
				Thread th = new Thread() {
					public void run() { 
						InputStream is = null;
						try {
							is = getInputStream(path);
							if (is != null) {
								DataParser parser = new DataParser();
								userID = parser.readUserID(DownloadService.this, is);
								if (userID == null) {
									in_reg_process = false;
									mHandler.post(netUnavailableNotify(reg_listener));
								} else {
									mHandler.post(mRegUpdateNotify);
								}
							}
						} catch (Exception e) {
							in_reg_process = false;
							Log.e("!EXC", "exception", e);
							mHandler.post(netUnavailableNotify(reg_listener));
						} finally {//Ex дважды не закроет, а вот null - вполне возможно
							try { is.close(); } catch(Exception f){}
						}
						in_reg_process = false;
					}
				};
				th.start();
			}
			
			return in_reg_process;
		}
	}


	/**
	 * Built with the no-argument constructor while the service object is created, so it posts to
	 * that thread's looper, and every listener callback runs there.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Shared instances, one per kind; they carry no data and read the static result and listener
	 * only when run.
	 */
	final Runnable mGenresUpdateNotify = new Runnable() {
		public void run() {
			genresUpdateNotify();
		}
	};
	final Runnable mAuthorsUpdateNotify = new Runnable() {
		public void run() {
			authorsUpdateNotify();
		}
	};
	final Runnable mBooksUpdateNotify = new Runnable() {
		public void run() {
			booksUpdateNotify();
		}
	};
	final Runnable mSequencesUpdateNotify = new Runnable() {
		public void run() {
			sequencesUpdateNotify();
		}
	};
	final Runnable mBookInfoUpdateNotify = new Runnable() {
		public void run() {
			bookInfoUpdateNotify();
		}
	};
	final Runnable mRegUpdateNotify = new Runnable() {
		public void run() {
			regUpdateNotify();
		}
	};
	/**
	 * Tells the listener of the failed request's own kind, with the 404 flag of this worker
	 * thread's last answer.
	 */
	private Runnable netUnavailableNotify(final INetworkListener listener) {
		// Read here, on the worker that called getInputStream, not inside run, which executes on
		// the handler thread where this ThreadLocal holds nothing from the worker.
		final boolean exception404 = Boolean.TRUE.equals(code_404.get());
		return new Runnable() {
			public void run() {
				listener.netUnavailable(exception404);
			}
		};
	}

	private final IBinder mBinder = new ManageBinder();

	public void onCreate() {
	}

	public void onDestroy() {
	}

	/**
	 * Every bind gets the same binder, whatever the Intent.
	 */
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	/**
	 * When no listener is stored, the result is dropped.
	 */
	private static void genresUpdateNotify() {
		if (genres_listener != null) {
			genres_listener.genresUpdateNotification(genres);
		}
	}
	private static void authorsUpdateNotify() {
		if (authors_listener != null) {
			authors_listener.authorsUpdateNotification(authors);
		}
	}
	private static void booksUpdateNotify() {
		if (books_listener != null) {
			books_listener.booksUpdateNotification(books);
		}
	}
	private static void sequencesUpdateNotify() {
		if (sequences_listener != null) {
			sequences_listener.sequencesUpdateNotification(sequences);
		}
	}	
	private static void bookInfoUpdateNotify() {
		if (book_info_listener != null) {
			book_info_listener.bookInfoUpdateNotification(book_info);
		}
	}
	private static void regUpdateNotify() {
		if (reg_listener != null) {
			reg_listener.registrationUpdateNotification(userID);
		}
	}

	
	/**
	 * Tests existence by opening the file: openFileInput throws FileNotFoundException when the
	 * file is missing, which gives false, and any opened stream is closed in finally before the
	 * result is returned.
	 */
	public static boolean isFileExists(Context c, String cache_file_name) {
		synchronized (exists_mutex) {
			FileInputStream is = null;
			try {
				is = c.openFileInput(cache_file_name);
				if (is != null) {
					return true;
				}
			} catch (FileNotFoundException e) {
				return false;
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					Log.e("DownloadService.isFileExists", e.getMessage());
					Log.e("!EXC", "exception", e);
				}
			}
			// Reached only when openFileInput returned null, which is also counted as existing.
			return true;
		}
	}
	
	/**
	 * Returns true only when the download, every write and both closes succeed. If getInputStream
	 * throws, the output file is never opened and an existing cache stays as it was. A read
	 * failure after openFileOutput leaves only the bytes copied so far; getGenres then posts a
	 * failure, and a later call finds the file, reads it, and downloads again if readGenres
	 * returns null.
	 */
	private boolean cacheData(String path, String cache_file_name) {
		synchronized (genres_mutex) {
			boolean ok = true;
			// Each read fills at most 5120 bytes. For a 12000-byte body, reads that fill the
			// buffer give 5120, 5120 and 1760 bytes, and then -1 ends the loop.
			byte[] block = new byte[5120];
			int r = 0;
			InputStream is = null;
			FileOutputStream os = null;
			try {
				is = getInputStream(path);
				os = openFileOutput(cache_file_name, MODE_PRIVATE);
				for (r = is.read(block); r >= 0;) {
					os.write(block, 0, r);
					os.flush();
					r = is.read(block);
				}
			} catch (Exception e) {
				Log.e("DownloadService.cacheData #1", e.getMessage());
				Log.e("!EXC", "exception", e);
				ok = false;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Log.e("DownloadService.cacheData #3", e
								.getMessage());
						Log.e("!EXC", "exception", e);
						ok = false;
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						Log.e("DownloadService.cacheData #4", e
								.getMessage());
						Log.e("!EXC", "exception", e);
						ok = false;
					}
				}
			}
			return ok;
		}
	}

	public InputStream getInputStream(String href) throws Exception {

		Log.e("dowloadservice","getInputStream");
		final URL aURL = new URL(href);
		URLConnection conn = aURL.openConnection();
		// Both limits are 20000 ms, so a stalled connect, or a read on the returned stream, fails
		// after 20 seconds with an exception that the callers' catch blocks turn into a failure
		// post.
		conn.setReadTimeout(20000);
		conn.setConnectTimeout(20000);
		// The response code is read before getInputStream because HttpURLConnection.getInputStream
		// throws FileNotFoundException on a 404. The flag is therefore already set when the
		// caller's catch posts the failure. The cast means href must be an http or https URL.
		// A connection that fails before any answer is no 404.
		code_404.set(false);
		conn.connect();
		// remember whether the server answered 404 for the listeners
		code_404.set(((HttpURLConnection) conn).getResponseCode() == 404);
		
		return conn.getInputStream();
	}
}
