/*
 * Base for one SQLite table whose rows carry the row object serialized as JSON in a json_content
 * column. Subclasses add extra columns and polymorphic Gson adapters in their constructors.
 * onCreate then turns the accumulated column list into a CREATE TABLE statement, and the insert,
 * update and read hooks convert objects to and from that JSON with one lazily built Gson. Columns
 * or adapters added after onCreate or getGson first run are not picked up, because both results
 * are cached.
 */
package com.alvabex.storage.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bytedance.common.utility.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.Primitives;
import com.alvabex.storage.database.param.DeleteParam;
import com.alvabex.storage.database.param.QueryParam;
import com.alvabex.storage.database.param.UpdateParam;
import com.alvabex.storage.database.util.PolymorphismAdapter;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Locale;

public abstract class AbsDBTable<T> {
    private static final String CREATE_TEMPLATE = "CREATE TABLE IF NOT EXISTS %s (%s)";
    String tableName;

    /**
     * Chooses whether onReadData parses json_content or calls onReadDataFromColumn.
     */
    private boolean readFromJson;

    private Class<T> clazz;

    /**
     * Accumulates "name type," pairs, each ending in a comma that onCreate removes once.
     */
    private StringBuilder columnBuilder;

    private String createSQL;

    private static final String COL_CONTENT = "json_content";

    private Gson gson;

    private GsonBuilder gsonBuilder = new GsonBuilder();

    // Registration failures are swallowed outside debug builds; the builder is returned unchanged.
    private static GsonBuilder registerTypeAdapterHookInHost(GsonBuilder builder, Type type, Object typeAdapter) {
        try {
            return builder.registerTypeAdapter(type, typeAdapter);
        } catch (Throwable e) {
            // In debug builds only primitive, wrapper and String types turn a failed registration
            // into an exception; every other failure hands back the builder as it was.
            if (Logger.debug()
                    && (Primitives.isPrimitive(type) || Primitives.isWrapperType(type) || type == String.class)) {
                throw new IllegalArgumentException("Cannot register type adapters for " + type
                        + ", support use registerTypeAdapterFactory");
            }
            return builder;
        }
    }

    public AbsDBTable(String tableName, Class<T> clazz) {
        this(tableName, clazz, true);
    }

    public AbsDBTable(String tableName, Class<T> clazz, boolean readFromJson) {
        this.tableName = tableName;
        this.clazz = clazz;
        this.columnBuilder = new StringBuilder();
        this.readFromJson = readFromJson;
        // Added before any subclass column, so json_content always leads the column list.
        addColumn(COL_CONTENT, "TEXT");
        // Only debug builds enforce the @DBData annotation; release builds accept any class.
        checkKeepAnnotation();
    }

    private void checkKeepAnnotation() {
        if (Logger.debug()) {
            if (!clazz.isAnnotationPresent(DBData.class)) {
                throw new IllegalArgumentException("XiGuaDB: Data type " + clazz.getName() + " must be annotated by @DBData !");
            }
        }
    }

    protected void addColumn(String name, String type) {
        columnBuilder.append(name).append(" ").append(type).append(",");
    }

    protected <P> void registerPolymorphicClass(Class<P> clazz) {
        if (Logger.debug()) {
            int modifiers = clazz.getModifiers();
            boolean isAbstract = Modifier.isAbstract(modifiers);
            boolean isInterface = Modifier.isInterface(modifiers);
            // Debug builds reject concrete classes; release builds register the adapter for
            // whatever class is passed.
            if (!isAbstract && !isInterface) {
                throw new IllegalArgumentException("XiGuaDB: register class must be a abstract class or an interface!");
            }
        }
        PolymorphismAdapter<P> handler = new PolymorphismAdapter<>();
        registerTypeAdapterHookInHost(gsonBuilder, clazz, handler);
    }

    void onCreate(SQLiteDatabase db) {
        if (createSQL == null) {
            // Drops the final comma: for table notes, "json_content TEXT,title TEXT," becomes
            // "json_content TEXT,title TEXT", giving CREATE TABLE IF NOT EXISTS notes
            // (json_content TEXT,title TEXT). The null check keeps a second call from cutting a
            // real character.
            columnBuilder.deleteCharAt(columnBuilder.length() - 1);
            createSQL = String.format(Locale.CHINA, CREATE_TEMPLATE, tableName, columnBuilder.toString());
        }
        db.execSQL(createSQL);
    }

    protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    protected void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    protected void onQuery(QueryParam param) {

    }
    T onReadData(Cursor cursor) {
        if (readFromJson) {
            return onReadDataFromSerialization(cursor);
        } else {
            return onReadDataFromColumn(cursor);
        }
    }

    protected void onDelete(DeleteParam param) {

    }

    /**
     * The default update and insert store the whole object as JSON; rows read back through
     * onReadDataFromSerialization depend on this value being present.
     */
    protected void onUpdate(UpdateParam param, ContentValues values, T data) {
        values.put(COL_CONTENT, getGson().toJson(data));
    }

    protected void onInsert(ContentValues values, T data) {
        values.put(COL_CONTENT, getGson().toJson(data));
    }

    protected Gson getGson() {
        if (gson == null) {
            gson = gsonBuilder.create();
        }
        return gson;
    }

    /**
     * Used for tables built with readFromJson false; returns null unless a subclass overrides it.
     */
    protected T onReadDataFromColumn(Cursor cursor) {
        return null;
    }

    protected T onReadDataFromSerialization(Cursor cursor) {
        // Looks the column up by name, so its position among subclass columns does not matter.
        int columnIndex = cursor.getColumnIndex(COL_CONTENT);
        return getGson().fromJson(cursor.getString(columnIndex), clazz);
    }
}
