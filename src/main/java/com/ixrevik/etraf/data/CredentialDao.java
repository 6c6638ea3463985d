/*
 * Stores payment credentials in a local SQLite database and reads them back as PaymentRecord
 * objects. One shared instance owns an OpenHelper built from the application context, so
 * MainApplication must exist before first use. Each query, insert and delete gets its own database
 * handle and closes it before returning. The helper creates both the Credential and Bill tables,
 * but the methods here read and write only Credential.
 */
package com.ixrevik.etraf.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.ixrevik.etraf.MainApplication;
import com.ixrevik.etraf.billing.PaymentRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class CredentialDao {

	private final OpenHelper dbHelper;
	private static CredentialDao instance = new CredentialDao();

	private CredentialDao() {
		this.dbHelper = new OpenHelper(MainApplication.getInstance());
	}

	public static CredentialDao getInstance() {
		return instance;
	}

	/**
	 * limit goes to SQLite as the LIMIT clause. Because rows are sorted by id descending, "20"
	 * returns the 20 newest rows, and a null limit returns every row. Column indexes are looked up
	 * by name once, then each row is copied into a new PaymentRecord.
	 */
	public List<PaymentRecord> queryCredentials(String limit) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("Credential", null, null, null,
				null, null, "id desc", limit);
		List<PaymentRecord> objects = null;
		if (cursor != null) {
			int idColumn = cursor.getColumnIndex("id"),
					payStatusColumn = cursor.getColumnIndex("pay_status"),
					actualMoneyColumn = cursor.getColumnIndex("actual_money"),
					payTypeColumn = cursor.getColumnIndex("pay_type"),
					plateColumn = cursor.getColumnIndex("vehicle_plate"),
					payTimeColumn = cursor.getColumnIndex("pay_time"),
					payNoColumn = cursor.getColumnIndex("pay_no"),
					bankTypeColumn = cursor.getColumnIndex("bank_type");

			objects = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				PaymentRecord item = new PaymentRecord();
				item.recordId = cursor.getInt(idColumn);
				item.payStatus = cursor.getString(payStatusColumn);
				item.payMoney = cursor.getString(actualMoneyColumn);
				item.payType = cursor.getString(payTypeColumn);
				item.vehiclePlate = cursor.getString(plateColumn);
				item.payTime = cursor.getString(payTimeColumn);
				item.payNo = cursor.getString(payNoColumn);
				item.bankType = cursor.getString(bankTypeColumn);
				objects.add(item);
			}
			cursor.close();
		}
		db.close();
		// A null cursor gives an empty list rather than null, so callers can iterate without a
		// null check.
		return objects != null ? objects : new ArrayList<>(0);
	}

	public void deleteCredential(int id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		// Deletes by primary key; an id with no matching row deletes nothing and raises no error.
		db.delete("Credential", "id=?", new String[]{String.valueOf(id)});
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * Returns true only when SQLite reports a new row id. Each getString throws JSONException when
	 * its key is absent, which skips the insert and returns false; for example, a payload without
	 * trade_number stores nothing.
	 */
	public boolean insertCredential(JSONObject json) {
		long id = -1;
		try {
			ContentValues values = new ContentValues();
			values.put("vehicle_plate", json.getString("vehicle_plate"));
			values.put("vehicle_color", json.getString("vehicle_color"));
			values.put("extrance_no", json.getString("extrance_no"));
			String type = json.getString("pay_type");
			values.put("pay_type", type);
			values.put("trade_number", json.getString("trade_number"));
			values.put("order_number", json.getString("order_number"));
			String status = json.getString("pay_status");
			values.put("pay_status", status);
			values.put("actual_money", json.getString("actual_money"));
			values.put("pay_time", json.getString("pay_time"));
			// pay_no is read and stored only when pay_status is "1", and bank_type only when that
			// status also has pay_type "03". Any other combination leaves both columns null, which
			// the schema allows.
			if (TextUtils.equals(status, "1")) {
				values.put("pay_no", json.getString("pay_no"));
				if (TextUtils.equals(type, "03")) {
					values.put("bank_type", json.getString("bank_type"));
				}
			}

			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			id = db.insert("Credential", null, values);
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id != -1;
	}

	private static class OpenHelper extends SQLiteOpenHelper {
		public OpenHelper(Context context) {
			// Database version 2; raising this number makes existing installs run onUpgrade.
			super(context, "IXREVIK.db", null, 2);
		}

		private void createCredentialTable(SQLiteDatabase db) {
			String sql = "create table Credential(id integer primary key autoincrement, " +
					"vehicle_plate text not null, vehicle_color text not null, " +
					"extrance_no text not null, pay_type text not null," +
					"trade_number text not null,order_number text not null," +
					"pay_status text not null,actual_money text not null," +
					"pay_time text not null,pay_no text,bank_type text)";
			db.execSQL(sql);
		}

		private void createBillTable(SQLiteDatabase db) {
			String sql = "create table Bill(id integer primary key autoincrement, " +
					"vehicle_plate text not null, vehicle_color integer not null, " +
					"entrance_no text not null, enroad_name text not null," +
					"enstation_name text not null,en_time text not null," +
					"extrance_no text not null,exroad_name text not null," +
					"exstation_name text not null,ex_time text not null," +
					"pay_type integer not null,order_no text not null," +
					"pay_status integer not null,total_money text not null," +
					"actual_money text not null,discount_money text not null," +
					"pay_time text not null,pay_no text not null," +
					"bank_type text not null,refund_number text,refund_time text)";
			db.execSQL(sql);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createCredentialTable(db);
			createBillTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Visits each version being left behind. Going from 1 to 2 runs i = 1 once and adds
			// the Bill table, while a fresh install runs onCreate and builds both tables directly.
			for (int i = oldVersion; i < newVersion; i++) {
				if (i == 1) {
					createBillTable(db);
				}
			}
		}
	}
}
