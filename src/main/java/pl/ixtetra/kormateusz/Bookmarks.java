package pl.ixtetra.kormateusz;

/**
 * One row of the bookmarks table: the row id, the name shown in the drawer, the path (sciezka)
 * and the icon name from R.array.bookmarksicons.
 */
public class Bookmarks {
    private long index;
    private String bookmark;
    private String sciezka;
    private String iconbook;

    public Bookmarks(long index, String bookmark, String sciezka, String iconbook) {
        this.index = index;
        this.bookmark = bookmark;
        this.sciezka = sciezka;
        this.iconbook = iconbook;
    }

    public long getIndex() {
        return index;
    }

    public String getBookmarkName() {
        return bookmark;
    }

    public String getBookmarkSciezka() {
        return sciezka;
    }

    public String getBookmarkIcon() {
        return iconbook;
    }
}
