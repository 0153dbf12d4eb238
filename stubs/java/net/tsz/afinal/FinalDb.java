// Stand-in for the afinal library's FinalDb (not served by any registry): a small working
// replacement over Android's SQLite with only the members this app calls. A class's table is its
// full name with dots as underscores, one column per field, "id" the key.
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.db.sqlite.DbModel;

public class FinalDb {

	private final SQLiteDatabase db;

	private FinalDb(SQLiteDatabase db) {
		this.db = db;
	}

	public static FinalDb create(Context context, String dbName) {
		return new FinalDb(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
		String table = tableOf(clazz);
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.rawQuery("SELECT * FROM " + table + " WHERE " + strWhere, null);
		try {
			while (cursor.moveToNext()) {
				T entity = clazz.newInstance();
				for (Field field : fieldsOf(clazz)) {
					int index = cursor.getColumnIndex(field.getName());
					if (index < 0 || cursor.isNull(index)) {
						continue;
					}
					Class<?> type = field.getType();
					if (type == int.class || type == Integer.class) {
						field.set(entity, cursor.getInt(index));
					} else {
						field.set(entity, cursor.getString(index));
					}
				}
				list.add(entity);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	/** Inserts the object's fields but id, then sets its id to the new row's key. */
	public void save(Object entity) {
		String table = tableOf(entity.getClass());
		ContentValues values = new ContentValues();
		Field idField = null;
		try {
			for (Field field : fieldsOf(entity.getClass())) {
				if (field.getName().equals("id")) {
					idField = field;
					continue;
				}
				Object value = field.get(entity);
				values.put(field.getName(), value == null ? null : value.toString());
			}
			// afinal's save only inserts the row and leaves the entity's id unset; writing the new
			// row's key back into the id, as here, is what afinal's saveBindId does.
			long rowId = db.insert(table, null, values);
			if (idField != null && (idField.getType() == int.class || idField.getType() == Integer.class)) {
				idField.set(entity, (int) rowId);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Each row as a DbModel; a table that was never created gives no rows. */
	public List<DbModel> findDbModelListBySQL(String strSQL) {
		List<DbModel> list = new ArrayList<DbModel>();
		Cursor cursor;
		try {
			cursor = db.rawQuery(strSQL, null);
		} catch (SQLiteException e) {
			return list;
		}
		try {
			while (cursor.moveToNext()) {
				DbModel model = new DbModel();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					model.set(cursor.getColumnName(i), cursor.getString(i));
				}
				list.add(model);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	private String tableOf(Class<?> clazz) {
		String table = clazz.getName().replace('.', '_');
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field field : fieldsOf(clazz)) {
			if (!field.getName().equals("id")) {
				Class<?> type = field.getType();
				boolean integer = type == int.class || type == Integer.class;
				sql.append(", ").append(field.getName()).append(integer ? " INTEGER" : " TEXT");
			}
		}
		db.execSQL(sql.append(")").toString());
		return table;
	}

	private static List<Field> fieldsOf(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : clazz.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}
}
