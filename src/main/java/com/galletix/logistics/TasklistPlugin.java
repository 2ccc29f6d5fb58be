/*
 * A DCloud webview plugin backed by a local SQLite database. InsertData replaces every kanban row
 * with a gzip-compressed JSON payload and rebuilds the AppTaskList summary from it. SearchData
 * reads per-group totals back from that summary, and SearchWorkData reports which result tables
 * hold any rows. Each public method opens a new DatabaseHelper into the shared fields dbHelper and
 * db, and the private Get*Data helpers read db, so they work only after a public method has opened
 * it. Replies are JSON objects wrapped by JSUtil.wrapJsVar, where "states" is the success flag and
 * "msg" holds the exception text on failure.
 */
package com.galletix.logistics;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TasklistPlugin extends StandardFeature {

	/**
	 * Reassigned at the start of each public method; the private query helpers below read db, not
	 * a parameter.
	 */
	DatabaseHelper dbHelper;
	SQLiteDatabase db;

	//本地工作任务写入
	public String InsertData(IWebview pWebview, JSONArray array) {
		dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();
		JSONObject retJSONObj = new JSONObject();
		Boolean result=false;
		
		// The deletes, the kanban inserts and the summary rebuild share one transaction. If any
		// step throws, setTransactionSuccessful is skipped and endTransaction rolls everything
		// back, so the previous kanban and task rows survive a bad payload.
		db.beginTransaction();  //开始事务
		try {
			// Only element 0 of the argument array is read; it must decompress to a JSON array of
			// kanban objects.
			String kanbanList = array.getString(0);
			//解压缩
			kanbanList=GZIP.unCompress(kanbanList);
			JSONArray kanbanArray = new JSONArray(kanbanList);
			//删除本地所有看板及任务数据
			db.execSQL("DELETE FROM AppKanbanInfo");
			db.execSQL("DELETE FROM AppTaskList");
			
			for(int i = 0; i < kanbanArray.length(); i++){
				// Each object must carry string keys A to Z, one per placeholder, in
				// AppKanbanInfo's column order. A missing key makes getString throw, which rolls
				// back the whole load.
				JSONObject jsonObj = kanbanArray.getJSONObject(i);
				//写入新看板单列表
				db.execSQL("INSERT INTO AppKanbanInfo  values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
					new String[]{jsonObj.getString("A"),jsonObj.getString("B"),jsonObj.getString("C"),jsonObj.getString("D"),jsonObj.getString("E"),
					jsonObj.getString("F"),jsonObj.getString("G"),jsonObj.getString("H"),jsonObj.getString("I"),jsonObj.getString("J"),
					jsonObj.getString("K"),jsonObj.getString("L"),jsonObj.getString("M"),jsonObj.getString("N"),jsonObj.getString("O"),
					jsonObj.getString("P"),jsonObj.getString("Q"),jsonObj.getString("R"),jsonObj.getString("S"),jsonObj.getString("T"),
					jsonObj.getString("U"),jsonObj.getString("V"),jsonObj.getString("W"),jsonObj.getString("X"),jsonObj.getString("Y"),
					jsonObj.getString("Z")});
			}				
			
			// Four SELECTs, each grouped by the same nine keys, are joined by UNION, and each
			// fills one count column with zeros in the others. SearchData later sums the rows per
			// group. UNION removes duplicate rows, which can only merge rows whose counts are all
			// zero, so the totals are unchanged.
			String insertSQL = "";
			insertSQL+="INSERT INTO AppTaskList ";
			insertSQL+="SELECT AppKanbanInfo.NEW_SHIP_PLAN_DATE";
			insertSQL+="      ,AppKanbanInfo.NEW_SHIP_ROUTE";
			insertSQL+="      ,AppKanbanInfo.NEW_SHIP_SEQ";
			insertSQL+="      ,AppKanbanInfo.SUPPLIER_CODE";
			insertSQL+="      ,AppKanbanInfo.SUPPLIER_PLANT";
			insertSQL+="      ,AppKanbanInfo.DOCK_CODE";
			insertSQL+="      ,AppKanbanInfo.SHIPPING_DOCK";
			insertSQL+="      ,AppKanbanInfo.ORDER_NO ";
			insertSQL+="      ,COUNT(*) AS PLAN_SUM";
			insertSQL+="      ,0 AS COLLATE_SUM";
			insertSQL+="      ,0 AS STOCKUP_SUM";
			insertSQL+="      ,0 AS SHIPPING_SUM";
			insertSQL+="      ,AppKanbanInfo.ORDER_TYPE";
			insertSQL+="  FROM AppKanbanInfo";
			insertSQL+=" GROUP BY AppKanbanInfo.NEW_SHIP_PLAN_DATE";
			insertSQL+="         ,AppKanbanInfo.NEW_SHIP_ROUTE";
			insertSQL+="         ,AppKanbanInfo.NEW_SHIP_SEQ";
			insertSQL+="         ,AppKanbanInfo.SUPPLIER_CODE";
			insertSQL+="         ,AppKanbanInfo.SUPPLIER_PLANT";
			insertSQL+="         ,AppKanbanInfo.DOCK_CODE";
			insertSQL+="         ,AppKanbanInfo.SHIPPING_DOCK";
			insertSQL+="         ,AppKanbanInfo.ORDER_NO ";
			insertSQL+="         ,AppKanbanInfo.ORDER_TYPE";
			insertSQL+=" UNION ";
			insertSQL+="SELECT AppKanbanInfo.NEW_SHIP_PLAN_DATE";
			insertSQL+="      ,AppKanbanInfo.NEW_SHIP_ROUTE";
			insertSQL+="      ,AppKanbanInfo.NEW_SHIP_SEQ";
			insertSQL+="      ,AppKanbanInfo.SUPPLIER_CODE";
			insertSQL+="      ,AppKanbanInfo.SUPPLIER_PLANT";
			insertSQL+="      ,AppKanbanInfo.DOCK_CODE";
			insertSQL+="      ,AppKanbanInfo.SHIPPING_DOCK";
			insertSQL+="      ,AppKanbanInfo.ORDER_NO ";
			insertSQL+="      ,0 AS PLAN_SUM";
			// A kanban counts as collated when its joined AppCollateResult row has a COLLATE_TIME
			// or its own COLLATE_FLAG is '1'. The LEFT JOIN keeps kanbans without results (they
			// add '0'), and a kanban with several result rows adds once per joined row. SUM
			// converts the '1'/'0' text to numbers.
			insertSQL+="      ,SUM(CASE WHEN AppCollateResult.COLLATE_TIME IS NOT NULL THEN '1'";
			insertSQL+="                WHEN AppKanbanInfo.COLLATE_FLAG = '1' THEN '1' ELSE '0' END ) AS COLLATE_SUM";
			insertSQL+="      ,0 AS STOCKUP_SUM";
			insertSQL+="      ,0 AS SHIPPING_SUM";
			insertSQL+="      ,AppKanbanInfo.ORDER_TYPE";
			insertSQL+="  FROM AppKanbanInfo LEFT JOIN AppCollateResult ON AppKanbanInfo.KANBAN_GUID=AppCollateResult.KANBAN_GUID";
			insertSQL+=" GROUP BY AppKanbanInfo.NEW_SHIP_PLAN_DATE";
			insertSQL+="         ,AppKanbanInfo.NEW_SHIP_ROUTE";
			insertSQL+="         ,AppKanbanInfo.NEW_SHIP_SEQ";
			insertSQL+="         ,AppKanbanInfo.SUPPLIER_CODE";
			insertSQL+="         ,AppKanbanInfo.SUPPLIER_PLANT";
			insertSQL+="         ,AppKanbanInfo.DOCK_CODE";
			insertSQL+="         ,AppKanbanInfo.SHIPPING_DOCK";
			insertSQL+="         ,AppKanbanInfo.ORDER_NO ";
			insertSQL+="         ,AppKanbanInfo.ORDER_TYPE";
			insertSQL+=" UNION ";
			insertSQL+="SELECT AppKanbanInfo.NEW_SHIP_PLAN_DATE";
			insertSQL+="      ,AppKanbanInfo.NEW_SHIP_ROUTE";
			insertSQL+="      ,AppKanbanInfo.NEW_SHIP_SEQ";
			insertSQL+="      ,AppKanbanInfo.SUPPLIER_CODE";
			insertSQL+="      ,AppKanbanInfo.SUPPLIER_PLANT";
			insertSQL+="      ,AppKanbanInfo.DOCK_CODE";
			insertSQL+="      ,AppKanbanInfo.SHIPPING_DOCK";
			insertSQL+="      ,AppKanbanInfo.ORDER_NO ";
			insertSQL+="      ,0 AS PLAN_SUM";
			insertSQL+="      ,0 AS COLLATE_SUM";
			// Stock-up is counted from AppSkidResult: a SKID_NO that is non-blank after trimming,
			// or STOCKUP_FLAG '1'. AppStockUpResult is not used here.
			insertSQL+="      ,SUM(CASE WHEN LENGTH(RTRIM(LTRIM(AppSkidResult.SKID_NO))) > 0 THEN '1'";
			insertSQL+="                WHEN AppKanbanInfo.STOCKUP_FLAG = '1' THEN '1' ELSE '0' END) AS STOCKUP_SUM";
			insertSQL+="      ,0 AS SHIPPING_SUM";
			insertSQL+="      ,AppKanbanInfo.ORDER_TYPE";
			insertSQL+="  FROM AppKanbanInfo LEFT JOIN AppSkidResult ON AppKanbanInfo.KANBAN_GUID=AppSkidResult.KANBAN_GUID";
			insertSQL+=" GROUP BY AppKanbanInfo.NEW_SHIP_PLAN_DATE";
			insertSQL+="         ,AppKanbanInfo.NEW_SHIP_ROUTE";
			insertSQL+="         ,AppKanbanInfo.NEW_SHIP_SEQ";
			insertSQL+="         ,AppKanbanInfo.SUPPLIER_CODE";
			insertSQL+="         ,AppKanbanInfo.SUPPLIER_PLANT";
			insertSQL+="         ,AppKanbanInfo.DOCK_CODE";
			insertSQL+="         ,AppKanbanInfo.SHIPPING_DOCK";
			insertSQL+="         ,AppKanbanInfo.ORDER_NO ";
			insertSQL+="         ,AppKanbanInfo.ORDER_TYPE";
			insertSQL+=" UNION ";
			insertSQL+="SELECT AppKanbanInfo.NEW_SHIP_PLAN_DATE";
			insertSQL+="      ,AppKanbanInfo.NEW_SHIP_ROUTE";
			insertSQL+="      ,AppKanbanInfo.NEW_SHIP_SEQ";
			insertSQL+="      ,AppKanbanInfo.SUPPLIER_CODE";
			insertSQL+="      ,AppKanbanInfo.SUPPLIER_PLANT";
			insertSQL+="      ,AppKanbanInfo.DOCK_CODE";
			insertSQL+="      ,AppKanbanInfo.SHIPPING_DOCK";
			insertSQL+="      ,AppKanbanInfo.ORDER_NO ";
			insertSQL+="      ,0 AS PLAN_SUM";
			insertSQL+="      ,0 AS COLLATE_SUM";
			insertSQL+="      ,0 AS STOCKUP_SUM";
			// Shipping counts result rows with SCAN_FLAG '1' or '3', or kanbans whose SHIP_FLAG is
			// '1'.
			insertSQL+="      ,SUM(CASE WHEN (AppShipResult.SCAN_FLAG = '1' OR AppShipResult.SCAN_FLAG = '3') THEN '1'";
			insertSQL+="                WHEN AppKanbanInfo.SHIP_FLAG = '1' THEN '1' ELSE '0' END) AS SHIPPING_SUM";
			insertSQL+="      ,AppKanbanInfo.ORDER_TYPE";
			insertSQL+="  FROM AppKanbanInfo LEFT JOIN AppShipResult ON AppKanbanInfo.KANBAN_GUID=AppShipResult.KANBAN_GUID";
			insertSQL+=" GROUP BY AppKanbanInfo.NEW_SHIP_PLAN_DATE";
			insertSQL+="         ,AppKanbanInfo.NEW_SHIP_ROUTE";
			insertSQL+="         ,AppKanbanInfo.NEW_SHIP_SEQ";
			insertSQL+="         ,AppKanbanInfo.SUPPLIER_CODE";
			insertSQL+="         ,AppKanbanInfo.SUPPLIER_PLANT";
			insertSQL+="         ,AppKanbanInfo.DOCK_CODE";
			insertSQL+="         ,AppKanbanInfo.SHIPPING_DOCK";
			insertSQL+="         ,AppKanbanInfo.ORDER_NO ";
			insertSQL+="         ,AppKanbanInfo.ORDER_TYPE";

			// INSERT without a column list, so AppTaskList's columns must follow this select
			// order, ending with ORDER_TYPE.
			db.execSQL(insertSQL); 
			result=true;
			retJSONObj.putOpt("states", result);  //更新结果
			db.setTransactionSuccessful();  //设置事务处理成功，不设置会自动回滚不提交
		} catch (Exception ex) {
			// Any failure, including JSON key or decompression errors, is reported as states false
			// with the exception text; a failure to write that reply is ignored.
			try {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
			} catch (JSONException e) {
			}
		} finally {
			// Runs on both paths: it commits only if the transaction was marked successful, then
			// closes the helper.
			db.endTransaction();  //处理完成后执行此方法，此方法会判断是否回滚事务
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}

	//获取工作计划统计列表
	public String SearchData(IWebview pWebview, JSONArray array) {
		dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();
		JSONObject retJSONObj = new JSONObject();
		JSONArray dataArray = new JSONArray();
		JSONObject dataObj = new JSONObject();
		int count=0;
		try {
			try {
				String[] columnTmp = { "ORDER_TYPE", "NEW_SHIP_PLAN_DATE", "NEW_SHIP_ROUTE", "NEW_SHIP_SEQ", "SUPPLIER_CODE", "SUPPLIER_PLANT", "DOCK_CODE", "SHIPPING_DOCK","ORDER_NO", "SUM(PLAN_SUM) AS PLAN_SUM", "SUM(COLLATE_SUM) AS COLLATE_SUM", "SUM(STOCKUP_SUM) AS STOCKUP_SUM", "SUM(SHIPPING_SUM) AS SHIPPING_SUM" };
				// Grouping leaves ORDER_TYPE out, so the four union rows of a group add up.
				// Example: rows (3,0,0,0), (0,2,0,0) and (0,0,1,0) give PLAN_SUM 3, COLLATE_SUM 2,
				// STOCKUP_SUM 1, SHIPPING_SUM 0. ORDER_TYPE comes from whichever row SQLite picks
				// within the group. The result is ordered by the same keys.
				Cursor c = db.query(false, "AppTaskList", columnTmp, null, null, "NEW_SHIP_PLAN_DATE,NEW_SHIP_ROUTE,NEW_SHIP_SEQ,SUPPLIER_CODE,SUPPLIER_PLANT,DOCK_CODE,SHIPPING_DOCK,ORDER_NO", null, "NEW_SHIP_PLAN_DATE,NEW_SHIP_ROUTE,NEW_SHIP_SEQ,SUPPLIER_CODE,SUPPLIER_PLANT,DOCK_CODE,SHIPPING_DOCK,ORDER_NO", null);
				// Number of summary groups, returned as "count" alongside the data.
				count=c.getCount();
				while (c.moveToNext()) {
					dataObj = new JSONObject();
					dataObj.put("ORDER_TYPE", c.getString(c.getColumnIndex("ORDER_TYPE")));
					// A date shorter than 16 characters, such as an empty or a date-only value, is
					// passed through as is. Any other value is cut to its first 16 characters.
					if (c.getString(c.getColumnIndex("NEW_SHIP_PLAN_DATE")).length()<16 || c.getString(c.getColumnIndex("NEW_SHIP_PLAN_DATE")).equals("")) {
						// A NULL date makes the length() check throw, which is reported through
						// states false and msg.
						dataObj.put("NEW_SHIP_PLAN_DATE", c.getString(c.getColumnIndex("NEW_SHIP_PLAN_DATE")));
					} else {
						dataObj.put("NEW_SHIP_PLAN_DATE", c.getString(c.getColumnIndex("NEW_SHIP_PLAN_DATE")).substring(0, 16));
					}
					dataObj.put("NEW_SHIP_ROUTE", c.getString(c.getColumnIndex("NEW_SHIP_ROUTE")));
					dataObj.put("NEW_SHIP_SEQ", c.getString(c.getColumnIndex("NEW_SHIP_SEQ")));
					dataObj.put("SUPPLIER_CODE", c.getString(c.getColumnIndex("SUPPLIER_CODE")));
					dataObj.put("SUPPLIER_PLANT", c.getString(c.getColumnIndex("SUPPLIER_PLANT")));
					dataObj.put("DOCK_CODE", c.getString(c.getColumnIndex("DOCK_CODE")));
					dataObj.put("SHIPPING_DOCK", c.getString(c.getColumnIndex("SHIPPING_DOCK")));
					dataObj.put("ORDER_NO", c.getString(c.getColumnIndex("ORDER_NO")));
					// The sums are read with getString, so the JSON carries them as text.
					dataObj.put("PLAN_SUM", c.getString(c.getColumnIndex("PLAN_SUM")));
					dataObj.put("COLLATE_SUM", c.getString(c.getColumnIndex("COLLATE_SUM")));
					dataObj.put("STOCKUP_SUM", c.getString(c.getColumnIndex("STOCKUP_SUM")));
					dataObj.put("SHIPPING_SUM", c.getString(c.getColumnIndex("SHIPPING_SUM")));
					dataArray.put(dataObj);
				}
				retJSONObj.putOpt("data", dataArray);
				c.close();
				dbHelper.close();
			} catch (Exception ex) {
				// This early return still passes through the outer finally, which closes the
				// helper.
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
				return JSUtil.wrapJsVar(retJSONObj);
			}
			// count and states true are added only after every row has been converted.
			retJSONObj.putOpt("count", count);
			retJSONObj.putOpt("states", true);
		} catch (JSONException ee) {
			try {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ee.toString());
			} catch (JSONException ey) {
			}
		} finally {
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}

	//获取实绩状态
	public String SearchWorkData(IWebview pWebview, JSONArray array) {
		dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();
		JSONObject retJSONObj = new JSONObject();
		
		try {
			try {
				// Each helper queries a whole table through the db opened just above; only whether
				// the row count is non-zero matters, and each cursor is closed before the next
				// query.
				Cursor c = GetCollateData();
				int count=c.getCount();
				c.close();
				if (count>0)
					retJSONObj.putOpt("HasCollate",true);
				else
					retJSONObj.putOpt("HasCollate",false);
				// Reads AppStockUpResult, which the summary in InsertData does not use.
				c = GetStockUpData();
				count=c.getCount();
				c.close();
				if (count>0)
					retJSONObj.putOpt("HasStockUp",true);
				else
					retJSONObj.putOpt("HasStockUp",false);
				c = GetSkidData();
				count=c.getCount();
				c.close();
				if (count>0)
					retJSONObj.putOpt("HasSkid",true);
				else
					retJSONObj.putOpt("HasSkid",false);
				c = GetShipData();
				count=c.getCount();
				c.close();
				if (count>0)
					retJSONObj.putOpt("HasShip",true);
				else
					retJSONObj.putOpt("HasShip",false);
				dbHelper.close();
			} catch (Exception ex) {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
				return JSUtil.wrapJsVar(retJSONObj);
			}
			// Set only when all four tables were queried; any failure has already returned with
			// states false.
			retJSONObj.putOpt("states",true);
		} catch (JSONException ee) {
			try {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ee.toString());
			} catch (JSONException ey) {
			}
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}

	/**
	 * Returns a cursor over all AppCollateResult rows with seven columns; the caller must close
	 * it, and exceptions are rethrown unchanged.
	 */
	private Cursor GetCollateData() {
		try {
			String[] columnTmp = { "KANBAN_GUID", "SUPPLIER_CODE", "SUPPLIER_PLANT", "SHIPPING_DOCK", "DOCK_CODE","PART_NO","ORDER_KANBAN_NO"};
			Cursor c = db.query(false, "AppCollateResult",columnTmp, null, null, null, null, null, null);
		return c;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Same query shape as GetCollateData, over AppStockUpResult.
	 */
	private Cursor GetStockUpData() {
		try {
			String[] columnTmp = { "KANBAN_GUID", "SUPPLIER_CODE", "SUPPLIER_PLANT", "SHIPPING_DOCK", "DOCK_CODE","PART_NO","ORDER_KANBAN_NO"};
			Cursor c = db.query(false, "AppStockUpResult",columnTmp, null, null, null, null, null, null);
		return c;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Same query shape as GetCollateData, over AppSkidResult, the table the summary uses for
	 * stock-up counts.
	 */
	private Cursor GetSkidData() {
		try {
			String[] columnTmp = { "KANBAN_GUID", "SUPPLIER_CODE", "SUPPLIER_PLANT", "SHIPPING_DOCK", "DOCK_CODE","PART_NO","ORDER_KANBAN_NO"};
			Cursor c = db.query(false, "AppSkidResult",columnTmp, null, null, null, null, null, null);
		return c;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Same query shape as GetCollateData, over AppShipResult.
	 */
	private Cursor GetShipData() {
		try {
			String[] columnTmp = { "KANBAN_GUID", "SUPPLIER_CODE", "SUPPLIER_PLANT", "SHIPPING_DOCK", "DOCK_CODE","PART_NO","ORDER_KANBAN_NO"};
			Cursor c = db.query(false, "AppShipResult",columnTmp, null, null, null, null, null, null);
		return c;
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	//当应用程所载入时触发
	@Override
	public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
	}
}
