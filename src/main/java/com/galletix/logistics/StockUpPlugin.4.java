/*
 * Native plugin code that manages the local stock-up result table AppStockUpResult in the SQLite
 * database ext-logistics.db. StockUpCancel opens the database into the shared dbHelper and db
 * fields. It applies a JSON list of cancellations inside one transaction, then reads the remaining
 * stock-up rows and returns them with deputy supplier fields as a wrapped JSON string, closing the
 * helper at the end. The two private methods rebuild AppStockUpResult from either AppSkidResult or
 * AppKanbanInfo for one skid number. They use the db field, so it must already be open, and each
 * runs its own transaction and reports failure as false instead of throwing.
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

    // SQLite 数据库帮助器
    DatabaseHelper dbHelper;
    /**
     * Both fields are shared by every method; StockUpCancel replaces them on each call and closes
     * the helper before it returns, so db is only usable between those points.
     */
    SQLiteDatabase db;

	// 备货一览：把SkidResult表中指定SKID的数据移到备货结果表。
	private Boolean InsertStockUpFromResultSkid(String pSkidNo) {

		// 执行结果
		Boolean exeResult = false;
		// All three statements share one transaction: if any fails, the catch swallows the error,
		// endTransaction rolls everything back and false is returned. A skid number with no rows
		// still clears AppStockUpResult and returns true.
		try {

			// 开启事务
			db.beginTransaction();

			// 删除备货结果数据
			String deleteStockUpResultSQL = "DELETE FROM AppStockUpResult";
			// Clears every row, not just rows of this skid, so afterwards the table holds at most
			// one skid's data.
			db.execSQL(deleteStockUpResultSQL);

			// 参数
			String sqlSelectionArgs[] = {pSkidNo};

			// 把SkidResult表对应SKID的数据插入到 StockUpResult 表。
			String sqlSelectAll = "";
			// The same one-element argument array feeds both the insert and the later delete, so
			// they select exactly the same AppSkidResult rows and the rows are moved rather than
			// copied.
			sqlSelectAll = sqlSelectAll + "INSERT INTO AppStockUpResult( ";
			sqlSelectAll = sqlSelectAll + "KANBAN_GUID, ";
			sqlSelectAll = sqlSelectAll + "SUPPLIER_CODE, ";
			sqlSelectAll = sqlSelectAll + "SUPPLIER_PLANT, ";
			sqlSelectAll = sqlSelectAll + "SHIPPING_DOCK, ";
			sqlSelectAll = sqlSelectAll + "COMPANY_CODE, ";
			sqlSelectAll = sqlSelectAll + "RCV_PLANT_CODE, ";
			sqlSelectAll = sqlSelectAll + "DOCK_CODE, ";
			sqlSelectAll = sqlSelectAll + "PART_NO, ";
			sqlSelectAll = sqlSelectAll + "QTY_PER_CONTAINER, ";
			sqlSelectAll = sqlSelectAll + "KNBN_NO, ";
			sqlSelectAll = sqlSelectAll + "ORDER_KANBAN_NO, ";
			sqlSelectAll = sqlSelectAll + "INVOICE_NO, ";
			sqlSelectAll = sqlSelectAll + "ORDER_NO, ";
			sqlSelectAll = sqlSelectAll + "PALLET_CODE, ";
			sqlSelectAll = sqlSelectAll + "LIFE_CYCLE, ";
			sqlSelectAll = sqlSelectAll + "SKID_NO, ";
			sqlSelectAll = sqlSelectAll + "SCAN_FLAG, ";
			sqlSelectAll = sqlSelectAll + "MIXSKID_FLAG, ";
			sqlSelectAll = sqlSelectAll + "STOCKUP_USER, ";
			sqlSelectAll = sqlSelectAll + "SCAN_TIME ";
			sqlSelectAll = sqlSelectAll + ") ";
			sqlSelectAll = sqlSelectAll + "SELECT ";
			sqlSelectAll = sqlSelectAll + "KANBAN_GUID, ";
			sqlSelectAll = sqlSelectAll + "SUPPLIER_CODE, ";
			sqlSelectAll = sqlSelectAll + "SUPPLIER_PLANT, ";
			sqlSelectAll = sqlSelectAll + "SHIPPING_DOCK, ";
			sqlSelectAll = sqlSelectAll + "COMPANY_CODE, ";
			sqlSelectAll = sqlSelectAll + "RCV_PLANT_CODE, ";
			sqlSelectAll = sqlSelectAll + "DOCK_CODE, ";
			sqlSelectAll = sqlSelectAll + "PART_NO, ";
			sqlSelectAll = sqlSelectAll + "QTY_PER_CONTAINER, ";
			sqlSelectAll = sqlSelectAll + "KNBN_NO, ";
			sqlSelectAll = sqlSelectAll + "ORDER_KANBAN_NO, ";
			sqlSelectAll = sqlSelectAll + "INVOICE_NO, ";
			sqlSelectAll = sqlSelectAll + "ORDER_NO, ";
			sqlSelectAll = sqlSelectAll + "PALLET_CODE, ";
			sqlSelectAll = sqlSelectAll + "LIFE_CYCLE, ";
			// SKID_NO of the new row comes from OLD_SKID_NO, not from the source SKID_NO: an
			// OLD_SKID_NO of 'S01' gives 'S01', while an empty or NULL one gives '' because LENGTH
			// of NULL is NULL and the WHEN fails.
			sqlSelectAll = sqlSelectAll + "CASE  ";
			sqlSelectAll = sqlSelectAll + "WHEN LENGTH(OLD_SKID_NO)>0 ";
			sqlSelectAll = sqlSelectAll + "THEN OLD_SKID_NO ";
			sqlSelectAll = sqlSelectAll + "ELSE ''  ";
			sqlSelectAll = sqlSelectAll + "END  ";
			sqlSelectAll = sqlSelectAll + "AS SKID_NO, ";
			// Every inserted row starts with SCAN_FLAG '0' and a SCAN_TIME of the device's local
			// time at insert, in SQLite's 'YYYY-MM-DD HH:MM:SS' text form.
			sqlSelectAll = sqlSelectAll + "'0' AS SCAN_FLAG, ";
			sqlSelectAll = sqlSelectAll + "MIXSKID_FLAG, ";
			sqlSelectAll = sqlSelectAll + "STOCKUP_USER, ";
			sqlSelectAll = sqlSelectAll + "datetime('now', 'localtime') AS SCAN_TIME ";
			sqlSelectAll = sqlSelectAll + "FROM AppSkidResult ";
			sqlSelectAll = sqlSelectAll + "WHERE ";
			sqlSelectAll = sqlSelectAll + "AppSkidResult.SKID_NO =? ";
			// Inserts one row per matching AppSkidResult row; if none match, AppStockUpResult
			// simply stays empty.
			db.execSQL(sqlSelectAll, sqlSelectionArgs);

			// 删除SkidResult表的当前SKID的数据
			String sqlDeleteByCond = "";
			sqlDeleteByCond = sqlDeleteByCond + "DELETE FROM AppSkidResult ";
			sqlDeleteByCond = sqlDeleteByCond + "WHERE ";
			sqlDeleteByCond = sqlDeleteByCond + "AppSkidResult.SKID_NO =? ";
			// Runs after the insert so the rows are copied before they are removed; swapping the
			// order would leave nothing to insert.
			db.execSQL(sqlDeleteByCond, sqlSelectionArgs);

			// 事务执行成功
			db.setTransactionSuccessful();

			exeResult = true;
		} catch (Throwable e) {
			// 出错时不抛出异常，返回 false
		} finally {
			// Commits if setTransactionSuccessful was reached, otherwise rolls back; it runs on
			// both the success and the error path.
			db.endTransaction();
		}

		return exeResult;
	}

	// 备货一览：把KanbanInfo表中指定SKID的看板信息保存到备货结果表。
	private Boolean InsertStockUpFromKanbanSkid(String pKanbanSkid, String pStockUpUser) {

		// 执行结果
		Boolean exeResult = false;
		// Like the skid-result variant, this clears AppStockUpResult and copies the AppKanbanInfo
		// rows whose SKID_NO equals pKanbanSkid. Unlike it, it keeps the source SKID_NO, stamps
		// STOCKUP_USER with pStockUpUser and leaves AppKanbanInfo untouched; errors are swallowed,
		// the transaction rolls back and false is returned.
		try {

			// 开启事务
			db.beginTransaction();

			// 删除备货结果数据
			String deleteStockUpResultSQL = "DELETE FROM AppStockUpResult";
			db.execSQL(deleteStockUpResultSQL);

			// 参数（备货用户、SKID）
			String sqlSelectionArgs[] = {pStockUpUser, pKanbanSkid};

			// 把KanbanInfo表对应SKID的数据插入到 StockUpResult 表。
			String sqlSelectAll = "";
			// Order of the arguments matters: the first ? sits in the SELECT list as STOCKUP_USER
			// and the second in the WHERE clause, so swapping them would store the skid number as
			// the user and filter by the user name.
			sqlSelectAll = sqlSelectAll + "INSERT INTO AppStockUpResult( ";
			sqlSelectAll = sqlSelectAll + "KANBAN_GUID, ";
			sqlSelectAll = sqlSelectAll + "SUPPLIER_CODE, ";
			sqlSelectAll = sqlSelectAll + "SUPPLIER_PLANT, ";
			sqlSelectAll = sqlSelectAll + "SHIPPING_DOCK, ";
			sqlSelectAll = sqlSelectAll + "COMPANY_CODE, ";
			sqlSelectAll = sqlSelectAll + "RCV_PLANT_CODE, ";
			sqlSelectAll = sqlSelectAll + "DOCK_CODE, ";
			sqlSelectAll = sqlSelectAll + "PART_NO, ";
			sqlSelectAll = sqlSelectAll + "QTY_PER_CONTAINER, ";
			sqlSelectAll = sqlSelectAll + "KNBN_NO, ";
			sqlSelectAll = sqlSelectAll + "ORDER_KANBAN_NO, ";
			sqlSelectAll = sqlSelectAll + "INVOICE_NO, ";
			sqlSelectAll = sqlSelectAll + "ORDER_NO, ";
			sqlSelectAll = sqlSelectAll + "PALLET_CODE, ";
			sqlSelectAll = sqlSelectAll + "LIFE_CYCLE, ";
			sqlSelectAll = sqlSelectAll + "SKID_NO, ";
			sqlSelectAll = sqlSelectAll + "SCAN_FLAG, ";
			sqlSelectAll = sqlSelectAll + "MIXSKID_FLAG, ";
			sqlSelectAll = sqlSelectAll + "STOCKUP_USER, ";
			sqlSelectAll = sqlSelectAll + "SCAN_TIME ";
			sqlSelectAll = sqlSelectAll + ") ";
			sqlSelectAll = sqlSelectAll + "SELECT ";
			sqlSelectAll = sqlSelectAll + "KANBAN_GUID, ";
			sqlSelectAll = sqlSelectAll + "SUPPLIER_CODE, ";
			sqlSelectAll = sqlSelectAll + "SUPPLIER_PLANT, ";
			sqlSelectAll = sqlSelectAll + "SHIPPING_DOCK, ";
			sqlSelectAll = sqlSelectAll + "COMPANY_CODE, ";
			sqlSelectAll = sqlSelectAll + "RCV_PLANT_CODE, ";
			sqlSelectAll = sqlSelectAll + "DOCK_CODE, ";
			sqlSelectAll = sqlSelectAll + "PART_NO, ";
			sqlSelectAll = sqlSelectAll + "QTY_PER_CONTAINER, ";
			sqlSelectAll = sqlSelectAll + "KNBN_NO, ";
			sqlSelectAll = sqlSelectAll + "ORDER_KANBAN_NO, ";
			sqlSelectAll = sqlSelectAll + "INVOICE_NO, ";
			sqlSelectAll = sqlSelectAll + "ORDER_NO, ";
			sqlSelectAll = sqlSelectAll + "PALLET_CODE, ";
			sqlSelectAll = sqlSelectAll + "LIFE_CYCLE, ";
			sqlSelectAll = sqlSelectAll + "SKID_NO, ";
			sqlSelectAll = sqlSelectAll + "'0' AS SCAN_FLAG, ";
			sqlSelectAll = sqlSelectAll + "MIXSKID_FLAG, ";
			sqlSelectAll = sqlSelectAll + "? AS STOCKUP_USER, ";
			sqlSelectAll = sqlSelectAll + "datetime('now', 'localtime') AS SCAN_TIME ";
			sqlSelectAll = sqlSelectAll + "FROM AppKanbanInfo ";
			sqlSelectAll = sqlSelectAll + "WHERE ";
			sqlSelectAll = sqlSelectAll + "AppKanbanInfo.SKID_NO =? ";
			db.execSQL(sqlSelectAll, sqlSelectionArgs);

			// 事务执行成功
			db.setTransactionSuccessful();

			exeResult = true;
		} catch (Throwable e) {
			// 出错时不抛出异常，返回 false
		} finally {
			db.endTransaction();
		}

		return exeResult;
	}

    // 备货一览：取消备货（更新扫描标识或删除备货结果），并返回备货一览信息
    public String StockUpCancel(IWebview pWebview, JSONArray pArray) {

        // 返回参数
        String result = "";
        JSONObject retJSONObj = new JSONObject();

        // A fresh helper is opened on every call into the shared fields; the finally block closes
        // it.
        dbHelper = new DatabaseHelper(pWebview.getActivity(), "ext-logistics.db", 1);
        db = dbHelper.getReadableDatabase();

        // Expects element 0 of pArray to be a JSON array string of objects with SupplierCode,
        // SupplierPlant, ShippingDock, DockCode, PartNo, OrderKanbanNo, InvoiceNo, OrderNo and
        // SkidCancel. A missing key or malformed text throws JSONException, the catch replies with
        // states false and the message, and nothing is committed.
        try {

            // 开启事务
            db.beginTransaction();

            String param = pArray.getString(0);

            // 需要取消的数组
            JSONArray deleteArrayRet;

            deleteArrayRet = new JSONArray(param);

            // An empty array skips the loop, changes nothing and still returns the current list.
            if (deleteArrayRet.length() > 0) {
                for (int i = 0; i < deleteArrayRet.length(); i++) {
                    JSONObject deleteObj = deleteArrayRet.getJSONObject(i);

                    // Eight key values in the same order as the placeholders of both the update
                    // and the delete, so either branch matches the same rows; every matching row
                    // is affected, not just one.
                    String sqlSelectionArgs[] = {
                            deleteObj.getString("SupplierCode"),
                            deleteObj.getString("SupplierPlant"),
                            deleteObj.getString("ShippingDock"),
                            deleteObj.getString("DockCode"),
                            deleteObj.getString("PartNo"),
                            deleteObj.getString("OrderKanbanNo"),
                            deleteObj.getString("InvoiceNo"),
                            deleteObj.getString("OrderNo"),
                    };
                    // Only the exact, case-sensitive value "Update" keeps the rows and sets
                    // SCAN_FLAG to '1'; any other value, e.g. "update" or "Delete", deletes the
                    // matching rows.
                    if (deleteObj.getString("SkidCancel").equals("Update")) {
                        ContentValues cv = new ContentValues();
                        cv.put("SCAN_FLAG", "1");
                        String where = "SUPPLIER_CODE =? AND SUPPLIER_PLANT =? AND SHIPPING_DOCK =? AND DOCK_CODE =? AND PART_NO =? " +
                                "AND ORDER_KANBAN_NO =? AND INVOICE_NO =? AND ORDER_NO =? ";
                        // Zero matching rows is not an error; the loop just moves on to the next
                        // object.
                        db.update("AppStockUpResult", cv, where, sqlSelectionArgs);

                    } else {
                        String sqlDeleteByCond = "";
                        sqlDeleteByCond = sqlDeleteByCond + "DELETE FROM AppStockUpResult ";
                        sqlDeleteByCond = sqlDeleteByCond + "WHERE ";
                        sqlDeleteByCond = sqlDeleteByCond + "AppStockUpResult.SUPPLIER_CODE =? ";
                        sqlDeleteByCond = sqlDeleteByCond + "AND AppStockUpResult.SUPPLIER_PLANT =? ";
                        sqlDeleteByCond = sqlDeleteByCond + "AND AppStockUpResult.SHIPPING_DOCK =? ";
                        sqlDeleteByCond = sqlDeleteByCond + "AND AppStockUpResult.DOCK_CODE =? ";
                        sqlDeleteByCond = sqlDeleteByCond + "AND AppStockUpResult.PART_NO =? ";
                        sqlDeleteByCond = sqlDeleteByCond + "AND AppStockUpResult.ORDER_KANBAN_NO =? ";
                        sqlDeleteByCond = sqlDeleteByCond + "AND AppStockUpResult.INVOICE_NO =? ";
                        sqlDeleteByCond = sqlDeleteByCond + "AND AppStockUpResult.ORDER_NO =? ";
                        db.execSQL(sqlDeleteByCond, sqlSelectionArgs);
                    }
                }

            }

            // 事务执行成功
            db.setTransactionSuccessful();

            // The changes are only committed when the finally block ends the transaction, but the
            // read below runs inside it and therefore already sees the updated and deleted rows.
            String sortCond = "DESC";

            // 取得备货信息
            Cursor cursorResult = GetDataFromStockUpResult(null, sortCond);
            // This row count after the cancellations becomes the reply's count.
            int scanCount = cursorResult.getCount();

            //SQL执行不成功
            if (cursorResult == null) {

                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", "未取得备货一览信息。");

                result = JSUtil.wrapJsVar(retJSONObj);

                return result;
            } else {
                // 数据为0 条
                if (scanCount == 0) {

                    // An empty result still returns states true with count 0 and empty deputy
                    // fields, but no data key, so the page must treat a missing data array as
                    // empty.
                    retJSONObj.putOpt("states", true);
                    retJSONObj.putOpt("count", 0);
                    retJSONObj.putOpt("deputySupplierCode", "");
                    retJSONObj.putOpt("deputySupplierPlant", "");

                    result = JSUtil.wrapJsVar(retJSONObj);

                    return result;

                } else {

                    JSONObject retSubJSONObj = new JSONObject();
                    JSONArray retSubJSONArray = new JSONArray();

                    // 副看板信息。
                    String[] depriveKanbanArry = GetDeputyKanban();

                    while (cursorResult.moveToNext()) {

                        // A new object is needed per row because JSONArray.put stores the
                        // reference; reusing one object would make every entry show the last row.
                        retSubJSONObj = new JSONObject();
                        // Only these fifteen columns are sent; COMPANY_CODE, RCV_PLANT_CODE,
                        // QTY_PER_CONTAINER, STOCKUP_USER and SCAN_TIME are not included in the
                        // reply.
                        retSubJSONObj.put("KANBAN_GUID", cursorResult.getString(cursorResult.getColumnIndex("KANBAN_GUID")));
                        retSubJSONObj.put("SUPPLIER_CODE", cursorResult.getString(cursorResult.getColumnIndex("SUPPLIER_CODE")));
                        retSubJSONObj.put("SUPPLIER_PLANT", cursorResult.getString(cursorResult.getColumnIndex("SUPPLIER_PLANT")));
                        retSubJSONObj.put("SHIPPING_DOCK", cursorResult.getString(cursorResult.getColumnIndex("SHIPPING_DOCK")));
                        retSubJSONObj.put("DOCK_CODE", cursorResult.getString(cursorResult.getColumnIndex("DOCK_CODE")));
                        retSubJSONObj.put("PART_NO", cursorResult.getString(cursorResult.getColumnIndex("PART_NO")));
                        retSubJSONObj.put("KNBN_NO", cursorResult.getString(cursorResult.getColumnIndex("KNBN_NO")));
                        retSubJSONObj.put("ORDER_KANBAN_NO", cursorResult.getString(cursorResult.getColumnIndex("ORDER_KANBAN_NO")));
                        retSubJSONObj.put("INVOICE_NO", cursorResult.getString(cursorResult.getColumnIndex("INVOICE_NO")));
                        retSubJSONObj.put("ORDER_NO", cursorResult.getString(cursorResult.getColumnIndex("ORDER_NO")));
                        retSubJSONObj.put("PALLET_CODE", cursorResult.getString(cursorResult.getColumnIndex("PALLET_CODE")));
                        retSubJSONObj.put("LIFE_CYCLE", cursorResult.getString(cursorResult.getColumnIndex("LIFE_CYCLE")));
                        retSubJSONObj.put("SKID_NO", cursorResult.getString(cursorResult.getColumnIndex("SKID_NO")));
                        retSubJSONObj.put("SCAN_FLAG", cursorResult.getString(cursorResult.getColumnIndex("SCAN_FLAG")));
                        retSubJSONObj.put("MIXSKID_FLAG", cursorResult.getString(cursorResult.getColumnIndex("MIXSKID_FLAG")));

                        retSubJSONArray.put(retSubJSONObj);
                    }
                    retJSONObj.putOpt("data", retSubJSONArray);
                    retJSONObj.putOpt("count", scanCount);

                    // Elements 2 and 3 of the deputy kanban array fill the deputy supplier fields;
                    // a null array falls back to empty strings, matching the zero-row reply so
                    // these keys are always present.
                    if (depriveKanbanArry != null) {
                        retJSONObj.putOpt("deputySupplierCode", depriveKanbanArry[2]);
                        retJSONObj.putOpt("deputySupplierPlant", depriveKanbanArry[3]);
                    } else {
                        retJSONObj.putOpt("deputySupplierCode", "");
                        retJSONObj.putOpt("deputySupplierPlant", "");
                    }

                    retJSONObj.putOpt("states", true);

                    cursorResult.close();

                    result = JSUtil.wrapJsVar(retJSONObj);

                    return result;
                }
            }

        } catch (Exception ex) {

            // Builds the error reply; if putting the message fails, it retries with that
            // JSONException's text, and the object is wrapped either way so the page still gets a
            // string.
            try {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", ex.toString());
                result = JSUtil.wrapJsVar(retJSONObj);
            } catch (JSONException e) {
                try {
                    retJSONObj.putOpt("states", false);
                    retJSONObj.putOpt("msg", e.toString());
                } catch (JSONException e1) {
                }
                result = JSUtil.wrapJsVar(retJSONObj);
            }
        } finally {
            // Runs after any return above: when setTransactionSuccessful was not reached, as on a
            // parse error, endTransaction rolls back every update and delete of this call, and
            // then the helper is closed.
            db.endTransaction();
            dbHelper.close();
        }

        // Reached only from the catch path, since every branch of the try returns its own result.
        return result;

    }

}
