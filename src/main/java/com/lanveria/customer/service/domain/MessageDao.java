/*
 * Maps Message to the MESSAGE table for greenDAO: it creates and drops the table, binds a
 * Message's fields to insert and update statements, and reads cursor rows back into Message
 * objects. Column positions tie these together. Properties gives each column an ordinal, CREATE
 * TABLE lists the columns in that order, bindValues binds ordinal n at index n + 1, and readEntity
 * reads ordinal n at offset + n. Adding or moving a column means changing all four in the same
 * way.
 */
package com.lanveria.customer.service.domain;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;

// Written by hand in the shape greenDAO generates.
/** 
 * DAO for table "MESSAGE".
*/
public class MessageDao extends AbstractDao<Message, Long> {

    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The only primary key; its column is named _id, while the other columns use upper-case
         * forms of their field names.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * FROM is an SQL keyword, so this column name must stay quoted in the DDL and in any raw
         * SQL that names it.
         */
        public final static Property From = new Property(1, String.class, "from", false, "FROM");
        public final static Property Type = new Property(2, int.class, "type", false, "TYPE");
        public final static Property Direct = new Property(3, int.class, "direct", false, "DIRECT");
        public final static Property Status = new Property(4, int.class, "status", false, "STATUS");
        public final static Property Body = new Property(5, String.class, "body", false, "BODY");
        public final static Property MsgTime = new Property(6, long.class, "msgTime", false, "MSG_TIME");
        public final static Property PullmsgTime = new Property(7, long.class, "pullmsgTime", false, "PULLMSG_TIME");
        public final static Property LocalPath = new Property(8, String.class, "localPath", false, "LOCAL_PATH");
        public final static Property UploadUrl = new Property(9, String.class, "uploadUrl", false, "UPLOAD_URL");
        public final static Property VoiceLength = new Property(10, int.class, "voiceLength", false, "VOICE_LENGTH");
    }


    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, running this on a database that already has the table does
        // nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes _id the rowid, so the row id an insert returns is the key;
        // AUTOINCREMENT keeps the ids of deleted rows from being reused.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"FROM\" TEXT," + // 1: from
                "\"TYPE\" INTEGER NOT NULL ," + // 2: type
                "\"DIRECT\" INTEGER NOT NULL ," + // 3: direct
                "\"STATUS\" INTEGER NOT NULL ," + // 4: status
                "\"BODY\" TEXT," + // 5: body
                "\"MSG_TIME\" INTEGER NOT NULL ," + // 6: msgTime
                "\"PULLMSG_TIME\" INTEGER NOT NULL ," + // 7: pullmsgTime
                "\"LOCAL_PATH\" TEXT," + // 8: localPath
                "\"UPLOAD_URL\" TEXT," + // 9: uploadUrl
                "\"VOICE_LENGTH\" INTEGER NOT NULL );"); // 10: voiceLength
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Message entity) {
        // The statement is reused across entities, so clearing it first stops a null field from
        // keeping the previous entity's value; an unbound parameter is NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id stays unbound, so the insert gets NULL for _id and SQLite assigns the next
            // id.
            stmt.bindLong(1, id);
        }
 
        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(2, from);
        }
        // Primitive fields are always bound; one that was never set stores 0.
        stmt.bindLong(3, entity.getType());
        stmt.bindLong(4, entity.getDirect());
        stmt.bindLong(5, entity.getStatus());
 
        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(6, body);
        }
        stmt.bindLong(7, entity.getMsgTime());
        stmt.bindLong(8, entity.getPullmsgTime());
 
        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(9, localPath);
        }
 
        String uploadUrl = entity.getUploadUrl();
        if (uploadUrl != null) {
            stmt.bindString(10, uploadUrl);
        }
        stmt.bindLong(11, entity.getVoiceLength());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Message entity) {
        // Wraps the platform statement so both overloads share the binding code above.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor: 0 for a plain query, and
        // larger when the columns follow others in a joined row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Message readEntity(Cursor cursor, int offset) {
        // Each nullable column is checked with isNull first, because getLong returns a primitive
        // and cannot yield null; NOT NULL columns are read directly.
        Message entity = new Message( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // from
            cursor.getInt(offset + 2), // type
            cursor.getInt(offset + 3), // direct
            cursor.getInt(offset + 4), // status
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // body
            cursor.getLong(offset + 6), // msgTime
            cursor.getLong(offset + 7), // pullmsgTime
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // localPath
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // uploadUrl
            cursor.getInt(offset + 10) // voiceLength
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // Fills an existing object in place, for example when greenDAO refreshes an entity,
        // reading the columns in the same order as the constructor path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFrom(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.getInt(offset + 2));
        entity.setDirect(cursor.getInt(offset + 3));
        entity.setStatus(cursor.getInt(offset + 4));
        entity.setBody(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMsgTime(cursor.getLong(offset + 6));
        entity.setPullmsgTime(cursor.getLong(offset + 7));
        entity.setLocalPath(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setUploadUrl(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setVoiceLength(cursor.getInt(offset + 10));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Message entity, long rowId) {
        // Copies the new row id into the entity so that a Message has its key after insert; for
        // example, the first insert into an empty table sets id to 1.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Message entity) {
        // A null entity gets a null key here instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Message entity) {
        // Unlike getKey, this throws on a null entity.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returns true, so update and refresh may be used on stored Messages.
        return true;
    }
    
}
