/*
 * Shared constants for building server requests and keying the maps that hold books, genres,
 * sequences and authors. A book list request is URI_HOST + URI_REQUEST_BOOKS + an offset + filter
 * parts such as P_ID_GENRE or P_SEARCH, so request strings ending in "offset=" or "idBook=" expect
 * a value appended right after them.
 */
package bs.app;

public interface Constants {
	// URI requests and params
	public final static String URI_HOST = "http://books.example/index?";
	public final static String URI_REQUEST_SYNCHRONIZE = "type=synchronize";
	public final static String URI_REQUEST_GENRES = "type=genre";
	public final static String URI_REQUEST_NEWSLIST = "type=fresh_books&limit=100";
	public final static String URI_REQUEST_TOPLIST = "type=bestsellers&limit=100";
	/**
	 * Its limit of 100 is the page size that BooksList checks in onScroll to decide whether more
	 * pages may exist.
	 */
	public final static String URI_REQUEST_BOOKS = "type=book&limit=100&offset=";
	public final static String URI_REQUEST_SEQUENCES = "type=sequence&limit=100&offset=";
	public final static String URI_REQUEST_AUTHORS = "type=author&limit=100&offset=";
	public final static String URI_REQUEST_BOOK_INFO = "type=book_info&idBook=";
	public final static String URI_REQUEST_PURCHASE = "type=purchase";
	public final static String URI_REQUEST_REMOVE = "type=remove";
	public final static String URI_REQUEST_REMOVE_ALL = "type=removeAll";
	public final static String URI_REQUEST_REGISTRATION = "type=registration";

	public final static String P_TYPE = "?type=";
	public final static String P_LIMIT = "&limit=";
	public final static String P_SEARCH = "&search=";
	public final static String P_OFFSET = "&offset=";
	public final static String P_ID_SEQUENCE = "&idSequence=";
	public final static String P_ID_AUTHOR = "&idAuthor=";	
	public final static String P_ID_USER = "&idUser=";
	public final static String P_ID_GENRE = "&idGenre=";
	public final static String P_ID_BOOK = "&idBook=";

	public final static int DEFAULT_LIMIT = 200;
	/**
	 * Number of rows left below the visible ones at which BooksList requests the next page.
	 */
	public final static int OFFSET_ON_REQUEST = 5;
	
	/**
	 * Retries allowed before the failure alert in BooksList and GenresList.
	 */
	public final static int MAX_ATTEMPTS = 2;
	
	public static final String GENRES_CACHE_FILE = "genres_cache";
	
	/**
	 * Key values repeat across record kinds: BOOK_ID, GENRE_ID, SEQUENCE_ID and AUTHOR_ID are all
	 * "ID", and each row map holds only one kind of record.
	 */
	public final static String BOOK_ID = "ID";
	public final static String BOOK_TITLE = "TITLE";
	public final static String BOOK_ANNOTATION = "ANNOTATION";
	public final static String BOOK_SIZE = "SIZE";
	public final static String BOOK_LANGUAGE = "LANGUAGE";
	public final static String BOOK_FILE_ID = "FILE ID";
	public final static String BOOK_EXTERNAL_ID = "EXTERNAL ID";
	public final static String BOOK_PREFIX = "PREFIX";
	public final static String BOOK_SEQUENCE = "AUTHOR";
	public final static String BOOK_PHONE = "PHONE";
	public final static String BOOK_PRICE = "PRICE";
	public final static String BOOK_TOTAL = "TOTAL";
	
	public final static String USER_ID = "UID";

	public final static String GENRE_ID = "ID";
	/**
	 * Genres whose parent is -1 become the groups in GenresList; all others become children.
	 */
	public final static String GENRE_ID_PARENT = "PARENT";
	public final static String GENRE_TITLE = "TITLE";


	public final static String SEQUENCE_ID = "ID";
	public final static String SEQUENCE_NAME = "NAME";
	
	public final static String AUTHOR_ID = "ID";
	public final static String AUTHOR_NAME = "NAME";
}
