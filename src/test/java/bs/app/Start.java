package bs.app;

import android.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host here: the stand-in server, the bound DownloadService,
 * MainList from the launcher. The phone's preferences are kept in target/phone between starts.
 * Run it with the README's start command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		File phone = new File("target/phone");
		File prefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
		boolean kept = new File(phone, Constants.USER_ID + ".xml").exists();
		copy(phone, prefs);
		Host.serve(Host.CATALOG);
		MainList main = Host.start();
		System.out.println("MainList shows: " + Host.rows(main, 3));
		System.out.println("User id: " + MainList.getUserID() + (kept ? " (kept from an earlier start)" : " (registered now)"));
		AlertDialog alert = Host.alert();
		if (alert != null) System.out.println("Alert: " + Host.message(alert));
		copy(prefs, phone);
		Host.stop();
	}

	private static void copy(File from, File to) throws Exception
	{
		to.mkdirs();
		File[] files = from.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
