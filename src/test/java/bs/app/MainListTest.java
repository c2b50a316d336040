/*
 * Robolectric tests of the launcher: the server starts before each test and stops after it, the
 * phone's telephony state is set where a test needs it, and the app is then started through Host.
 * They cover registration happening once, a missing SIM card blocking purchases, and the help
 * screen opened from the menu.
 */
package bs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainListTest
{
	@Before
	public void serve() throws Exception
	{
		Host.serve(Host.CATALOG);
	}

	@After
	public void stop()
	{
		Host.stop();
	}

	@Test
	public void registersOnceAndOpensTheScreens()
	{
		// Operator "25001" must yield MCC 250 and MNC 01, as the assertion below checks.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setNetworkOperator("25001");
		MainList main = Host.start();
		assertEquals("&mcc=250&mnc=01", MainList.getMCCMNC());
		String id = MainList.getUserID();
		assertNotNull(id);
		assertEquals(Arrays.asList("News", "Top", "Library"), Host.rows(main, 3));
		Host.tap(main, 1);
		Host.open(main, TopList.class);

		int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
		// A second launcher finds the id kept in the preferences, so the id stays the same and no
		// new service binding is made.
		Robolectric.buildActivity(MainList.class).setup();
		assertEquals(id, MainList.getUserID());
		assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void withoutSimCardSaysSoAndCannotBuy()
	{
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		MainList main = Host.start();
		assertEquals(main.getString(R.string.simAbsent), Host.message(Host.alert()));
		// The SIM alert is closed first, because Host.rows waits until no alert is showing.
		Host.press(android.app.AlertDialog.BUTTON_NEUTRAL);
		Host.tap(main, 0);
		NewsList news = Host.open(main, NewsList.class);
		Host.rows(news, 7);
		Host.tap(news, 0);
		BookInfoList book = Host.open(news, BookInfoList.class);
		Host.waitFor(() -> book.getListAdapter().getCount() == 1);
		// The row view is built before purchaseButton is read.
		book.getListAdapter().getView(0, null, null);
		assertFalse(BookInfoList.purchaseButton.isEnabled());
	}

	@Test
	public void helpFromTheMenu()
	{
		MainList main = Host.start();
		Host.menu(main, R.string.menuHelp);
		HelpList help = Host.open(main, HelpList.class);
		assertEquals(main.getString(R.string.help_title), help.getTitle().toString());
		// Only the start of the help text is checked.
		assertTrue(Host.rows(help, 1).get(0).startsWith("Book Shop sells e-books."));
	}
}
