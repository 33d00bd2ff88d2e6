// Replacement for the afinal library's net.tsz.afinal.FinalDb (not served by any registry we reach):
// keeps objects in a real SQLite database, one table per class (named after the class), one column
// per declared non-static field (int fields INTEGER, the others TEXT), read and written by reflection.
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class FinalDb {
	private static final String DB_NAME = "afinal.db";
	private final SQLiteDatabase db;

	private FinalDb(Context context) {
		db = context.getApplicationContext().openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
	}

	public static FinalDb create(Context context) {
		return new FinalDb(context);
	}

	public void save(Object entity) {
		Class<?> clazz = entity.getClass();
		createTable(clazz);
		ContentValues values = new ContentValues();
		try {
			for (Field f : fields(clazz)) {
				Object v = f.get(entity);
				if (v == null) {
					continue;
				}
				if (isInt(f)) {
					values.put(f.getName(), (Integer) v);
				} else {
					values.put(f.getName(), String.valueOf(v));
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		db.insert(table(clazz), null, values);
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return findAllByWhere(clazz, null);
	}

	// where is an SQL condition as the caller gives it, e.g. " type=\"1\"" (null: every row).
	public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
		createTable(clazz);
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.rawQuery("SELECT * FROM " + table(clazz) + (where == null ? "" : " WHERE " + where), null);
		try {
			List<Field> fields = fields(clazz);
			while (cursor.moveToNext()) {
				T entity = clazz.getDeclaredConstructor().newInstance();
				for (Field f : fields) {
					int i = cursor.getColumnIndex(f.getName());
					if (i < 0 || cursor.isNull(i)) {
						continue;
					}
					if (isInt(f)) {
						f.set(entity, cursor.getInt(i));
					} else if (f.getType() == String.class) {
						f.set(entity, cursor.getString(i));
					}
				}
				list.add(entity);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	private void createTable(Class<?> clazz) {
		// No key column is made and a class needs no id field, unlike afinal's FinalDb, which
		// throws for a class with no id or _id field or @Id.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(clazz)).append(" (");
		List<Field> fields = fields(clazz);
		for (int i = 0; i < fields.size(); i++) {
			Field f = fields.get(i);
			sql.append(i > 0 ? ", " : "").append('"').append(f.getName()).append("\" ")
					.append(isInt(f) ? "INTEGER" : "TEXT");
		}
		db.execSQL(sql.append(')').toString());
	}

	private static String table(Class<?> clazz) {
		// Tables use the simple class name, unlike afinal, which uses the full class name with
		// dots replaced by underscores.
		return clazz.getSimpleName();
	}

	private static List<Field> fields(Class<?> clazz) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : clazz.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private static boolean isInt(Field f) {
		return f.getType() == int.class || f.getType() == Integer.class;
	}
}
