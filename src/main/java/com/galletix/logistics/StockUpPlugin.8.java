/*
 * Moves stock-up rows from the AppStockUpResult staging table into AppSkidResult in one SQLite
 * transaction and reports the outcome to the calling webview as a JSON object. It first sets
 * MIXSKID_FLAG on the staging rows, then replaces the matching skid rows, copies the staging rows
 * across with a generated skid number, and empties the staging table. Every result comes back as a
 * wrapped JS value with a "states" boolean and, on failure, a "msg".
 */
package com.galletix.logistics;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockUpPlugin extends StandardFeature {

    /**
     * Both fields are reassigned on every call and closed in the finally block, so neither holds a
     * usable connection between calls.
     */
    DatabaseHelper dbHelper;
    SQLiteDatabase db;

    /**
     * Expects ja[0] to be an array whose first element is the user name written to STOCKUP_USER.
     * Any exception rolls back every write and returns states false with the exception text.
     */
    public String StockUpToSkid(final IWebview pWebview, JSONArray ja) {
        dbHelper = new DatabaseHelper(pWebview.getActivity(), "ext-logistics.db", 1);
        db = dbHelper.getReadableDatabase();
        String returnString = "";
        JSONObject retJSONObj = new JSONObject();


        // The early returns below still pass through finally, which ends the transaction without
        // marking it successful, so nothing commits.
        db.beginTransaction();

        try {

            JSONArray jsonArray = ja.optJSONArray(0);
            if (jsonArray == null) {

                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", "未检测到参数信息");
                returnString = JSUtil.wrapJsVar(retJSONObj);
                return returnString;
            }
            // getString throws when the inner array is empty, and the catch turns that into a
            // failure result.
            String userName = jsonArray.getString(0);


            Boolean isExistMixSkid = true;

            String tableName = "AppStockUpResult";
            String[] columns = new String[]{"MIXSKID_FLAG"};
            String selection = null;
            String[] selectionArgs = null;
            String groupBy = null;
            String having = null;
            String limit = null;
            String orderBy = null;
            // Because the query is distinct, count is the number of different MIXSKID_FLAG values
            // across all staging rows, not the row count. An empty staging table gives 0 and a
            // failure result.
            Cursor cursor = db.query(true, tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            int count = cursor.getCount();

            if (cursor == null || count == 0) {

                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", "未取得备货一览信息。");
                returnString = JSUtil.wrapJsVar(retJSONObj);
                return returnString;
            }

            if (count == 1) {

                cursor.close();

                // A single distinct flag value: no mixed skid
                String tableNameU = "AppStockUpResult";
                ContentValues cvValues = new ContentValues();
                String whereClauseU = null;
                String[] whereArgsU = null;

                cvValues.put("MIXSKID_FLAG", "0");
                db.update(tableNameU, cvValues, whereClauseU, whereArgsU);

            } else {

                cursor.close();


                // When the values differ overall, only rows with SCAN_FLAG '0' are checked. For
                // example, if all rows hold {'0','2'} but every SCAN_FLAG '0' row holds '2', count
                // is 1 and those rows are reset to '0'.
                String whereClause = "SCAN_FLAG = '0' ";
                cursor = db.query(true, tableName, columns, whereClause, selectionArgs, groupBy, having, orderBy, limit);
                count = cursor.getCount();


                if (count == 1) {

                    cursor.close();


                    String tableNameU = "AppStockUpResult";
                    ContentValues cvValues = new ContentValues();

                    String whereClauseU = "SCAN_FLAG = '0' ";
                    String[] whereArgsU = null;

                    cvValues.put("MIXSKID_FLAG", "0");
                    db.update(tableNameU, cvValues, whereClauseU, whereArgsU);


                } else {

                    cursor.close();


                    // Several flag values among scanned rows: mark them as mixed skid
                    String tableNameU = "AppStockUpResult";
                    ContentValues cvValues = new ContentValues();

                    // Rows already holding '2' keep that value, and the other SCAN_FLAG '0' rows
                    // become '1'.
                    String whereClauseU = "SCAN_FLAG = '0' AND MIXSKID_FLAG <> '2' ";
                    String[] whereArgsU = null;

                    cvValues.put("MIXSKID_FLAG", "1");
                    db.update(tableNameU, cvValues, whereClauseU, whereArgsU);
                }
            }

            // Removes earlier skid rows for the kanbans about to be inserted, so no KANBAN_GUID
            // gets a second row. Blank or NULL GUIDs fail the LENGTH test and are never deleted.
            String sql = "";
            sql += "DELETE ";
            sql += "FROM ";
            sql += "AppSkidResult ";
            sql += "WHERE ";
            sql += "KANBAN_GUID ";
            sql += "IN ";
            sql += "( ";
            sql += "SELECT ";
            sql += "KANBAN_GUID ";
            sql += "FROM ";
            sql += "AppStockUpResult ";
            sql += ") ";
            sql += "AND  LENGTH(TRIM(KANBAN_GUID))>0";
            db.execSQL(sql);


            sql = "";
            sql += "INSERT INTO AppSkidResult( ";
            sql += "KANBAN_GUID, ";
            sql += "SUPPLIER_CODE, ";
            sql += "SUPPLIER_PLANT, ";
            sql += "SHIPPING_DOCK, ";
            sql += "COMPANY_CODE, ";
            sql += "RCV_PLANT_CODE, ";
            sql += "DOCK_CODE, ";
            sql += "PART_NO, ";
            sql += "QTY_PER_CONTAINER, ";
            sql += "KNBN_NO, ";
            sql += "ORDER_KANBAN_NO, ";
            sql += "INVOICE_NO, ";
            sql += "ORDER_NO, ";
            sql += "PALLET_CODE, ";
            sql += "LIFE_CYCLE, ";
            sql += "OLD_SKID_NO, ";
            sql += "SKID_NO, ";
            sql += "MIXSKID_FLAG, ";
            sql += "ERR_FLAG, ";
            sql += "STOCKUP_USER, ";
            sql += "STOCKUP_TIME ";
            sql += ") ";
            sql += "SELECT ";
            sql += "KANBAN_GUID, ";
            sql += "SUPPLIER_CODE, ";
            sql += "SUPPLIER_PLANT, ";
            sql += "SHIPPING_DOCK, ";
            sql += "COMPANY_CODE, ";
            sql += "RCV_PLANT_CODE, ";
            sql += "DOCK_CODE, ";
            sql += "PART_NO, ";
            sql += "QTY_PER_CONTAINER, ";
            sql += "KNBN_NO, ";
            sql += "ORDER_KANBAN_NO, ";
            sql += "INVOICE_NO, ";
            sql += "ORDER_NO, ";
            sql += "PALLET_CODE, ";
            sql += "LIFE_CYCLE, ";
            sql += "SKID_NO AS OLD_SKID_NO, ";
            // The subquery does not refer to the outer row, so each SCAN_FLAG '0' row takes its
            // skid number from the earliest-scanned such row. That number is characters 2 to 9 of
            // random() as text, followed by that row's key fields. A NULL in any of those fields
            // makes SKID_NO NULL. All other rows get an empty string.
            sql += "CASE  ";
            sql += "WHEN AppStockUpResult.SCAN_FLAG = '0' THEN (  ";
            sql += "SELECT substr(random(),2,8)||COMPANY_CODE||RCV_PLANT_CODE||DOCK_CODE||INVOICE_NO||PART_NO||ORDER_KANBAN_NO  ";
            sql += "FROM AppStockUpResult  ";
            sql += "WHERE AppStockUpResult.SCAN_FLAG = '0'  ";
            sql += "ORDER BY SCAN_TIME ASC  ";
            sql += "LIMIT 1  ";
            sql += ")  ";
            sql += "WHEN AppStockUpResult.SCAN_FLAG = '1' THEN ''  ";
            sql += "ELSE ''  ";
            sql += "END  ";
            sql += "AS SKID_NO, ";
            sql += "MIXSKID_FLAG, ";
            // ERR_FLAG starts as '0' for every copied row, and STOCKUP_TIME is copied from
            // SCAN_TIME.
            sql += "'0', ";
            sql += "? AS STOCKUP_USER, ";
            sql += "SCAN_TIME ";
            sql += "FROM AppStockUpResult ";

            db.execSQL(sql, new Object[]{userName});


            // The staging rows are cleared only after the copy, inside the same transaction, so
            // both steps commit or roll back together.
            sql = "";
            sql += "DELETE FROM AppStockUpResult";
            db.execSQL(sql);


            // isExistMixSkid is never reassigned, so every successful run reports true.
            retJSONObj.putOpt("states", isExistMixSkid);


            returnString = JSUtil.wrapJsVar(retJSONObj);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            try {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", e.toString());
            } catch (JSONException e1) {
                // ignored: the object is returned as it is
            }
            returnString = JSUtil.wrapJsVar(retJSONObj);

        } finally {
            // This runs on every path. The transaction commits only if setTransactionSuccessful
            // was reached.
            db.endTransaction();
            dbHelper.close();
        }


        return returnString;
    }

}
