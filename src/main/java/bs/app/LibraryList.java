package bs.app;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Main menu with four entries. Each opens its list screen after resetting the shared search
 * preference.
 */
public class LibraryList extends ListActivity implements Constants

{
    static class ViewHolder
    {
        TextView	text;
        ImageView	icon;
    }

	private Menu mMenu;
	private static LibraryList instance;

	/** Called when the activity is first created. */

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		setListAdapter(new MainMenuAdapter(LibraryList.this));	
	}

	protected void onDestroy()
    {
		// The genres cache lasts only as long as this screen and is deleted when it is destroyed.
		deleteFile(GENRES_CACHE_FILE);
        super.onDestroy();
    }

	/**
	 * Results from the screens started here are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		Intent intent = null;
		// Positions follow the order of main_menu_items: 0 authors, 1 books, 2 genres, 3
		// sequences. Reordering the arrays requires changing these cases.
		switch (position)
		{
		case 0: // authors
			intent = new Intent(this, AuthorsList.class);
			break;
		case 2: // genres
			intent = new Intent(this, GenresList.class);
			break;
		case 1: // books
		{
			SharedPreferences.Editor ed = getSharedPreferences(
					"temo", MODE_PRIVATE).edit();
			// Opening books from the menu clears any genre filter left by GenresList, so all books
			// are listed.
			ed.putString("filter_uri", "");
			ed.commit();
			intent = new Intent(this, BooksList.class);
			break;
		}
		case 3: // sequences
			intent = new Intent(this, SequencesList.class);
			break;
		}
		SharedPreferences.Editor ed = getSharedPreferences("temo", MODE_PRIVATE)
				.edit();
		// Done for every entry, so the next screen starts without a text search.
		ed.remove("search");
		ed.commit();
		if (intent != null) startActivityForResult(intent, 0);
	}

	public static Activity getInstance()
	{
		return instance;
	}

	private class MainMenuAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private Bitmap[] main_menu_icons;
		private String[] main_menu_items;

		public MainMenuAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
			// This array must match main_menu_icons in length and order. getCount uses this
			// length, and getView indexes both arrays by the same position.
			main_menu_items = new String[] {
					getResources().getText(R.string.authors_title).toString(),
					getResources().getText(R.string.books_title).toString(),
					getResources().getText(R.string.genres_title).toString(),
					getResources().getText(R.string.sequences_title)
							.toString() };
			// Bitmaps are decoded once per adapter, not once per row.
			main_menu_icons = new Bitmap[] {
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.authors),
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.titles),
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.genres),
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.sequences) };
		}

		/**
		 * The number of items in the list is determined by the number of
		 * labels in main_menu_items.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount()
		{
			return main_menu_items.length;
		}

		/**
		 * Since the data comes from an array, just returning the index is
		 * sufficent to get at the data. If we were using a more complex data
		 * structure, we would return whatever object represents one row in the
		 * list.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position)
		{
			// The row position serves as the item itself.
			return position;
		}

		/**
		 * Use the array index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to reinflate it. We only inflate a new View when the convertView
			// supplied
			// by ListView is null.
			if (convertView == null)
			{
				// A new row is inflated only when the list has no view to reuse.
				convertView = mInflater
						.inflate(R.layout.main_menu_item, null);

				// Creates a ViewHolder and store references to the two
				// children views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);

				convertView.setTag(holder);
			}
			else
			{
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			holder.text.setText(main_menu_items[position]);
			holder.icon.setImageBitmap(main_menu_icons[position]);

			return convertView;
		}
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		mMenu = menu;
		mMenu.add(MainList.resText(R.string.menuBasket));
		mMenu.add(MainList.resText(R.string.menuHelp));
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		String title = item.getTitle().toString();
		Intent intent = null;
		if (title.equals(MainList.resText(R.string.menuBasket)))
		{
			intent = new Intent(this, BasketList.class);
		}
		if (title.equals(MainList.resText(R.string.menuHelp)))
		{
			intent = new Intent(this, HelpList.class);
		}
		if (intent != null)
			startActivityForResult(intent, 0);
		// Returning false leaves the selection to the default handling after starting the screen.
		return false;
	}
}
