/*
 * Stores recharge order statuses in a local SQLite database named OrderDB, version 1, with an
 * orderinfo table for orders and a ussd table. Callers pass an open SQLiteDatabase to each method.
 * The order methods first run checkDatabase, which recreates orderinfo if it is missing, and then
 * insert, update, delete or read rows. performSelect appends every row to the public statuses list
 * and closes the database it was given. The ussd methods use the table as it is and leave errors
 * and the cursor to the caller.
 */
package com.pelviria.rechargesdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pelviria.rechargesdk.recharge.StatusObject;

import java.util.ArrayList;

public class OrderDBHelper extends SQLiteOpenHelper implements Cloneable {

    private static final String TAG = "OrderDBHelper";
    public ArrayList<StatusObject> statuses = new ArrayList<StatusObject>();
    private final Context _context;

    public OrderDBHelper(Context context) {
        super(context, "OrderDB", null, 1);

        _context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        try {
            // Each table is created in its own try block, so a failure on orderinfo still lets
            // ussd be created.
            db.execSQL(" create table if not exists orderinfo(order_id Text, carrier Text, number Text, amount Text, " +
                    "status Text, statuscode Text, statusdesc Text, count Numeric)");
        } catch (Exception e) {
            Log.i(TAG, "onCreate e : " + e.toString());
        }

        try {

            db.execSQL(
                    " create table if not exists ussd(ussd_text TEXT, balance TEXT, date_timestamp NUMERIC, " +
                            "data_balance TEXT, data_expiry_date NUMERIC, expiry_date NUMERIC, " +
                            "deduction NUMERIC, deduction_type NUMERIC, operator NUMERIC )");
        } catch (Exception e) {
            Log.i(TAG, "onCreate e : " + e.toString());
        }
    }

    public synchronized void performInsert(SQLiteDatabase db, StatusObject s) {

        try {
            checkDatabase(db);
            // Values are bound by position, so their order must match the column order in the
            // create statement.
            db.execSQL(
                    "insert into orderinfo  values (?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{s.orderid, s.carrier, s.number, s.amount, s.status, s.statuscode, s.statusdesc, s.count});

        } catch (Exception e) {
            Log.i(TAG, "performInsert e : " + e.toString());
        }
    }

    /**
     * Unlike the writers this is not synchronized, and an exception from rawQuery escapes before
     * the try block.
     */
    public void performSelect(SQLiteDatabase db) {
        checkDatabase(db);
        Cursor res = db.rawQuery("select * from orderinfo", null);

        try {

            if (res.moveToFirst()) {
                do {
                    String order_id = res.getString(res.getColumnIndex("order_id"));
                    String carrier = res.getString(res.getColumnIndex("carrier"));
                    String number = res.getString(res.getColumnIndex("number"));
                    String amount = res.getString(res.getColumnIndex("amount"));
                    String status = res.getString(res.getColumnIndex("status"));
                    String statuscode = res.getString(res.getColumnIndex("statuscode"));
                    String statusdesc = res.getString(res.getColumnIndex("statusdesc"));
                    int count = res.getInt(res.getColumnIndex("count"));

                    StatusObject obj = new StatusObject(order_id, carrier, number, amount, status, statuscode, statusdesc, count);

                    // The list is never cleared here, so each call adds all rows again after any
                    // rows left from earlier calls.
                    statuses.add(obj);

                } while (res.moveToNext());
            }

        } catch (Exception e) {
            Log.i(TAG, "performSelect e : " + e.toString());
        } finally {
            if (res != null) {
                res.close();
            }
            if (db != null && db.isOpen()) {
                // The database the caller passed in is closed here, so it must be reopened before
                // further use.
                db.close();
            }
        }
    }

    public synchronized void performDelete(SQLiteDatabase db, String order_id) {
        try {
            checkDatabase(db);
            // order_id is not a key, so every row with this id is deleted.
            db.execSQL("delete from orderinfo where order_id = ? ;", new Object[]{order_id});
        } catch (Exception e) {
            Log.i(TAG, "performDelete e : " + e.toString());
        }
    }

    public synchronized void updateCount(SQLiteDatabase db, String order_id, int count) {
        try {
            checkDatabase(db);
            // This changes count on every row sharing this order_id, and finding no matching row
            // is not an error.
            db.execSQL("update orderinfo set count = ? where order_id = ? ;", new Object[]{count, order_id});
        } catch (Exception e) {
            Log.i(TAG, "updateCount e : " + e.toString());
        }
    }

    /**
     * This method is empty, so raising the version passed to super changes no schema.
     */
    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public synchronized void deleteAllUSSD(SQLiteDatabase db) {
        db.execSQL("delete from ussd ;");
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor selectAllUSSD(SQLiteDatabase db) {
        return db.rawQuery("select * from ussd;", null);
    }

    public void checkDatabase(SQLiteDatabase db) {
        try {
            _context.getDatabasePath("/data/data/com.pelviria.rechargesdk/databases/OrderDB");
            // Running the create statement before each order operation makes sure orderinfo exists
            // even if onCreate failed to create it.
            db.execSQL(" create table if not exists orderinfo(order_id Text, carrier Text, number Text, amount Text, " +
                    "status Text, statuscode Text, statusdesc Text, count Numeric)");
        } catch (SQLiteException e) {
            e.printStackTrace();
            Log.i(TAG, "checkDatabase e : " + e.toString());
        }
    }
}
