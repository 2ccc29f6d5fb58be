/*
 * Exposes two JavaScript-callable actions that read stock-up rows from the local SQLite database
 * "ext-logistics.db" and return them to the web view as one wrapped JSON object. Each action opens
 * the helper and database fields, gets a cursor from GetDataFromStockUpResult in "DESC" order, and
 * copies fifteen named columns per row into a "data" array. It then adds the row count and a
 * deputy supplier code and plant taken from GetDeputyKanban. GetStockUpDataFromSkid first loads
 * stock-up data from either a skid result or a kanban plan, depending on a table name it receives.
 * Every reply carries "states", and failures also carry "msg".
 */
package com.galletix.logistics;

import android.app.Activity;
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
	 * Both actions reassign this field, so it always holds the helper opened by the most recent
	 * call.
	 */
	DatabaseHelper dbHelper;
	SQLiteDatabase db;
	
	/**
	 * Argument element 0, if it is an array, must hold at least eight strings, which become the
	 * query parameters; otherwise the query gets null parameters. Any exception, including a
	 * JSONException from a shorter array, becomes states false with the exception text as msg.
	 */
	public String GetStockUpData(IWebview webview, JSONArray array) {
		Activity activity = (Activity) webview.getActivity();   
		dbHelper = new DatabaseHelper(activity, "ext-logistics.db", 1);
		db = dbHelper.getReadableDatabase();
		
		JSONObject retJSONObj = new JSONObject();
		JSONArray dataArray = new JSONArray();
		JSONObject dataObj = new JSONObject();
		Cursor mCursor;
		String[] paramStrs = null;
		try {
			JSONArray subArray = array.optJSONArray(0);
			if (subArray != null) {
				// The parameters follow subArray indices 0 to 7 in order. An entry that is missing
				// throws before any query runs.
				paramStrs = new String[]{subArray.getString(0),
						subArray.getString(1),
						subArray.getString(2),
						subArray.getString(3),
						subArray.getString(4),
						subArray.getString(5),
						subArray.getString(6),
						subArray.getString(7)
						};
	        }			
			mCursor = GetDataFromStockUpResult(paramStrs, "DESC");
			// A null cursor is reported as a failure, unlike an empty result, which counts as
			// success with count 0.
			if (mCursor == null) {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", "未取得备货一览信息。");
				return JSUtil.wrapJsVar(retJSONObj);
			}
			// An empty result returns blank deputy fields and no "data" key at all.
			if (mCursor.getCount() == 0) {
				retJSONObj.putOpt("states", true);
				retJSONObj.putOpt("count", 0);
				retJSONObj.putOpt("deputySupplierCode", "");
				retJSONObj.putOpt("deputySupplierPlant", "");
				return JSUtil.wrapJsVar(retJSONObj);
			}
			else {
				// The deputy kanban is looked up once, before the loop. Its entries 2 and 3 become
				// the deputy supplier code and plant.
				String[] deputyKanban = GetDeputyKanban();
				while(mCursor.moveToNext()) {
					// A fresh object is made for every row so that each element of dataArray is a
					// separate row.
					dataObj = new JSONObject();
					dataObj.put("KANBAN_GUID", mCursor.getString(mCursor.getColumnIndex("KANBAN_GUID")));
					dataObj.put("SUPPLIER_CODE", mCursor.getString(mCursor.getColumnIndex("SUPPLIER_CODE")));
					dataObj.put("SUPPLIER_PLANT", mCursor.getString(mCursor.getColumnIndex("SUPPLIER_PLANT")));
					dataObj.put("SHIPPING_DOCK", mCursor.getString(mCursor.getColumnIndex("SHIPPING_DOCK")));
					dataObj.put("DOCK_CODE", mCursor.getString(mCursor.getColumnIndex("DOCK_CODE")));
					dataObj.put("PART_NO", mCursor.getString(mCursor.getColumnIndex("PART_NO")));
					dataObj.put("KNBN_NO", mCursor.getString(mCursor.getColumnIndex("KNBN_NO")));
					dataObj.put("ORDER_KANBAN_NO", mCursor.getString(mCursor.getColumnIndex("ORDER_KANBAN_NO")));
					dataObj.put("INVOICE_NO", mCursor.getString(mCursor.getColumnIndex("INVOICE_NO")));
					dataObj.put("ORDER_NO", mCursor.getString(mCursor.getColumnIndex("ORDER_NO")));
					dataObj.put("PALLET_CODE", mCursor.getString(mCursor.getColumnIndex("PALLET_CODE")));
					dataObj.put("LIFE_CYCLE", mCursor.getString(mCursor.getColumnIndex("LIFE_CYCLE")));
					dataObj.put("SKID_NO", mCursor.getString(mCursor.getColumnIndex("SKID_NO")));
					dataObj.put("SCAN_FLAG", mCursor.getString(mCursor.getColumnIndex("SCAN_FLAG")));
					dataObj.put("MIXSKID_FLAG", mCursor.getString(mCursor.getColumnIndex("MIXSKID_FLAG")));
					dataArray.put(dataObj);
				}
				retJSONObj.putOpt("data", dataArray);
				// The loop visits every row, so this count equals the number of entries in "data".
				// For example, three rows give count 3 and three objects.
				retJSONObj.putOpt("count", mCursor.getCount());
				if (deputyKanban != null) {
					retJSONObj.putOpt("deputySupplierCode", deputyKanban[2]);
					retJSONObj.putOpt("deputySupplierPlant", deputyKanban[3]);
				}
				else {
					retJSONObj.putOpt("deputySupplierCode", "");
					retJSONObj.putOpt("deputySupplierPlant", "");
				}
				retJSONObj.putOpt("states", true);
			}
			mCursor.close();
			dbHelper.close();
		} catch (Exception ee) {
			// putOpt overwrites a "states" value that was set earlier, so a failure late in
			// building the reply still reports false. Any fields already added stay in the reply.
			try {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ee.toString());
			} catch (JSONException ex) {
			}
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}	
	
	/**
	 * Argument element 0 must be [tableName, skidNo, userName]. "SkidResult" loads rows for the
	 * skid, and "KanbanInfo" loads them from the kanban plan using userName. Any other name skips
	 * loading and only lists the rows already stored.
	 */
	public String GetStockUpDataFromSkid(IWebview webview, JSONArray array) {
		Activity activity = (Activity) webview.getActivity();   
		dbHelper = new DatabaseHelper(activity, "ext-logistics.db", 1);
		db = dbHelper.getReadableDatabase();
		
		JSONObject retJSONObj = new JSONObject();
		JSONArray dataArray = new JSONArray();
		JSONObject dataObj = new JSONObject();
		Cursor mCursor;
		String tableName = "";
		String skidNo = "";
		String userName = "";
		try {
			JSONArray subArray = array.optJSONArray(0);
			if (subArray != null) {
				tableName = subArray.getString(0);
				skidNo = subArray.getString(1);
				userName = subArray.getString(2);
	        }
			else {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", "未检测到参数信息");
				return JSUtil.wrapJsVar(retJSONObj);
			}
			// The match is exact and case-sensitive. For example, "skidresult" loads nothing and
			// falls through to the listing.
			if (tableName.equals("SkidResult")) {
				if (!InsertStockUpFromResultSkid(skidNo)) {
					retJSONObj.putOpt("states", false);
					retJSONObj.putOpt("msg", "读取备货数据失败。");
					return JSUtil.wrapJsVar(retJSONObj);
				}
			}
			else if (tableName.equals("KanbanInfo")) {
				if (!InsertStockUpFromKanbanSkid(skidNo, userName)) {
					retJSONObj.putOpt("states", false);
					retJSONObj.putOpt("msg", "读取看板计划失败。");
					return JSUtil.wrapJsVar(retJSONObj);
				}
			}
			
			// The query runs without filter parameters, so it returns every stock-up row and not
			// only the rows for skidNo.
			mCursor = GetDataFromStockUpResult(null, "DESC");
			// The count is read once before the loop advances the cursor, and it is reused for
			// both the empty check and the reply.
			int count = mCursor.getCount();
			
			if (mCursor == null) {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", "未取得备货一览信息。");
				return JSUtil.wrapJsVar(retJSONObj);
			}
			if (count == 0) {
				retJSONObj.putOpt("states", true);
				retJSONObj.putOpt("count", 0);
				retJSONObj.putOpt("deputySupplierCode", "");
				retJSONObj.putOpt("deputySupplierPlant", "");
				return JSUtil.wrapJsVar(retJSONObj);
			}
			else {
				String[] deputyKanban = GetDeputyKanban();
				while(mCursor.moveToNext()) {
					dataObj = new JSONObject();
					dataObj.put("KANBAN_GUID", mCursor.getString(mCursor.getColumnIndex("KANBAN_GUID")));
					dataObj.put("SUPPLIER_CODE", mCursor.getString(mCursor.getColumnIndex("SUPPLIER_CODE")));
					dataObj.put("SUPPLIER_PLANT", mCursor.getString(mCursor.getColumnIndex("SUPPLIER_PLANT")));
					dataObj.put("SHIPPING_DOCK", mCursor.getString(mCursor.getColumnIndex("SHIPPING_DOCK")));
					dataObj.put("DOCK_CODE", mCursor.getString(mCursor.getColumnIndex("DOCK_CODE")));
					dataObj.put("PART_NO", mCursor.getString(mCursor.getColumnIndex("PART_NO")));
					dataObj.put("KNBN_NO", mCursor.getString(mCursor.getColumnIndex("KNBN_NO")));
					dataObj.put("ORDER_KANBAN_NO", mCursor.getString(mCursor.getColumnIndex("ORDER_KANBAN_NO")));
					dataObj.put("INVOICE_NO", mCursor.getString(mCursor.getColumnIndex("INVOICE_NO")));
					dataObj.put("ORDER_NO", mCursor.getString(mCursor.getColumnIndex("ORDER_NO")));
					dataObj.put("PALLET_CODE", mCursor.getString(mCursor.getColumnIndex("PALLET_CODE")));
					dataObj.put("LIFE_CYCLE", mCursor.getString(mCursor.getColumnIndex("LIFE_CYCLE")));
					dataObj.put("SKID_NO", mCursor.getString(mCursor.getColumnIndex("SKID_NO")));
					dataObj.put("SCAN_FLAG", mCursor.getString(mCursor.getColumnIndex("SCAN_FLAG")));
					dataObj.put("MIXSKID_FLAG", mCursor.getString(mCursor.getColumnIndex("MIXSKID_FLAG")));
					dataArray.put(dataObj);
				}
				retJSONObj.putOpt("data", dataArray);
				retJSONObj.putOpt("count", count);
				if (deputyKanban != null) {
					retJSONObj.putOpt("deputySupplierCode", deputyKanban[2]);
					retJSONObj.putOpt("deputySupplierPlant", deputyKanban[3]);
				}
				else {
					retJSONObj.putOpt("deputySupplierCode", "");
					retJSONObj.putOpt("deputySupplierPlant", "");
				}
				retJSONObj.putOpt("states", true);
			}
			mCursor.close();
			
		} catch (Exception ee) {
			try {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ee.toString());
			} catch (JSONException ex) {
			}
		} finally {
			// The finally block closes the helper on every path, including the early returns for a
			// missing argument or a failed load.
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}
	
}
