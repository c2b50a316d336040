/*
 * Checks paging, search and drill-down on the app's three catalogue lists against a generated
 * catalogue. Before each test, start writes the catalogue to a temp file, serves it through Host
 * and opens LibraryList; after each test, stop shuts Host down. Each test taps one LibraryList row
 * into its screen and runs the shared pageAndSearch checks. The authors and sequences tests then
 * open the books of the first found row and call searchAgain. searchAgain reads the "url" log tag
 * to inspect the newest request.
 */
package bs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.ListActivity;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

/**
 * Authors, Books and Sequences on a catalogue of 150 each: author i wrote books i - 1 and i, and
 * sequence s holds books s and s + 75.
 */
@RunWith(RobolectricTestRunner.class)
public class PagedListsTest
{
	/**
	 * Set by start before each test, and each test begins by tapping one of its rows.
	 */
	LibraryList library;

	@Before
	public void start() throws Exception
	{
		StringBuilder xml = new StringBuilder("<catalog><genre id='1' parent-id='-1' title='All'/>");
		// Book i lists authors i and i % 150 + 1, so book 150 wraps round to author 1. It lists
		// sequence (i - 1) % 75 + 1, so books 12 and 87 both fall in sequence 12.
		for (int i = 1; i <= 150; i++)
			xml.append("<author id='" + i + "' name='Writer " + i + "'/><sequence id='" + i + "' name='Series " + i
					+ "'/><book id='" + i + "' title='Volume " + i + "' authors='" + i + " " + (i % 150 + 1)
					+ "' genres='1' sequence='" + ((i - 1) % 75 + 1) + "' size='100' price='1' phone='1' lang='en'"
					+ " prefix='' added='2026-01-01' sales='1'><annotation>-</annotation></book>");
		// deleteOnExit removes the file only when the JVM ends, so each test's catalogue stays on
		// disk until then.
		File catalog = File.createTempFile("catalog", ".xml");
		catalog.deleteOnExit();
		Files.write(catalog.toPath(), xml.append("</catalog>").toString().getBytes(StandardCharsets.UTF_8));
		Host.serve(catalog.getPath());
		MainList main = Host.start();
		Host.tap(main, 2);
		library = Host.open(main, LibraryList.class);
	}

	@After
	public void stop()
	{
		Host.stop();
	}

	@Test
	public void authorsPageSearchAndListTheirBooks()
	{
		Host.tap(library, 0);
		AuthorsList authors = Host.open(library, AuthorsList.class);
		// The search "Writer 7" leaves author 7 as the first row, which the tap below opens.
		pageAndSearch(authors, "Writer ", "Writer 7");
		Host.tap(authors, 0);
		BooksList books = Host.open(authors, BooksList.class);
		// By the catalogue rule, author 7 wrote books 6 and 7.
		assertEquals(Arrays.asList("Volume 6", "Volume 7"), Host.rows(books, 2));
		searchAgain(authors, books);
	}

	@Test
	public void booksPageSearchAndOpenTheBook()
	{
		Host.tap(library, 1);
		BooksList books = Host.open(library, BooksList.class);
		pageAndSearch(books, "Volume ", "Volume 14");
		Host.tap(books, 0);
		assertEquals("Volume 14", Host.texts(BrowseTest.details(Host.open(books, BookInfoList.class))).get(0));
	}

	@Test
	public void sequencesPageSearchAndListAllTheirBooks()
	{
		Host.tap(library, 3);
		SequencesList sequences = Host.open(library, SequencesList.class);
		pageAndSearch(sequences, "Series ", "Series 12");
		Host.tap(sequences, 0);
		BooksList books = Host.open(sequences, BooksList.class);
		// Sequence 12 holds books 12 and 12 + 75 = 87.
		assertEquals(Arrays.asList("Volume 12", "Volume 87"), Host.rows(books, 2));
		searchAgain(sequences, books);
	}

	/**
	 * 100 rows, the next 50 once scrolled to the end, then the 11 rows that the search finds
	 * (e.g. 7 and 70 to 79).
	 */
	static void pageAndSearch(ListActivity screen, String name, String search)
	{
		List<String> rows = Host.rows(screen, 100);
		// Only the first 100 rows exist before scrolling, so row 99 holds name + 100.
		assertEquals(Arrays.asList(name + 1, name + 100), Arrays.asList(rows.get(0), rows.get(99)));
		screen.getListView().setSelection(99);
		assertEquals(name + 150, Host.rows(screen, 150).get(149));

		Host.menu(screen, R.string.menuSearch);
		EditText field = (EditText) screen.findViewById(R.id.edit);
		assertEquals(View.VISIBLE, field.getVisibility());
		field.setText(search);
		screen.findViewById(R.id.toggle).performClick();
		rows = Host.rows(screen, 11);
		// The values are string concatenations, so search + 0 is, for example, "Volume 140".
		// "Volume 14" matches book 14 and books 140 to 149, 11 rows in all, in catalogue order.
		assertEquals(Arrays.asList(search, search + 0, search + 9), Arrays.asList(rows.get(0), rows.get(1), rows.get(10)));
	}

	/** Back from the books that a row lists, the search asks for the screen's rows alone. */
	static void searchAgain(ListActivity screen, BooksList books)
	{
		Host.close(books);
		// Clicking the toggle again searches once more, now after a books screen was opened from
		// one of the found rows.
		screen.findViewById(R.id.toggle).performClick();
		Host.rows(screen, 11);
		List<LogItem> urls = ShadowLog.getLogsForTag("url");
		// Only the newest url entry is checked. An "&id" parameter there would mean a filter for a
		// single row was sent along with the screen's own search.
		assertFalse(urls.get(urls.size() - 1).msg.contains("&id"));
	}
}
