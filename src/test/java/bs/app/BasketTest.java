/*
 * Robolectric tests of the basket. Each test starts the server and the launcher, buys books from
 * Top through buy, which records the SMS and reports it as sent with RESULT_OK, and then checks
 * the basket rows, the SMS texts, downloads and the server's list of paid books. Some tests write
 * the shared preferences file SI0 to set an order's starting state. The stop method reads basket,
 * which only buy and reopen set, so every test must buy at least once.
 */
package bs.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.telephony.SmsManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class BasketTest
{
	/**
	 * Marks purchases as paid through pay, which is given the SMS text without its destination
	 * prefix.
	 */
	ShopServer server;
	MainList main;
	/**
	 * The id registered by Host.start; the expected SMS texts and the server queries are built
	 * from it.
	 */
	String user;
	/** The purchase SMS texts that the app sent. */
	List<String> sent = new ArrayList<String>();
	/**
	 * The basket screen opened most recently; buy closes the earlier one before opening the next.
	 */
	BasketList basket;

	@Before
	public void start() throws Exception
	{
		server = Host.serve(Host.CATALOG);
		main = Host.start();
		user = MainList.getUserID();
	}

	@After
	public void stop()
	{
		if (!basket.isFinishing()) Host.close(basket);
		Host.stop();
	}

	/** Buys the book at that row of Top, as the user does, and reports the SMS sent. */
	void buy(int row) throws Exception
	{
		// Row 1 of the launcher is Top.
		Host.tap(main, 1);
		TopList top = Host.open(main, TopList.class);
		// Waits for all seven books, so that the tap below hits a loaded row.
		Host.rows(top, 7);
		Host.tap(top, row);
		BookInfoList book = Host.open(top, BookInfoList.class);
		BrowseTest.details(book);
		// purchaseButton is static on BookInfoList, so this clicks the button of the details row
		// that BrowseTest.details has just built.
		BookInfoList.purchaseButton.performClick();
		if (basket != null) Host.close(basket);
		basket = Host.open(book, BasketList.class);
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// Recorded as "destination: text", so each assertion checks both at once.
		sent.add(sms.getDestinationAddress() + ": " + sms.getText());
		// Sending the SMS's sent intent with RESULT_OK is what tells the app that the message went
		// out.
		sms.getSentIntent().send(basket, Activity.RESULT_OK, null);
		// The condition holds at once, but waitFor still idles the main looper at the end, so the
		// report is handled before buy returns.
		Host.waitFor(() -> true);
	}

	/** Closes the basket and opens it again from the menu. */
	void reopen()
	{
		Host.close(basket);
		Host.menu(main, R.string.menuBasket);
		basket = Host.open(main, BasketList.class);
	}

	/** What the server lists as the user's paid books. */
	String synchronize()
	{
		// Any failure is rethrown unchecked, so that this can run inside the lambdas passed to
		// waitFor.
		try (InputStream in = new URL("http://store.example/index?type=synchronize&idUser=" + user).openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Chooses Download or Delete for the order at that row. */
	void choose(int row, int item)
	{
		Host.tap(basket, row);
		// clickOnItem picks an entry of the list alert that the tap opened; the tests pass 0 to
		// download and 1 to delete.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	@Test
	public void buyingSendsTheSmsAndKeepsTheOrder() throws Exception
	{
		// the first slot still holds an order that was deleted, then erased with the basket
		main.getSharedPreferences("SI0", 0).edit().putString("NAME", "Old").putBoolean("REMOVED", true).commit();
		// With slot SI0 marked as removed, the two purchases below must still be the only rows.
		buy(1);
		buy(2);
		String device = Device.getSmsName();
		// Top row 1 goes out with book id 1 and row 2 with id 3, each followed by the user id and
		// the device name.
		assertEquals(Arrays.asList("1121: ODPBOOK " + user + " 1 " + device, "1121: ODPBOOKV " + user + " 3 " + device), sent);
		assertEquals(Arrays.asList("Around the World in Eighty Days", "Война и мир"), Host.rows(basket, 2));
		reopen();
		// The reopened basket rebuilds its list from what was stored, so the same rows show that
		// the orders were kept.
		assertEquals(Arrays.asList("Around the World in Eighty Days", "Война и мир"), Host.rows(basket, 2));
	}

	@Test
	public void downloadWaitsForPaymentThenSavesTheBook() throws Exception
	{
		buy(0);
		buy(1);
		// each order's menu once, then the first again: Repeat downloads the order last chosen
		int[] rows = { 0, 1, 0 };
		for (int i = 0; i < rows.length; i++)
		{
			// Before payment every download fails with errorDownloading; the negative button
			// closes every alert but the last, whose positive button later repeats the download.
			choose(rows[i], 0);
			Host.waitFor(() -> Host.alert() != null);
			assertEquals(main.getString(R.string.errorDownloading), Host.message(Host.alert()));
			if (i < rows.length - 1) Host.press(AlertDialog.BUTTON_NEGATIVE);
		}

		// substring(6) drops the four digits and ": " in front, leaving the SMS text that the
		// server matches.
		server.pay(sent.get(1).substring(6));
		// The basket lists the newest order first, so row 0, chosen last in the loop, is the book
		// from Top row 1, the one just paid for.
		Host.press(AlertDialog.BUTTON_POSITIVE);
		Host.waitFor(() -> main.getString(R.string.doneEBook).equals(Host.message(Host.alert())));
		// paidFile(1) fetches book id 1 from the server, as the bytes the saved file must equal.
		assertArrayEquals(paidFile(1), Files.readAllBytes(book("voyna_i_mir").toPath()));

		// no e-book reader here, so the market is offered
		Host.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.loadMarketEBook), Host.message(Host.alert()));
		Host.press(AlertDialog.BUTTON_POSITIVE);
		Intent market = shadowOf(basket).getNextStartedActivity();
		// Accepting the offer starts an intent whose data uses the market scheme.
		assertEquals("market", market.getData().getScheme());
	}

	@Test
	public void downloadResumesAPartFile() throws Exception
	{
		buy(1);
		// The order is paid before the download starts, so the first attempt succeeds.
		server.pay(sent.get(0).substring(6));
		byte[] whole = paidFile(1);
		File file = book("voyna_i_mir");
		file.getParentFile().mkdirs();
		// The first 10000 bytes of the paid file are written, and PROGRESS 10000 goes into slot
		// SI0, as an interrupted download leaves them.
		Files.write(file.toPath(), Arrays.copyOf(whole, 10000));
		basket.getSharedPreferences("SI0", 0).edit().putString("PROGRESS", "10000").commit();
		// Reopening makes the basket read the progress from the preferences.
		reopen();
		choose(0, 0);
		Host.waitFor(() -> Host.alert() != null);
		assertEquals(main.getString(R.string.doneEBook), Host.message(Host.alert()));
		// The file equals the whole book only if the rest was appended after byte 10000, with the
		// start neither fetched again nor doubled.
		assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
	}

	/** Buys the two best sold books, and has the server paid for both. */
	void buyTwoPaid() throws Exception
	{
		buy(0);
		buy(1);
		server.pay(sent.get(0).substring(6));
		server.pay(sent.get(1).substring(6));
	}

	@Test
	public void deletingAnOrderTellsTheServer() throws Exception
	{
		buyTwoPaid();
		// Row 0 is the newest order, Война и мир, so deleting it leaves The Three Musketeers.
		choose(0, 1);
		assertEquals(Arrays.asList("The Three Musketeers"), Host.rows(basket, 1));
		// The server is told in the background, so the check repeats until the book is gone from
		// the synchronize answer.
		Host.waitFor(() -> !synchronize().contains("Война и мир"));
		assertTrue(synchronize().contains("The Three Musketeers"));
		reopen();
		assertEquals(Arrays.asList("The Three Musketeers"), Host.rows(basket, 1));
	}

	@Test
	public void clearingTheBasketTellsTheServer() throws Exception
	{
		buyTwoPaid();
		Host.menu(basket, R.string.menuClearBasket);
		List<String> empty = Arrays.asList(main.getString(R.string.empty));
		assertEquals(empty, Host.rows(basket, 1));
		// The server's answer for an empty basket holds no book element.
		Host.waitFor(() -> !synchronize().contains("<book "));
		reopen();
		assertEquals(empty, Host.rows(basket, 1));
	}

	@Test
	public void restoringRebuildsTheOrdersFromTheServer() throws Exception
	{
		// Two orders paid from another phone exist only on the server before the restore.
		server.pay("ODPBOOK " + user + " 2 other-phone");
		server.pay("ODPBOOK " + user + " 5 other-phone");
		buy(1);
		Host.menu(basket, R.string.menuRestoreBasket);
		assertEquals(main.getString(R.string.menuRestoreBasketInfo), Host.message(Host.alert()));
		Host.press(AlertDialog.BUTTON_POSITIVE);
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("0000: ODPBOOK RES " + user + " " + Device.getSmsName(), sms.getDestinationAddress() + ": " + sms.getText());
		sms.getSentIntent().send(basket, Activity.RESULT_OK, null);
		// the report is not taken for the purchase's again
		Host.waitFor(() -> true);
		// Right after the report the list still holds only the order bought here.
		assertEquals(Arrays.asList("Война и мир"), Host.texts(basket.getListAdapter()));
		// Waiting with the list view also checks, task by task, that each change of the adapter
		// was reported to the view.
		Host.waitFor(basket.getListView(), () -> Host.alert() != null);
		assertEquals(main.getString(R.string.menuBasketWasRestored), Host.message(Host.alert()));
		// After restoring, the list holds exactly the two orders that the server has as paid, and
		// the unpaid order bought here is gone.
		assertEquals(Arrays.asList("Twenty Years After", "Twenty Thousand Leagues Under the Seas"),
				Host.texts(basket.getListAdapter()));
	}

	byte[] paidFile(int book) throws Exception
	{
		// Fetches a book as the server sells it to this user, as the bytes that a download is
		// expected to save.
		try (InputStream in = new URL("http://store.example/index?type=purchase&idUser=" + user + "&idBook=" + book).openStream())
		{
			return in.readAllBytes();
		}
	}

	static File book(String name)
	{
		// The path on external storage where the app saves a downloaded book.
		return new File(Environment.getExternalStorageDirectory(), "eBooks/import/" + name + ".epub");
	}
}
