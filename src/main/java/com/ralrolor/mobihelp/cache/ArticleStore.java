/*
 * Keeps a local SQLite copy of the help catalog (categories, folders, articles and item tags),
 * reached through getDatabase() from BaseStore. Each save method compiles one INSERT OR REPLACE
 * statement, binds every value as a string and runs it in a transaction, so a row whose _id
 * already exists is overwritten. Read methods return open Cursors that the caller has to close;
 * getArticleIdsByTags instead copies ids into a list. In DatabaseHelper's schema folders reference
 * categories and articles reference folders, so categories are saved before their folders and
 * folders before their articles.
 */
package com.ralrolor.mobihelp.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.ralrolor.mobihelp.model.Article;
import com.ralrolor.mobihelp.model.Category;
import com.ralrolor.mobihelp.model.Folder;
import com.ralrolor.mobihelp.model.ItemType;
import com.ralrolor.mobihelp.model.Tag;

import java.util.ArrayList;
import java.util.List;

public class ArticleStore extends BaseStore {
    
    /**
     * Position is not among the returned columns, though getArticlesInFolder sorts by it.
     */
    private static final String[] ARTICLE_COLUMNS = new String[] {"_id", "folder_id", "title", "description"};
    private static final String[] CATEGORY_COLUMNS = new String[] {"_id", "category_name"};

    public static final Uri ARTICLES_URI = Uri.parse("sqlite://com.ralrolor.mobihelp.model/articles");
    public static final Uri FOLDERS_URI = Uri.parse("sqlite://com.ralrolor.mobihelp.model/folders");
	private Context mContext;
    
    public ArticleStore(Context c) {
        super(c);
        mContext = c.getApplicationContext();
    }
    
    /**
     *
     * @param category
     */
    public void saveCategory(Category category) {
        // Values are bound as strings; the INTEGER affinity of _id and position turns numeric text
        // such as "3" into the integer 3 when stored.
        String categorySql = "INSERT OR REPLACE INTO categories (_id,category_name,position) VALUES (?,?,?);";
        SQLiteStatement categoryStatement = getDatabase().compileStatement(categorySql);
        getDatabase().beginTransaction();
        categoryStatement.clearBindings();
        categoryStatement.bindString(1, category.getId());
        categoryStatement.bindString(2, category.getName());
        categoryStatement.bindString(3, category.getPosition());
        categoryStatement.execute();
        getDatabase().setTransactionSuccessful();
        getDatabase().endTransaction();
        categoryStatement.close();
    }
    
    /**
     *
     * @param folder
     */
    public void saveFolder(Folder folder) {
        String folderSql = "INSERT OR REPLACE INTO folders(_id,folder_name,position,category_id) VALUES (?,?,?,?);";
        SQLiteStatement folderStatement = getDatabase().compileStatement(folderSql);
        getDatabase().beginTransaction();
        folderStatement.clearBindings();
        folderStatement.bindString(1, folder.getId());
        folderStatement.bindString(2, folder.getName());
        folderStatement.bindString(3, folder.getPosition());
        // getCategory() must not be null; its id becomes category_id, which has to exist in
        // categories once foreign keys are on, or the insert fails.
        folderStatement.bindString(4, folder.getCategory().getId());
        folderStatement.execute();
        getDatabase().setTransactionSuccessful();
        getDatabase().endTransaction();
        folderStatement.close();
    }

    /**
     *
     * @param articles
     */
    public void saveArticles(List<Article> articles) {
        String articleSql = "INSERT OR REPLACE INTO articles(_id,folder_id,title,description,position) VALUES (?,?,?,?,?);";
        SQLiteStatement articleStatement = getDatabase().compileStatement(articleSql);
        // One transaction covers the whole list: if any bind or execute throws, endTransaction
        // runs without setTransactionSuccessful and every article in the batch is rolled back.
        getDatabase().beginTransaction();
        try {
            for(int i=0;i<articles.size();i++) {
                Article article = articles.get(i);
                articleStatement.clearBindings();
                articleStatement.bindString(1, article.getId());
                // bindString throws IllegalArgumentException on null, so one article with a null
                // id, folder id, title or description aborts the whole batch.
                articleStatement.bindString(2, article.getFolderId());
                articleStatement.bindString(3, article.getTitle());
                articleStatement.bindString(4, article.getDescription());
                // An int position of 7 is bound as "7" and stored back as 7 by the column's
                // affinity, which keeps ORDER BY position numeric.
                articleStatement.bindString(5, Integer.toString(article.getPosition()));
                articleStatement.execute();
            }
            getDatabase().setTransactionSuccessful();
        } finally {
            getDatabase().endTransaction();
            articleStatement.close();
        }
    }
    
    /**
     * Saves a list of tags against certain items in the database.
     *
     * @param tagList A list of tags consolidated from the different items in the database
     */
    public void saveTags(List<Tag> tagList) {
        // A null or empty list returns before any transaction is opened.
        if(tagList == null || tagList.size() == 0) {
            return;
        }
        // _id is not bound and tags has no other unique column, so each execute adds a new row;
        // saving the same tag twice leaves two rows.
        String tagsSql = "INSERT OR REPLACE INTO tags(item_id,item_type,tag_name) VALUES (?,?,?);";
        SQLiteStatement tagsStatement = getDatabase().compileStatement(tagsSql);
        getDatabase().beginTransaction();
        try {
            for(int i = 0; i < tagList.size(); i++) {
                Tag tag = tagList.get(i);
                tagsStatement.clearBindings();
                tagsStatement.bindString(1, tag.getItemId());
                tagsStatement.bindString(2, Integer.toString(tag.getItemType().getValue()));
                tagsStatement.bindString(3, tag.getTagName());
                tagsStatement.execute();
            }
            getDatabase().setTransactionSuccessful();
        } finally {
            getDatabase().endTransaction();
            tagsStatement.close();
        }
    }

    /**
     * Clears out the entire categories, folders, articles and tags table in the store
     */
    public void clearCatalog() {
        // Articles go first, then folders, then categories, so no row is removed while another
        // still references it under the foreign keys DatabaseHelper turns on.
        getDatabase().delete("articles", null, null);
        getDatabase().delete("folders", null, null);
        getDatabase().delete("categories", null, null);
        getDatabase().delete("tags", null, null);
    }
    
    public void notifyArticlesChanged() {
        mContext.getContentResolver().notifyChange(ARTICLES_URI, null);
    }

    public Cursor getAllArticles() {
        return getDatabase().query("articles", ARTICLE_COLUMNS, null, null, null, null, null);
    }

    public Cursor getArticlesInFolder(String folderId) {
        SQLiteDatabase db = getDatabase();
        return db.query("articles", ARTICLE_COLUMNS, "folder_id=?", new String[] {folderId}, null, null, "position");
    }

    public Cursor getArticleIds() {
        SQLiteDatabase db = getDatabase();
        return db.query("articles", new String[] { "_id" }, null, null, null, null, null);
    }

    public Cursor getArticlesByTags(List<String> selectedTags) {
        // Returns null rather than an empty cursor when no tags are selected, so callers must
        // check for null.
        if(selectedTags == null || selectedTags.size() == 0){
            return null;
        }
        // Builds SELECT DISTINCT articles.* joined to tags on the article id with item_type fixed
        // to the article value; DISTINCT keeps an article matching two selected tags to one row,
        // and the item_type test stops another item type sharing an id from joining.
        StringBuilder selectTagsQuery = new StringBuilder("SELECT DISTINCT ")
            .append("articles")
            .append(".*").append(" FROM ")
            .append("articles")
            .append(" JOIN ")
            .append("tags")
            .append(" ON (")
            .append("articles")
            .append(".").append("_id")
            .append(" = ")
            .append("tags")
            .append(".").append("item_id")
            .append(" AND ")
            .append("tags")
            .append(".").append("item_type")
            .append(" = ")
            .append(ItemType.ARTICLE.getValue())
            .append(")")
            .append(" WHERE ")
            .append(buildTagFilter(selectedTags));
        return getDatabase().rawQuery(selectTagsQuery.toString(), null);
    }

    /**
     * @param selectedTags Array of strings passed from the UI containing the list of tags that the user has selected.
     * @return Will return a string in the format "tags.tag_name IN ('email issues','payments')".
     */
    private static String buildTagFilter(List<String> selectedTags) {
        if(selectedTags == null || selectedTags.size() == 0) {
            return null;
        }
        // Selected tags are lowercased and IN compares case-sensitively, so only stored tag names
        // already in lower case match.
        StringBuilder tagFilterQuery = new StringBuilder("tags")
            .append(".")
            .append("tag_name")
            .append(" IN (");
        int tagsLength = selectedTags.size();
        // Each tag becomes a quoted literal plus a comma, with single quotes doubled; for
        // ["Email", "it's"] the builder holds tags.tag_name IN ('email','it''s', after the loop.
        for(int i = 0; i < tagsLength; i++){
            // Each tag becomes an SQL string literal with embedded quotes escaped
            tagFilterQuery = tagFilterQuery.append("'")
                .append(selectedTags.get(i).toLowerCase().replace("'", "''"))
                .append("',");
        }
        // Drops the trailing comma and closes the list, giving tags.tag_name IN ('email','it''s').
        return tagFilterQuery.substring(0, tagFilterQuery.length() - 1).concat(")");
    }

    /**
     *
     * @param selectedTags
     * @return ids of the items carrying any of the given tags
     */
    public List<String> getArticleIdsByTags(List<String> selectedTags) {
        List<String> filteredTagIds = new ArrayList<String>();
        if(selectedTags == null || selectedTags.size() == 0){
            return filteredTagIds;
        }
        SQLiteDatabase db = getDatabase();
        // The filter has no item_type condition, so ids of every tagged item type come back, and
        // an item carrying two of the tags appears twice.
        Cursor c = db.query("tags", new String[] { "item_id" }, buildTagFilter(selectedTags), null, null, null, null);
        if(c != null && !c.isClosed() && c.moveToFirst()) {
            do {
                filteredTagIds.add(c.getString(0));
            } while(c.moveToNext());
        }
        if(c != null) {
            c.close();
        }
        return filteredTagIds;
    }
    
    public Cursor getFoldersWithArticles() {
        // Inner joins drop folders without articles and categories without folders; the articles
        // join repeats a folder once per article and DISTINCT collapses that to one row per
        // folder, sorted by category position and then folder position.
        String sql = "SELECT DISTINCT folders.*," +
                            "categories.category_name" +
                                " FROM categories" +
                                " JOIN folders" +
                                " ON folders.category_id = categories._id" +
                                " JOIN articles" +
                                " ON folders._id = articles.folder_id" +
                               " ORDER BY " +
                                                       "categories.position," +
                                                       "folders.position";
        return getDatabase().rawQuery(sql, null);
    }

    /**
     *
     * @param articleId
     * @return
     */
    public Cursor getArticleById(String articleId) {
        SQLiteDatabase db = getDatabase();
        // _id is the primary key, so the cursor holds at most one row.
        return db.query("articles", ARTICLE_COLUMNS, "_id=?", new String[] {articleId}, null, null, null);
    }
}
