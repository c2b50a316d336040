/*
 * Holds one book's parsed details: a field map plus genre and author lists, each created empty.
 */
package bs.app.data;

import android.content.ContentValues;

import java.util.Vector;

public class BookInfo {

  public ContentValues info;
  public Vector<ContentValues> genres;
  public Vector<ContentValues> authors;

  public BookInfo() {
	this.info = new ContentValues();
	this.genres = new Vector<ContentValues>();
	this.authors = new Vector<ContentValues>();
  }


}
