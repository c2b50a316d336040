/*
 * Shows the help screen as a list with one row, whose title and text come from string resources
 * and whose "TEXT" value SimpleAdapter binds into the helpitem view.
 */
package bs.app;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The help screen: one row holding the help text.
 */
public class HelpList extends ListActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// MainList.resText reads through the context MainList stores in its onCreate, so this
		// screen needs the launcher created first.
		setTitle(MainList.resText(R.string.help_title));
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("TEXT", MainList.resText(R.string.help_app));
		data.add(map);
		setListAdapter(new SimpleAdapter(this, data, R.layout.help_list, new String[] { "TEXT" },
				new int[] { R.id.helpitem }));
	}
}
