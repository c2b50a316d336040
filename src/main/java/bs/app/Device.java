package bs.app;

import android.os.Build;

public class Device
{
	private static String smsName;

	/**
	 * Short device name built from Build.DEVICE: shortened when too long,
	 * cut at the first '/', spaces replaced by dashes.
	 * @return the device name
	 */
	public static String getSmsName()
	{
		// Computed once and cached for later calls.
		if (smsName == null)
		{
			// Names over 20 characters are cut to 19. A name of exactly 20 is kept whole.
			if (Build.DEVICE.length() > 20)
				smsName = Build.DEVICE.substring(0, 19);
			else
				smsName = new String(Build.DEVICE);
			if (smsName.indexOf('/') != -1) smsName = smsName.substring(0, smsName.indexOf('/'));
			if (smsName.indexOf(' ') != -1) smsName = smsName.replace(' ', '-');
		}
		return smsName;
	}

}
