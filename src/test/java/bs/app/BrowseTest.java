/*
 * Robolectric tests of browsing. Each test starts the server with the catalog and the launcher
 * through Host, walks News, Top, Library, book details and genres, and checks the texts shown.
 * Some tests stop the server or answer every request with 404 to check retries and failure
 * reports, and one calls DownloadService's binder with no screen at all. details and tree wait for
 * a screen's data; BasketTest reuses details.
 */
package bs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;

import bs.app.data.DownloadService;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest
{
	MainList main;

	@Before
	public void start() throws Exception
	{
		Host.serve(Host.CATALOG);
		main = Host.start();
	}

	@After
	public void stop()
	{
		Host.stop();
	}

	@Test
	public void newsListsNewestFirstAndOpensTheBook()
	{
		// Row 0 of the launcher is News.
		Host.tap(main, 0);
		NewsList news = Host.open(main, NewsList.class);
		assertEquals(Arrays.asList("Short Stories", "Around the World in Eighty Days",
				"Twenty Thousand Leagues Under the Seas", "Twenty Years After", "Война и мир", "The Three Musketeers",
				"A Short History of the Earth"), Host.rows(news, 7));
		Host.tap(news, 1);
		// The first text of the details view is the book's title.
		assertEquals("Around the World in Eighty Days", Host.texts(details(Host.open(news, BookInfoList.class))).get(0));
	}

	@Test
	public void topListsBestSoldFirstAndOpensTheBook()
	{
		Host.tap(main, 1);
		TopList top = Host.open(main, TopList.class);
		assertEquals(Arrays.asList("The Three Musketeers", "Война и мир", "Around the World in Eighty Days"),
				Host.rows(top, 7).subList(0, 3));
		Host.tap(top, 1);
		assertEquals("Война и мир", Host.texts(details(Host.open(top, BookInfoList.class))).get(0));
	}

	@Test
	public void bookDetailsShowEveryField()
	{
		Host.tap(main, 1);
		TopList top = Host.open(main, TopList.class);
		Host.rows(top, 7);
		Host.tap(top, 0);
		// The connection count taken here is compared after the close below, to show that the
		// details screen released its service binding.
		int bound = shadowOf(main.getApplication()).getBoundServiceConnections().size();
		BookInfoList book;
		// the server answers once the screen is up, as over a real network
		synchronized (Host.server)
		{
			book = Host.open(top, BookInfoList.class);
		}
		View view = details(book);
		List<String> shown = Arrays.asList("The Three Musketeers", "Authors: Alexandre Dumas, Auguste Maquet",
				"Genre: Adventure", "Buy for 2.49", "Sequence: The d'Artagnan Romances", "Language: English",
				"Annotation: A young Gascon comes to Paris to join the King's Musketeers.");
		assertEquals(shown, Host.texts(view));
		// Child 0 of the details view is the cover image.
		ImageView cover = (ImageView) ((ViewGroup) view).getChildAt(0);
		// the cover replaces the placeholder once it is fetched
		Host.waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 185);
		assertTrue(BookInfoList.purchaseButton.isEnabled());
		// the list view hands the view back, as after a relayout
		assertEquals(shown, Host.texts(book.getListAdapter().getView(0, view, book.getListView())));
		Host.close(book);
		// The count is back to its earlier value, so closing the screen unbound what it had bound.
		assertEquals(bound, shadowOf(main.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void libraryOpensEachListAndBooksListsAll()
	{
		Host.tap(main, 2);
		LibraryList library = Host.open(main, LibraryList.class);
		assertEquals(Arrays.asList("Authors", "Books", "Genres", "Sequences"), Host.rows(library, 4));
		// The same order as the library rows: Authors, Books, Genres, Sequences.
		Class<?>[] screens = { AuthorsList.class, BooksList.class, GenresList.class, SequencesList.class };
		for (int i = 0; i < 4; i++)
		{
			Host.tap(library, i);
			// asSubclass turns Class<?> into a Class of Activity, which open's type parameter
			// needs; each screen is closed before the next tap.
			Host.close(Host.open(library, screens[i].asSubclass(android.app.Activity.class)));
		}
		Host.tap(library, 1);
		BooksList books = Host.open(library, BooksList.class);
		assertEquals("Война и мир", Host.rows(books, 7).get(0));
	}

	@Test
	public void genresAreATreeCachedWhileTheLibraryIsOpen() throws Exception
	{
		Host.tap(main, 2);
		LibraryList library = Host.open(main, LibraryList.class);
		// a cache cut short is fetched again
		try (OutputStream cache = main.openFileOutput(Constants.GENRES_CACHE_FILE, 0))
		{
			// The cut-off XML cannot be read, so opening Genres must fetch the tree again from the
			// server.
			cache.write("<genres><genre id=".getBytes(StandardCharsets.UTF_8));
		}
		Host.tap(library, 2);
		GenresList genres = Host.open(library, GenresList.class);
		assertEquals(Arrays.asList("Fiction: Classics, Adventure", "Science: Popular science, History"), tree(genres));
		genres.getExpandableListView().expandGroup(0);
		// In the flat list, position 1 is the first child of the expanded group 0, Classics, which
		// opens the books of that genre.
		genres.getExpandableListView().performItemClick(null, 1, 0);
		BooksList books = Host.open(genres, BooksList.class);
		assertEquals(Arrays.asList("Война и мир", "Twenty Thousand Leagues Under the Seas", "Short Stories"),
				Host.rows(books, 3));
		Host.close(books);
		Host.close(genres);

		// the second visit reads the cache: no server is there to answer
		Host.stop();
		Host.tap(library, 2);
		genres = Host.open(library, GenresList.class);
		assertEquals(Arrays.asList("Fiction: Classics, Adventure", "Science: Popular science, History"), tree(genres));
		// The cache file stays while the library is open.
		assertTrue(Arrays.asList(main.fileList()).contains(Constants.GENRES_CACHE_FILE));
		Host.close(genres);
		Host.close(library);
		// Closing the library deletes the cache file, so the next visit fetches the genres again.
		assertFalse(Arrays.asList(main.fileList()).contains(Constants.GENRES_CACHE_FILE));
	}

	@Test
	public void aFailedRequestIsRetriedTwiceThenClosesTheScreen() throws Exception
	{
		// The catalog server is stopped so that its port can be taken by a server that answers
		// every request with 404.
		Host.stop();
		AtomicInteger requests = new AtomicInteger();
		// Listens on the proxy port, the same one that Host.serve uses.
		HttpServer notFound = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
		notFound.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		notFound.start();
		Host.tap(main, 0);
		NewsList news = Host.open(main, NewsList.class);
		Host.waitFor(() -> Host.alert() != null);
		notFound.stop(0);
		// Three requests: the first and two retries before the alert.
		assertEquals(3, requests.get());
		// A 404 answer gives simNotInService; with nothing listening, as below, netUnavailable is
		// shown.
		assertEquals(main.getString(R.string.simNotInService), Host.message(Host.alert()));
		Host.press(AlertDialog.BUTTON_NEUTRAL);
		// The alert's button finishes the screen whose request failed.
		assertTrue(news.isFinishing());

		// nothing answers at all
		Host.tap(main, 1);
		TopList top = Host.open(main, TopList.class);
		Host.waitFor(() -> Host.alert() != null);
		assertEquals(main.getString(R.string.netUnavailable), Host.message(Host.alert()));
		Host.press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(top.isFinishing());
	}

	@Test
	public void aFailureReachesTheListenerThatAsked()
	{
		// With no server listening, both requests fail.
		Host.stop();
		// The binder is used without any screen, to check that each failure reaches the listener
		// passed with its own request.
		DownloadService.ManageBinder binder = (DownloadService.ManageBinder) Robolectric.setupService(DownloadService.class).onBind(null);
		List<String> told = new ArrayList<String>();
		binder.getAuthors(new DownloadService.IAuthorsListener()
		{
			public void authorsUpdateNotification(Vector<ContentValues> authors)
			{
			}

			public void netUnavailable(boolean code_404)
			{
				told.add("authors");
			}
		}, "http://library.example/index?type=author");
		binder.getBooks(new DownloadService.IBooksListener()
		{
			public void booksUpdateNotification(Vector<ContentValues> books)
			{
			}

			public void netUnavailable(boolean code_404)
			{
				told.add("books");
			}
		}, "http://catalog.example/index?type=book");
		Host.waitFor(() -> told.size() == 2);
		// Compared as sets, because the two requests can fail in either order.
		assertEquals(new HashSet<String>(Arrays.asList("authors", "books")), new HashSet<String>(told));
	}

	/** The book's details, once they are there. */
	static View details(BookInfoList book)
	{
		// Waiting with the list view also checks each adapter change as reported to it; the
		// details fill a single row.
		Host.waitFor(book.getListView(), () -> book.getListAdapter().getCount() == 1);
		// With no convertView and no parent, the adapter builds a fresh view of the row.
		return book.getListAdapter().getView(0, null, null);
	}

	/** Each root genre with its children, once they are there. */
	static List<String> tree(GenresList genres)
	{
		ExpandableListAdapter adapter = genres.getExpandableListAdapter();
		// The wait ends once two groups are there and group 1 has its two children.
		Host.waitFor(genres.getExpandableListView(), () -> adapter.getGroupCount() == 2 && adapter.getChildrenCount(1) == 2);
		List<String> tree = new ArrayList<String>();
		for (int g = 0; g < adapter.getGroupCount(); g++)
		{
			// Each row reads "group: child, child", e.g. "Fiction: Classics, Adventure".
			String row = Host.texts(adapter.getGroupView(g, false, null, null)).get(0) + ":";
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				row += (c > 0 ? ", " : " ") + String.join("", Host.texts(adapter.getChildView(g, c, false, null, null)));
			tree.add(row);
		}
		return tree;
	}
}
