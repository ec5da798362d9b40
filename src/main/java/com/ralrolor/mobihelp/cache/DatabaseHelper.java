/*
 * Defines the on-device SQLite schema in MobiHelp.db at version 5: tickets with their notes, the
 * help catalog, tags and queued retry messages. SQLiteOpenHelper calls onCreate for a new file and
 * onUpgrade when the stored version is lower; onUpgrade runs migrate one version at a time and
 * then onCreate, whose IF NOT EXISTS statements add any table no migration step created and leave
 * existing ones alone. onOpen turns on foreign keys for writable connections, which makes the
 * REFERENCES clauses and the notes cascade take effect. clearAllTables empties all seven tables in
 * one transaction.
 */
package com.ralrolor.mobihelp.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	final BaseStore owner;
    
    DatabaseHelper(BaseStore owner, Context context) {
        // Raising this 5 makes SQLiteOpenHelper call onUpgrade with the stored version on the next
        // open, so going to 6 needs a case 5 in migrate.
        super(context, "MobiHelp.db", null, 5);
        this.owner = owner;
    }

	final void clearAllTables(SQLiteDatabase db) {
		// Children are deleted before parents (notes before tickets, articles before folders
		// before categories) so no delete breaks a foreign key, and the transaction makes the wipe
		// all-or-nothing.
		db.beginTransaction();
		try {
			// Clearing existing data
			db.delete("notes", null, null);
			db.delete("tickets", null, null);
		    db.delete("tags", null, null);
			db.delete("articles", null, null);
			db.delete("folders", null, null);
			db.delete("categories", null, null);
			db.delete("retry_messages", null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onOpen(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Foreign key enforcement is per connection and off by default in SQLite, so it is
        // switched on at every open; read-only connections write nothing and are skipped.
        if(!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                     + "tickets(_id INTEGER PRIMARY KEY,"
                     + "user_id INTEGER not null,"
                     + "status TEXT not null," 
                     + "created_at DATE not null," 
                     + "updated_at DATE not null," 
                     + "subject TEXT not null," 
                     + "description TEXT not null," 
                     + "attachment_file_path TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "notes(_id INTEGER PRIMARY KEY," 
                    + "note_id INTEGER,"
                    + "ticket_id INTEGER REFERENCES tickets ON DELETE CASCADE,"
                    + "created_at DATE not null,"
                    + "body TEXT not null,"
                    + "unread INTEGER not null,"
                    + "pending INTEGER not null,"
                    + "incoming INTEGER not null,"
                    + "source INTEGER not null,"
		            + "retry INTEGER not null,"
                    + "attachment_file_path TEXT)");   
        
        db.execSQL("CREATE TABLE IF NOT EXISTS " 
                    + "categories(_id INTEGER PRIMARY KEY,"
                    + "category_name TEXT not null,"
                    + "position INTEGER not null)");
        
        db.execSQL("CREATE TABLE IF NOT EXISTS " 
                    + "folders(_id INTEGER PRIMARY KEY,"
                    + "folder_name TEXT not null,"
                    + "position INTEGER not null,"
                    + "category_id INTEGER not null REFERENCES categories)");
        
        db.execSQL("CREATE TABLE IF NOT EXISTS " 
                    + "articles(_id INTEGER PRIMARY KEY,"
                    + "folder_id INTEGER not null REFERENCES folders,"
                    + "title TEXT not null,"
                    + "description TEXT not null,"
                    + "position INTEGER not null)");
        
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "retry_messages(_id INTEGER PRIMARY KEY," 
                + "message BLOB not null,"
                + "message_name TEXT not null,"
                + "created_at INTEGER not null,"
                + "message_version TEXT not null)");
        
        // item_id plus item_type point at a row in another table chosen by the type, so there is
        // no REFERENCES clause here.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "tags(_id INTEGER PRIMARY KEY," 
                + "item_id INTEGER not null,"
                + "item_type INTEGER not null,"
                + "tag_name TEXT not null)");

        // Serves ArticleStore's articles-to-tags join, which matches on item_id and item_type.
        db.execSQL("CREATE INDEX IF NOT EXISTS index_tags_by_type"
                + " ON tags("
                + "item_id,item_type)");
    }

    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        migrate(db, oldVersion, newVersion);
        // Running onCreate afterwards creates tables no migrate case creates, such as tags and its
        // index, while IF NOT EXISTS leaves migrated tables untouched.
        onCreate(db);
    }

    private void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case number is the version being left: upgrading from 2 to 5 runs cases 2, 3 and 4
        // in that order, and from 4 to 5 only case 4.
        for(int version = oldVersion; version < newVersion; version++) {
        	Log.i("MOBIHELP", "Migrating DB from version " + version + " to version " + newVersion);
            switch(version) {
                case 1: db.execSQL("ALTER TABLE notes ADD COLUMN attachment_file_path TEXT");
                        break;
                case 2:
                			// Leaving version 2 discards stored articles and recreates the table;
                			// existing categories and folders tables are kept by IF NOT EXISTS.
                			db.execSQL("DROP TABLE IF EXISTS articles");
                			db.execSQL("CREATE TABLE IF NOT EXISTS " 
                                    + "categories(_id INTEGER PRIMARY KEY,"
                                    + "category_name TEXT not null,"
                                    + "position INTEGER not null)");
            
                			db.execSQL("CREATE TABLE IF NOT EXISTS " 
                                    + "folders(_id INTEGER PRIMARY KEY,"
                                    + "folder_name TEXT not null,"
                                    + "position INTEGER not null,"
                                    + "category_id INTEGER not null REFERENCES categories)");
            
                			db.execSQL("CREATE TABLE IF NOT EXISTS " 
                                    + "articles(_id INTEGER PRIMARY KEY,"
                                    + "folder_id INTEGER not null REFERENCES folders,"
                                    + "title TEXT not null,"
                                    + "description TEXT not null,"
                                    + "position INTEGER not null)");
                			break;
               	case 3: db.execSQL("ALTER TABLE tickets ADD COLUMN attachment_file_path TEXT");
                	   break;
				case 4:
					   // Messages queued before the upgrade are lost with the old table.
					   db.execSQL("DROP TABLE IF EXISTS " + "retry_messages");
					   db.execSQL("CREATE TABLE IF NOT EXISTS "
				                  + "retry_messages(_id INTEGER PRIMARY KEY," 
				                  + "message BLOB not null,"
				                  + "message_name TEXT not null,"
				                  + "created_at INTEGER not null,"
				                  + "message_version TEXT not null)");

					   //RENAME folders table with temp name. This will help to retain the data in the table.
					   String tempFoldersTableName = "folders_temp";
					   // Folders are rebuilt by rename, create, copy and drop, so their rows
					   // survive while the current table definition replaces the old one.
					   db.execSQL("ALTER TABLE folders RENAME TO " + tempFoldersTableName);
					 
					   //Recreate the folders table with the same name.
					   db.execSQL("CREATE TABLE IF NOT EXISTS " 
				                  + "folders(_id INTEGER PRIMARY KEY,"
				                  + "folder_name TEXT not null,"
				                  + "position INTEGER not null,"
				                  + "category_id INTEGER not null REFERENCES categories)");
			    
					   //Copy values from temp table to new folder table.
					   db.execSQL(buildFolderCopySql(tempFoldersTableName));
					   
					   //Delete temp table.
					   db.execSQL("DROP TABLE IF EXISTS " + tempFoldersTableName);
					   break;
				default:
					   break;
            }
            Log.i("MOBIHELP", "Db migrated from " + version + " to " + newVersion);
        }
    }

    /**
	 * Builds the statement copying all rows of the given table into the folders table.
	 *
	 * @param tempTableName name of the table to copy from
	 */
	private String buildFolderCopySql(String tempTableName) {
		// Given folders_temp, produces INSERT INTO folders(_id,folder_name,position,category_id)
		// SELECT _id,folder_name,position,category_id FROM folders_temp; with the table name
		// appended unquoted.
		StringBuilder sqlBuffer = new StringBuilder("INSERT INTO ");
		sqlBuffer.append("folders").append("(");
		sqlBuffer.append("_id").append(",");
		sqlBuffer.append("folder_name").append(",");
		sqlBuffer.append("position").append(",");
		sqlBuffer.append("category_id").append(") ");
		sqlBuffer.append("SELECT ").append("_id").append(",");
		sqlBuffer.append("folder_name").append(",");
		sqlBuffer.append("position").append(",");
		sqlBuffer.append("category_id");
		sqlBuffer.append(" FROM ").append(tempTableName).append(";");
		return sqlBuffer.toString();
	}
}
