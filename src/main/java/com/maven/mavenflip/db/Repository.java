/*
 * Wraps the app's SQLite database, creating six tables at version 1 and offering typed reads and
 * writes over them. Catalogue rows are upserted by their natural keys (publish cd, issue issue_id,
 * category id and config key), so repeated syncs update rows rather than duplicate them. Issues
 * also carry local state (purchase, favourite, download progress) that only the dedicated update
 * methods write. Pages are stored with their overlays in one overlay table, told apart by a kind
 * column, and are read back into Link, Video, Gallery and Sound objects.
 */
package com.maven.mavenflip.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Sound;
import com.maven.mavenflip.model.Video;

import java.util.ArrayList;

/**
 * The app's SQLite database: the catalogue (publishes, categories, issues), the downloaded pages
 * with their overlays, and the config key/values.
 */
public class Repository extends SQLiteOpenHelper {

    /**
     * Order matters here: issues() reads the cursor by position, so a column moved or added here
     * must be matched there.
     */
    private static final String ISSUE_COLUMNS = "id, issue_id, cd, ed, id_publish, titulo, numero, description, capaedicao, preview, acesso, data, data_text, price, price_play, sku, buy, favority, download_status, download_max, download_actual, data_download, bytes, auto";

    public Repository(Context context) {
        // The database file is mavenflip.db at schema version 1, and onCreate runs only when the
        // file does not yet exist.
        super(context, "mavenflip.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE config (key TEXT PRIMARY KEY, value TEXT)");
        // Category ids are not autoincrement; they are stored as saveCategory gives them.
        db.execSQL("CREATE TABLE category (id INTEGER PRIMARY KEY, title TEXT, color TEXT)");
        // cd is unique because savePublish uses it to find an existing row.
        db.execSQL("CREATE TABLE publish (id INTEGER PRIMARY KEY AUTOINCREMENT, cd TEXT UNIQUE, titulo TEXT, cliente TEXT, sobre TEXT, categoria INTEGER, capa TEXT, backgroundportrait TEXT, backgroundlandscape TEXT, loja_produto_url TEXT, ordem INTEGER)");
        // The columns from buy onward, except bytes and auto, are local state that saveIssue never
        // writes, and they default to 0 for a new row.
        db.execSQL("CREATE TABLE issue (id INTEGER PRIMARY KEY AUTOINCREMENT, issue_id TEXT UNIQUE, cd TEXT, ed TEXT, id_publish INTEGER, titulo TEXT, numero TEXT, description TEXT, capaedicao TEXT, preview TEXT, acesso TEXT, data INTEGER, data_text TEXT, price TEXT, price_play TEXT, sku TEXT, buy INTEGER DEFAULT 0, favority INTEGER DEFAULT 0, download_status INTEGER DEFAULT 0, download_max INTEGER DEFAULT 0, download_actual INTEGER DEFAULT 0, data_download INTEGER DEFAULT 0, bytes INTEGER DEFAULT 0, auto INTEGER DEFAULT 0)");
        // Pages point at their issue through id_issue, which holds the issue's local id, not its
        // catalogue issue_id.
        db.execSQL("CREATE TABLE page (id INTEGER PRIMARY KEY AUTOINCREMENT, id_issue INTEGER, nr INTEGER, cd TEXT, ed TEXT, file TEXT, width INTEGER, height INTEGER)");
        // One table holds every overlay kind, and any column a kind does not use is left null.
        db.execSQL("CREATE TABLE overlay (id INTEGER PRIMARY KEY AUTOINCREMENT, id_page INTEGER, kind TEXT, x INTEGER, y INTEGER, width INTEGER, height INTEGER, href TEXT, icon TEXT, label TEXT, type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- config ----

    public String getConfig(String key) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT value FROM config WHERE key = ?", new String[]{key})) {
            // Returns null when no row has the key.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public void setConfig(String key, String value) {
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("value", value);
        // REPLACE on the key column turns the insert into an upsert, so setting an existing key
        // overwrites its value.
        getWritableDatabase().insertWithOnConflict("config", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ---- publishes and categories ----

    public void savePublish(Publish p) {
        ContentValues v = new ContentValues();
        v.put("titulo", p.getTitulo());
        v.put("cliente", p.getCliente());
        v.put("sobre", p.getSobre());
        v.put("categoria", p.getCategoria());
        v.put("capa", p.getCapa());
        v.put("backgroundportrait", p.getBackgroundportrait());
        v.put("backgroundlandscape", p.getBackgroundlandscape());
        v.put("loja_produto_url", p.getLojaProdutoUrl());
        v.put("ordem", p.getOrdem());
        SQLiteDatabase db = getWritableDatabase();
        // Updates first, matching on cd. Only when no row matched is cd added and a new row
        // inserted, so the autoincrement id of a known publish stays stable.
        if (db.update("publish", v, "cd = ?", new String[]{p.getCd()}) == 0) {
            v.put("cd", p.getCd());
            db.insert("publish", null, v);
        }
    }

    public ArrayList<Publish> getAllPublish() {
        return publishes("SELECT * FROM publish ORDER BY ordem", new String[0]);
    }

    public Publish getPublish(int id) {
        ArrayList<Publish> list = publishes("SELECT * FROM publish WHERE id = ?", new String[]{String.valueOf(id)});
        // Returns null when no publish has that id.
        return list.isEmpty() ? null : list.get(0);
    }

    public Publish getPublishByCd(String cd) {
        ArrayList<Publish> list = publishes("SELECT * FROM publish WHERE cd = ?", new String[]{cd});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Shared reader for the publish queries; an empty result gives an empty list, not null.
     */
    private ArrayList<Publish> publishes(String sql, String[] args) {
        ArrayList<Publish> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Publish p = new Publish();
                // Columns are looked up by name, so the table's SELECT * column order does not
                // matter here.
                p.setId(c.getInt(c.getColumnIndexOrThrow("id")));
                p.setCd(c.getString(c.getColumnIndexOrThrow("cd")));
                p.setTitulo(c.getString(c.getColumnIndexOrThrow("titulo")));
                p.setCliente(c.getString(c.getColumnIndexOrThrow("cliente")));
                p.setSobre(c.getString(c.getColumnIndexOrThrow("sobre")));
                p.setCategoria(c.getInt(c.getColumnIndexOrThrow("categoria")));
                p.setCapa(c.getString(c.getColumnIndexOrThrow("capa")));
                p.setBackgroundportrait(c.getString(c.getColumnIndexOrThrow("backgroundportrait")));
                p.setBackgroundlandscape(c.getString(c.getColumnIndexOrThrow("backgroundlandscape")));
                p.setLojaProdutoUrl(c.getString(c.getColumnIndexOrThrow("loja_produto_url")));
                p.setOrdem(c.getInt(c.getColumnIndexOrThrow("ordem")));
                list.add(p);
            }
        }
        return list;
    }

    public void saveCategory(Category category) {
        ContentValues v = new ContentValues();
        // The category id comes from the catalogue and is the primary key, so REPLACE overwrites a
        // known category wholesale.
        v.put("id", category.getCategoryId());
        v.put("title", category.getTitle());
        v.put("color", category.getColor());
        getWritableDatabase().insertWithOnConflict("category", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The categories that hold at least one publish, by title. */
    public ArrayList<Category> getAllCategoryWithPublish() {
        // Leaves out categories that no publish points at. For example, category id 5 appears only
        // if some publish row has categoria 5.
        return categories("SELECT * FROM category WHERE id IN (SELECT categoria FROM publish) ORDER BY title", new String[0]);
    }

    public Category getCategory(int id) {
        ArrayList<Category> list = categories("SELECT * FROM category WHERE id = ?", new String[]{String.valueOf(id)});
        return list.isEmpty() ? null : list.get(0);
    }

    private ArrayList<Category> categories(String sql, String[] args) {
        ArrayList<Category> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Category category = new Category();
                // Reads by position from SELECT *, which follows the CREATE TABLE order: id,
                // title, color.
                category.setCategoryId(c.getInt(0));
                category.setTitle(c.getString(1));
                category.setColor(c.getString(2));
                list.add(category);
            }
        }
        return list;
    }

    // ---- issues ----

    /** Inserts a new issue or refreshes the catalogue data of a known one, keeping its local state. */
    public void saveIssue(Issue issue) {
        ContentValues v = new ContentValues();
        v.put("cd", issue.getCd());
        v.put("ed", issue.getEd());
        v.put("id_publish", issue.getIdPublish());
        v.put("titulo", issue.getTitulo());
        v.put("numero", issue.getNumero());
        v.put("description", issue.getDescription());
        v.put("capaedicao", issue.getCapaedicao());
        v.put("preview", issue.getPreview());
        v.put("acesso", issue.getAcesso());
        v.put("data", issue.getData());
        v.put("data_text", issue.getDataText());
        v.put("price", issue.getPrice());
        v.put("sku", issue.getSku());
        v.put("bytes", issue.getBytes());
        v.put("auto", issue.getAuto());
        SQLiteDatabase db = getWritableDatabase();
        // Matches on the catalogue issue_id. The local columns are not in the values, so an
        // existing row keeps its purchase, favourite and download state.
        if (db.update("issue", v, "issue_id = ?", new String[]{issue.getId()}) == 0) {
            v.put("issue_id", issue.getId());
            // Only a new row gets its local id copied back to the object. insert returns -1 on
            // failure, and that value would be stored as it is.
            issue.setDbId((int) db.insert("issue", null, v));
        }
    }

    public Issue getIssue(int id) {
        ArrayList<Issue> list = issues("WHERE id = ?", String.valueOf(id));
        return list.isEmpty() ? null : list.get(0);
    }

    public Issue getIssueBySku(String sku) {
        // Returns the first matching row, or null when none match.
        ArrayList<Issue> list = issues("WHERE sku = ?", sku);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Issues of one publish, newest first; an empty cd gives the issues of every publish. */
    public ArrayList<Issue> getAllIssue(String cd) {
        if (cd == null || cd.isEmpty()) {
            return issues("ORDER BY data DESC");
        }
        // Sorts newest first by the data column. cd matches the issue's own cd column, not the
        // publish id.
        return issues("WHERE cd = ? ORDER BY data DESC", cd);
    }

    public ArrayList<Issue> getAllIssueByCategory(int idCategory) {
        // The query goes through the publish table because issues link to a publish, not to a
        // category.
        return issues("WHERE id_publish IN (SELECT id FROM publish WHERE categoria = ?) ORDER BY data DESC", String.valueOf(idCategory));
    }

    /** Issues queued (10) or downloading (20), in the order they were queued. */
    public ArrayList<Issue> getAllIssueInDownloads() {
        // data_download holds the queue time set by updateIssueDownload. id breaks ties between
        // issues queued in the same millisecond, and rows still at 0 sort first.
        return issues("WHERE download_status IN (10, 20) ORDER BY data_download, id");
    }

    public void updateIssueDownload(Issue issue) {
        ContentValues v = new ContentValues();
        v.put("download_status", issue.getDownloadStatus());
        v.put("download_max", issue.getDownloadMax());
        v.put("download_actual", issue.getDownloadActual());
        // The first time an issue is marked queued (10), it is stamped with the current time. A
        // later requeue keeps the original stamp, so the issue's place in the download order
        // holds.
        if (issue.getDownloadStatus() == 10 && issue.getDataDownload() == 0) {
            issue.setDataDownload(System.currentTimeMillis());
        }
        v.put("data_download", issue.getDataDownload());
        // Only the download columns are touched, matched by local id.
        getWritableDatabase().update("issue", v, "id = ?", new String[]{String.valueOf(issue.getDbId())});
    }

    public void updateFavIssue(Issue issue) {
        ContentValues v = new ContentValues();
        v.put("favority", issue.getFavority());
        getWritableDatabase().update("issue", v, "id = ?", new String[]{String.valueOf(issue.getDbId())});
    }

    public void updateIssuePricePlayBySku(Issue issue) {
        ContentValues v = new ContentValues();
        v.put("buy", issue.getBuy());
        v.put("price_play", issue.getPricePlay());
        // Matches on sku, so every issue row sharing that sku receives the same purchase flag and
        // store price.
        getWritableDatabase().update("issue", v, "sku = ?", new String[]{issue.getSku()});
    }

    private ArrayList<Issue> issues(String where, String... args) {
        ArrayList<Issue> list = new ArrayList<>();
        // Shared reader for every issue query. Callers pass a fixed clause after FROM issue, and
        // values go in through the ? placeholders and args.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + ISSUE_COLUMNS + " FROM issue " + where, args)) {
            while (c.moveToNext()) {
                Issue i = new Issue();
                // Indices 0 to 23 follow ISSUE_COLUMNS in order; for example, index 18 is
                // download_status.
                i.setDbId(c.getInt(0));
                i.setId(c.getString(1));
                i.setCd(c.getString(2));
                i.setEd(c.getString(3));
                i.setIdPublish(c.getInt(4));
                i.setTitulo(c.getString(5));
                i.setNumero(c.getString(6));
                i.setDescription(c.getString(7));
                i.setCapaedicao(c.getString(8));
                i.setPreview(c.getString(9));
                i.setAcesso(c.getString(10));
                i.setData(c.getLong(11));
                i.setDataText(c.getString(12));
                i.setPrice(c.getString(13));
                i.setPricePlay(c.getString(14));
                i.setSku(c.getString(15));
                i.setBuy(c.getInt(16));
                i.setFavority(c.getInt(17));
                i.setDownloadStatus(c.getInt(18));
                i.setDownloadMax(c.getInt(19));
                i.setDownloadActual(c.getInt(20));
                // data_download holds System.currentTimeMillis values, which need a long.
                i.setDataDownload(c.getLong(21));
                i.setBytes(c.getLong(22));
                i.setAuto(c.getInt(23));
                list.add(i);
            }
        }
        return list;
    }

    // ---- pages ----

    /** Stores a downloaded page with its links, videos, galleries and sounds. */
    public void insertPage(Page page) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        // id_issue must be the issue's local id, the same value that getAllPage and deletePages
        // filter on.
        v.put("id_issue", page.getIdIssue());
        v.put("nr", page.getNr());
        v.put("cd", page.getCd());
        v.put("ed", page.getEd());
        v.put("file", page.getFile());
        v.put("width", page.getWidth());
        v.put("height", page.getHeight());
        // The page is inserted first so that its new id exists for the overlays' id_page column.
        page.setDbId((int) db.insert("page", null, v));
        for (Link l : page.getLinks()) {
            // Each overlay object gets back its own row id, and fields its kind lacks are written
            // as null.
            l.setDbId(insertOverlay(db, page, "link", l.getX(), l.getY(), l.getWidth(), l.getHeight(), l.getHref(), l.getIcon(), null, l.getType()));
        }
        for (Video o : page.getVideos()) {
            o.setDbId(insertOverlay(db, page, "video", o.getX(), o.getY(), o.getWidth(), o.getHeight(), o.getHref(), o.getIcon(), o.getLabel(), null));
        }
        for (Gallery g : page.getGalleries()) {
            g.setDbId(insertOverlay(db, page, "gallery", g.getX(), g.getY(), g.getWidth(), g.getHeight(), null, g.getIcon(), null, null));
        }
        for (Sound s : page.getSounds()) {
            s.setDbId(insertOverlay(db, page, "sound", s.getX(), s.getY(), s.getWidth(), s.getHeight(), null, s.getIcon(), null, null));
        }
    }

    private int insertOverlay(SQLiteDatabase db, Page page, String kind, int x, int y, int width, int height, String href, String icon, String label, String type) {
        ContentValues v = new ContentValues();
        // page must already carry its database id from insertPage.
        v.put("id_page", page.getDbId());
        v.put("kind", kind);
        v.put("x", x);
        v.put("y", y);
        v.put("width", width);
        v.put("height", height);
        v.put("href", href);
        v.put("icon", icon);
        v.put("label", label);
        v.put("type", type);
        // Returns the new row id, or -1 if the insert failed.
        return (int) db.insert("overlay", null, v);
    }

    /** The pages of an issue in order; lite leaves out their overlays. */
    public ArrayList<Page> getAllPage(int issueDbId, boolean lite) {
        ArrayList<Page> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Pages come back sorted by nr, whatever order they were inserted in.
        try (Cursor c = db.rawQuery("SELECT id, id_issue, nr, cd, ed, file, width, height FROM page WHERE id_issue = ? ORDER BY nr", new String[]{String.valueOf(issueDbId)})) {
            while (c.moveToNext()) {
                Page p = new Page();
                p.setDbId(c.getInt(0));
                p.setIdIssue(c.getInt(1));
                p.setNr(c.getInt(2));
                p.setCd(c.getString(3));
                p.setEd(c.getString(4));
                p.setFile(c.getString(5));
                p.setWidth(c.getInt(6));
                p.setHeight(c.getInt(7));
                if (!lite) {
                    // Overlays are read with a second query on the same database while the page
                    // cursor is still open, one query per page.
                    loadOverlays(db, p);
                }
                list.add(p);
            }
        }
        return list;
    }

    private void loadOverlays(SQLiteDatabase db, Page p) {
        // Ordering by id keeps overlays in insertion order within each kind.
        try (Cursor c = db.rawQuery("SELECT id, kind, x, y, width, height, href, icon, label, type FROM overlay WHERE id_page = ? ORDER BY id", new String[]{String.valueOf(p.getDbId())})) {
            while (c.moveToNext()) {
                String kind = c.getString(1);
                if (kind.equals("link")) {
                    Link l = new Link();
                    l.setDbId(c.getInt(0));
                    l.setX(c.getInt(2));
                    l.setY(c.getInt(3));
                    l.setWidth(c.getInt(4));
                    l.setHeight(c.getInt(5));
                    l.setHref(c.getString(6));
                    l.setIcon(c.getString(7));
                    l.setType(c.getString(9));
                    p.getLinks().add(l);
                } else if (kind.equals("video")) {
                    Video o = new Video();
                    o.setDbId(c.getInt(0));
                    o.setX(c.getInt(2));
                    o.setY(c.getInt(3));
                    o.setWidth(c.getInt(4));
                    o.setHeight(c.getInt(5));
                    o.setHref(c.getString(6));
                    o.setIcon(c.getString(7));
                    o.setLabel(c.getString(8));
                    // Only videos record their page's id and number, which lets a video be traced
                    // back to its page.
                    o.setIdPage(p.getDbId());
                    o.setNrPage(p.getNr());
                    p.getVideos().add(o);
                } else if (kind.equals("gallery")) {
                    Gallery g = new Gallery();
                    g.setDbId(c.getInt(0));
                    g.setX(c.getInt(2));
                    g.setY(c.getInt(3));
                    g.setWidth(c.getInt(4));
                    g.setHeight(c.getInt(5));
                    g.setIcon(c.getString(7));
                    p.getGalleries().add(g);
                } else {
                    Sound s = new Sound();
                    s.setDbId(c.getInt(0));
                    s.setX(c.getInt(2));
                    s.setY(c.getInt(3));
                    s.setWidth(c.getInt(4));
                    s.setHeight(c.getInt(5));
                    s.setIcon(c.getString(7));
                    p.getSounds().add(s);
                }
            }
        }
    }

    public void deletePages(int issueDbId) {
        SQLiteDatabase db = getWritableDatabase();
        // Overlays are deleted first because their filter finds the issue's pages through the page
        // table, which would match nothing once the pages were gone.
        db.delete("overlay", "id_page IN (SELECT id FROM page WHERE id_issue = ?)", new String[]{String.valueOf(issueDbId)});
        db.delete("page", "id_issue = ?", new String[]{String.valueOf(issueDbId)});
    }
}
