/*
 * Turns XML responses into Vectors of ContentValues, or a BookInfo, keyed by upper-case names.
 * Each public read method parses its stream with a lazily built, reused DocumentBuilder into the
 * document field. It then passes the matching elements to a parse helper, closes the stream, and
 * returns null if parsing threw. The parse helpers also return null when any element fails, so
 * callers get either a complete result or null. parseBookInfo and parseUserID search the document
 * field directly, so they rely on the read call that just filled it. The attribute and text
 * helpers synchronize on one static lock.
 */
package bs.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import bs.app.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DataParser implements Constants {
/**
 * Last parsed document; it is replaced on every read call.
 */
private Document document;
/**
 * Built on the first call to getBuilder and reused for every later parse.
 */
private DocumentBuilder builder;
private static final Object mutex = new Object();

public DataParser() {
}

/**
 * Returns ID and NAME for each "author" element, or null if parsing or any element failed.
 */
public Vector<ContentValues> readAuthors(Context context, InputStream is) {
  Vector<ContentValues> authors = null;
  boolean success = false;
  try {
    document = getBuilder().parse(is);
    authors = parseAuthors(document.getElementsByTagName("author"));
    success = true;
  } catch (Exception ex) {
	Log.e("DataParser.ReadAuthors #1",ex.getMessage());
	Log.e("!EXC", "exception", ex);
  } finally {
	// The stream is closed on success and on failure; a failed close is only logged and does not
	// change the result.
	if(is!=null)
		try {
		  is.close();
		} catch (IOException ex) {
		  Log.e("DataParser.ReadAuthors #2",ex.getMessage());
		  Log.e("!EXC", "exception", ex);
		}
  }
  // An empty vector means the document parsed but had no matching elements; null means something
  // threw.
  return success ? authors : null;
}	
	
/**
 * Returns ID and TITLE for each "book" element, or null on failure.
 */
public Vector<ContentValues> readBooks(Context context, InputStream is) {
  Vector<ContentValues> books = null;
  boolean success = false;
  try {
    document = getBuilder().parse(is);
    books = parseBooks(document.getElementsByTagName("book"));
	success = true;
  } catch (Exception ex) {
	 Log.e("DataParser.ReadBooks #1",ex.getMessage());
	 Log.e("!EXC", "exception", ex);
  } finally {
    if(is!=null)
      try {
	     is.close();
	  } catch (IOException ex) {
	     Log.e("DataParser.ReadBooks #2",ex.getMessage());
	     Log.e("!EXC", "exception", ex);
	  }
  }
  return success ? books : null;
}

/**
 * Only the first "book" element supplies the fields; see parseBookInfo.
 */
public BookInfo readBookInfo(Context context, InputStream is) {
  BookInfo book_info = null;
  boolean success = false;
  try {
    document = getBuilder().parse(is);
    book_info = parseBookInfo(document.getElementsByTagName("book"));
    success = true;
  } catch (Exception ex) {
	 Log.e("DataParser.ReadBookInfo #1",ex.getMessage());
	 Log.e("!EXC", "exception", ex);
  } finally {
    if(is!=null)
      try {
	     is.close();
	  } catch (IOException ex) {
	     Log.e("DataParser.ReadBookInfo #2",ex.getMessage());
	     Log.e("!EXC", "exception", ex);
	  }
  }
  return success ? book_info : null;
}

/**
 * Returns ID, TITLE and SIZE for each "book" element, or null on failure.
 */
public Vector<ContentValues> readBasketInfo(Context context, InputStream is) {
  Vector<ContentValues> basket_info = null;
  boolean success = false;
  try {
    document = getBuilder().parse(is);
    basket_info = parseBasketInfo(document.getElementsByTagName("book"));
    success = true;
  } catch (Exception ex) {
	 Log.e("DataParser.readBasketInfo #1",ex.getMessage());
	 Log.e("!EXC", "exception", ex);
  } finally {
    if(is!=null)
      try {
	     is.close();
	  } catch (IOException ex) {
	     Log.e("DataParser.readBasketInfo #2",ex.getMessage());
	     Log.e("!EXC", "exception", ex);
	  }
  }
  return success ? basket_info : null;
}

/**
 * Reads the app-private file "genres_cache" instead of a passed stream; if opening it throws, is
 * stays null and the finally block skips close.
 */
public Vector<ContentValues> readGenres(Context context) {
  Vector<ContentValues> genres = null;
  boolean success = false;
  InputStream is = null;
  try {
    is = context.openFileInput("genres_cache");
    document = getBuilder().parse(is);
    genres = parseGenres(document.getElementsByTagName("genre"));
	success = true;
  } catch (Exception ex) {
	 Log.e("DataParser.ReadGenres #1",ex.getMessage());
	 Log.e("!EXC", "exception", ex);
  } finally {
    if(is!=null)
      try {
	     is.close();
	  } catch (IOException ex) {
	     Log.e("DataParser.ReadGenres #2",ex.getMessage());
	     Log.e("!EXC", "exception", ex);
	  }
  }
  return success ? genres : null;
}

public Vector<ContentValues> readSequences(Context context, InputStream is) {
  Vector<ContentValues> sequences = null;
  boolean success = false;
  try {
    document = getBuilder().parse(is);
    sequences = parseSequences(document.getElementsByTagName("sequence"));
	success = true;
  } catch (Exception ex) {
	 Log.e("DataParser.ReadSequences #1",ex.getMessage());
	 Log.e("!EXC", "exception", ex);
  } finally {
    if(is!=null)
      try {
	     is.close();
	  } catch (IOException ex) {
	     Log.e("DataParser.ReadSequences #2",ex.getMessage());
	     Log.e("!EXC", "exception", ex);
	  }
  }
  return success ? sequences : null;
}

/**
 * Returns the text of the first "user-id" element, null if there is none or parsing failed.
 */
public String readUserID(Context context, InputStream is) {
  String user_id = null;
  boolean success = false;
  try {
    document = getBuilder().parse(is);
    user_id = parseUserID(document.getElementsByTagName("user-id"));
	success = true;
  } catch (Exception ex) {
	 Log.e("DataParser.ReadSequences #1",ex.getMessage());
	 Log.e("!EXC", "exception", ex);
  } finally {
    if(is!=null)
      try {
	     is.close();
	  } catch (IOException ex) {
	     Log.e("DataParser.ReadSequences #2",ex.getMessage());
	     Log.e("!EXC", "exception", ex);
	  }
  }
  return success ? user_id : null;
}

/**
 * Missing or non-numeric ids become -1 and missing names become ""; each map is added before it is
 * filled.
 */
private Vector<ContentValues> parseAuthors(NodeList author_tags) {
  Vector<ContentValues> authors = new Vector<ContentValues>();
  boolean success = false;
  try {
    for (int i = 0; i < author_tags.getLength(); i++) {
      ContentValues author = new ContentValues();
      authors.add(author);
      Node doc_node = author_tags.item(i);
      int id = getIntAttribute("id", doc_node, -1);
      String name = getAttribute("name", doc_node);
      author.put("ID", id);
      author.put("NAME", name);
    }
    success = true;
  } catch (Exception ex) {
	Log.e("DataParser.ParseAuthors",ex.getMessage());
	Log.e("!EXC", "exception", ex);
  }
  // A failure on any element discards the whole vector.
  return success ? authors : null;
}

private Vector<ContentValues> parseBooks(NodeList book_tags) {
  Vector<ContentValues> books = new Vector<ContentValues>();
  boolean success = false;
  try {
    for (int i = 0; i < book_tags.getLength(); i++) {
      ContentValues book = new ContentValues();
      books.add(book);
      Node doc_node = book_tags.item(i);
      int id = getIntAttribute("id", doc_node, -1);
      String title = getAttribute("title", doc_node);
      book.put("ID", id);
      book.put("TITLE", title);
    }
    success = true;
  } catch (Exception ex) {
	Log.e("DataParser.ParseBooks",ex.getMessage());
	Log.e("!EXC", "exception", ex);
  }
  return success ? books : null;
}


/**
 * Fields come from item(0) only; with no "book" element, item(0) is null, the attribute lookup
 * throws, and the method returns null.
 */
private BookInfo parseBookInfo(NodeList book_tag) {
  BookInfo book_info = new BookInfo();
  boolean success = false;
  try {
      Node doc_node = book_tag.item(0);
      book_info.info.put("ID", getIntAttribute("id", doc_node, -1));
      // SIZE defaults to 0 and ID to -1 when absent or not numeric.
      book_info.info.put("SIZE", getIntAttribute("size", doc_node, 0));
      book_info.info.put("PRICE", getAttribute("price", doc_node));
      book_info.info.put("FILE ID", getAttribute("file_id", doc_node));
      book_info.info.put("EXTERNAL ID", getAttribute("external_id", doc_node));
      book_info.info.put("AUTHOR", getAttribute("sequence", doc_node));
      book_info.info.put("TITLE", getAttribute("title", doc_node));
      book_info.info.put("PHONE", getAttribute("phone", doc_node));
      book_info.info.put("LANGUAGE", getAttribute("lang", doc_node));
      book_info.info.put("PREFIX", getAttribute("prefix", doc_node));
      // Genres and authors are collected from the whole document, not only from inside the book
      // element; if either helper fails, that list is null while the other fields remain.
      book_info.genres = parseGenres(document.getElementsByTagName("genre"));
      book_info.authors = parseAuthors(document.getElementsByTagName("author"));
      // Null when there is no annotation or it has no child node.
      book_info.info.put("ANNOTATION", getNodeText(document.getElementsByTagName("annotation").item(0)));
      success = true;
  } catch (Exception ex) {
	Log.e("DataParser.ParseBookInfo",ex.getMessage());
	Log.e("!EXC", "exception", ex);
  }
  return success ? book_info : null;
}

private Vector<ContentValues> parseBasketInfo(NodeList book_tags) {
  Vector<ContentValues> books = new Vector<ContentValues>();
  boolean success = false;
  try {
    for (int i = 0; i < book_tags.getLength(); i++) {
      ContentValues book = new ContentValues();
      books.add(book);
      Node doc_node = book_tags.item(i);
      book.put("ID", getIntAttribute("id", doc_node, -1));
      book.put("TITLE", getAttribute("title", doc_node));
      book.put("SIZE", getIntAttribute("size", doc_node, 0));
    }
    success = true;
  } catch (Exception ex) {
	Log.e("DataParser.parseBasketInfo",ex.getMessage());
	Log.e("!EXC", "exception", ex);
  }
  return success ? books : null;
}

/**
 * PARENT is -1 for genres without a numeric "parent-id".
 */
private Vector<ContentValues> parseGenres(NodeList genre_tags) {
  Vector<ContentValues> genres = new Vector<ContentValues>();
  boolean success = false;
  try {
    for (int i = 0; i < genre_tags.getLength(); i++) {
      ContentValues genre = new ContentValues();
      genres.add(genre);
      Node doc_node = genre_tags.item(i);
      int id = getIntAttribute("id", doc_node, -1);
      int parentID = getIntAttribute("parent-id", doc_node, -1);
      String title = getAttribute("title", doc_node);
      genre.put("ID", id);
      genre.put("PARENT", parentID);
      genre.put("TITLE", title);
    }
    success = true;
  } catch (Exception ex) {
	Log.e("DataParser.ParseGenres",ex.getMessage());
	Log.e("!EXC", "exception", ex);
  }
  return success ? genres : null;
}

private Vector<ContentValues> parseSequences(NodeList sequences_tags) {
  Vector<ContentValues> sequences = new Vector<ContentValues>();
  boolean success = false;
  try {
    for (int i = 0; i < sequences_tags.getLength(); i++) {
      ContentValues sequence = new ContentValues();
      sequences.add(sequence);
      Node doc_node = sequences_tags.item(i);
      int id = getIntAttribute("id", doc_node, -1);
      String name = getAttribute("name", doc_node);
      sequence.put("ID", id);
      sequence.put("NAME", name);
    }
    success = true;
  } catch (Exception ex) {
	Log.e("DataParser.ParseSequences",ex.getMessage());
	Log.e("!EXC", "exception", ex);
  }
  return success ? sequences : null;
}

/**
 * Each pass reads the first "user-id" element, so the result is that element's text, or null when
 * the list is empty.
 */
private String parseUserID(NodeList user_id_tags) {
  String userID = null;
  boolean success = false;
  try {
    for (int i = 0; i < user_id_tags.getLength(); i++) {
      userID = getNodeText(document.getElementsByTagName("user-id").item(0));
    }
    success = true;
  } catch (Exception ex) {
	Log.e("DataParser.ParseSequences",ex.getMessage());
	Log.e("!EXC", "exception", ex);
  }
  return success ? userID : null;
}

/**
 * If newDocumentBuilder fails, builder stays null, the next parse throws inside the caller's try
 * and makes it return null, and the next call tries to build again.
 */
private DocumentBuilder getBuilder() {
  if (builder == null) {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // keep external entities out of server responses; not every parser supports these features
    try {
      // Turns off external general and parameter entities; a parser that rejects either feature is
      // used with its defaults.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException pce) {
    } catch (RuntimeException re) {
    }
    try {
      builder = factory.newDocumentBuilder();
      // The handler only logs; none of its methods rethrows the exception it receives.
      builder.setErrorHandler(new ErrorHandler() {
	      @Override
	      public void warning(SAXParseException exception) throws SAXException {
		    Log.e("Exception", "----- SAX Warning -----");
		    Log.e("Exception", exception.toString()); 
		  }
		  @Override
		  public void error(SAXParseException exception) throws SAXException {
		    Log.e("Exception", "----- SAX Error -----");
		    Log.e("Exception", exception.toString());
		  }
		  @Override
		  public void fatalError(SAXParseException exception) throws SAXException {
		    Log.e("Exception", "----- SAX Fatal error -----");
		    Log.e("Exception", exception.toString());
	      }
	    });
    }
    catch (ParserConfigurationException pce) {
      Log.e("Exception", "GetBuilder> "+pce);
    }
  }
  return builder;
}

/**
 * Returns "" for a missing attribute; doc_node must have attributes, or the getNamedItem call
 * throws.
 */
private static String getAttribute(String name, Node doc_node) { 
  synchronized(mutex) {
    NamedNodeMap attrs = doc_node.getAttributes();
    Node t = attrs.getNamedItem(name);
    return (t == null) ? "" : t.getNodeValue();
  }
}

/**
 * "12" gives 12, while "", "abc" or "99999999999" (past int range) give default_value; re-entering
 * the same lock through getAttribute is allowed.
 */
private static int getIntAttribute(String name, Node doc_node, int default_value) { 
  synchronized(mutex) {
    String t = getAttribute(name, doc_node);
    if (!t.equals("")) {
      try {
	    return Integer.valueOf(t);
      } catch (NumberFormatException ex) {}
    }
    return default_value;
  }
}

/**
 * Returns the value of the first child, such as "Text" for an annotation element containing Text;
 * a null node or one with no children gives null.
 */
private static String getNodeText(Node doc_node) {  
  synchronized(mutex) {
    String ret = null;
    try {
      ret = doc_node.getChildNodes().item(0).getNodeValue();
    } catch (Exception ex) {} 
    return ret;
  }
}

}
