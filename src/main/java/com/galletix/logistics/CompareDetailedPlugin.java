/*
 * Four methods are exposed to the hybrid web view through the DCloud StandardFeature base, and
 * each returns a JSON object wrapped by JSUtil that carries "states" true or false, plus "msg"
 * with the exception text on failure. GetAllData replaces the kanban detail table from a
 * compressed JSON batch. It then rebuilds the AppCollateList summary, which pairs planned counts
 * with collated counts per shipment key. SearchListData and SearchListDataRoute sum that summary
 * per key, and SearchKanbanData returns the detail rows behind one key, so GetAllData must run
 * first for the searches to see current data. Each call opens its own DatabaseHelper into the
 * shared fields and closes it before returning.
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

public class CompareDetailedPlugin extends StandardFeature {
	/**
	 * Reassigned at the start of every public method, so these always hold the handles opened by
	 * the most recent call.
	 */
	DatabaseHelper dbHelper;
	SQLiteDatabase db;
	/**
	 * Nothing is prepared at plugin start; each method opens the database itself when called.
	 */
	@Override
	public void onStart(Context pContext, Bundle pSavedInstanceState,
			String[] pRuntimeArgs) {
	}

	/**
	 * Expects array.getString(0) to be a GZIP-compressed string that decodes to a JSON array of
	 * objects keyed "A" to "Z", one object per AppKanbanInfo row. All work runs in one
	 * transaction, so a failure anywhere leaves both tables as they were before the call.
	 */
	public String GetAllData(IWebview pWebview, JSONArray array) {
		dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();

		JSONObject retJSONObj = new JSONObject();
		db.beginTransaction();
		try {
			// Both tables are emptied first, so each successful call is a full replacement rather
			// than a merge; inside the transaction the deletes only take effect together with the
			// inserts.
			db.execSQL("DELETE FROM AppKanbanInfo");
			db.execSQL("DELETE FROM AppCollateList");
			String unCompress = GZIP.unCompress(array.getString(0));
			JSONArray iarray = new JSONArray(unCompress);
			 for (int i = 0; i < iarray.length(); i++) {
		            JSONObject jsonObject = iarray.getJSONObject(i);
		            // The insert has no column list, so key "A" fills the first column through "Z"
		            // for the 26th, and the table must have exactly that column order. A missing
		            // key makes getString throw, which rolls back the whole batch.
		            db.execSQL("INSERT INTO AppKanbanInfo  values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",new String[]{jsonObject.getString("A"),
		            		jsonObject.getString("B"),jsonObject.getString("C"),jsonObject.getString("D"),
		            		jsonObject.getString("E"),jsonObject.getString("F"),jsonObject.getString("G"),
		            		jsonObject.getString("H"),jsonObject.getString("I"),jsonObject.getString("J"),
		            		jsonObject.getString("K"),jsonObject.getString("L"),jsonObject.getString("M"),
		            		jsonObject.getString("N"),jsonObject.getString("O"),jsonObject.getString("P"),
		            		jsonObject.getString("Q"),jsonObject.getString("R"),jsonObject.getString("S"),
		            		jsonObject.getString("T"),jsonObject.getString("U"),jsonObject.getString("V"),
		            		jsonObject.getString("W"),jsonObject.getString("X"),jsonObject.getString("Y"),
		            		jsonObject.getString("Z")}); 
		        }
			  // Builds two summary rows per shipment key. The first half counts all kanban rows as
			  // PLAN_SUM with COLLATE_SUM 0, and the second counts collated rows with PLAN_SUM 0.
			  // First-half rows always have PLAN_SUM of at least 1 and second-half rows 0, so
			  // UNION never merges a pair. For example, a key with 3 kanbans of which 2 are
			  // collated yields (3,0) and (0,2), which the searches sum to (3,2).
			  String sql = "";
			  sql=sql + "INSERT INTO AppCollateList ";
			  sql=sql + "SELECT AppKanbanInfo.NEW_SHIP_PLAN_DATE" ;
			  sql=sql + "      ,AppKanbanInfo.NEW_SHIP_ROUTE" ;
			  sql=sql + "      ,AppKanbanInfo.NEW_SHIP_SEQ" ;
			  sql=sql + "      ,AppKanbanInfo.SUPPLIER_CODE" ;
			  sql=sql + "      ,AppKanbanInfo.SUPPLIER_PLANT" ;
			  sql=sql + "      ,AppKanbanInfo.DOCK_CODE" ;
			  sql=sql + "      ,AppKanbanInfo.ORDER_NO " ;
			  sql=sql + "      ,COUNT(*) AS PLAN_SUM" ;
			  sql=sql + "      ,0 AS COLLATE_SUM" ;
			  sql=sql + "  FROM AppKanbanInfo" ;
			  sql=sql + " GROUP BY AppKanbanInfo.NEW_SHIP_PLAN_DATE" ;
			  sql=sql + "         ,AppKanbanInfo.NEW_SHIP_ROUTE" ;
			  sql=sql + "         ,AppKanbanInfo.NEW_SHIP_SEQ" ;
			  sql=sql + "         ,AppKanbanInfo.SUPPLIER_CODE" ;
			  sql=sql + "         ,AppKanbanInfo.SUPPLIER_PLANT" ;
			  sql=sql + "         ,AppKanbanInfo.DOCK_CODE" ;
			  sql=sql + "         ,AppKanbanInfo.ORDER_NO " ;
			  sql=sql + " UNION ";
			  sql=sql + "SELECT AppKanbanInfo.NEW_SHIP_PLAN_DATE" ;
			  sql=sql + "      ,AppKanbanInfo.NEW_SHIP_ROUTE" ;
			  sql=sql + "      ,AppKanbanInfo.NEW_SHIP_SEQ" ;
			  sql=sql + "      ,AppKanbanInfo.SUPPLIER_CODE" ;
			  sql=sql + "      ,AppKanbanInfo.SUPPLIER_PLANT" ;
			  sql=sql + "      ,AppKanbanInfo.DOCK_CODE" ;
			  sql=sql + "      ,AppKanbanInfo.ORDER_NO " ;
			  sql=sql + "      ,0 AS PLAN_SUM" ;
			  // A kanban counts as collated when a joined AppCollateResult row has COLLATE_TIME
			  // set or its own COLLATE_FLAG is '1'. The CASE yields text '1' or '0', which SQLite
			  // SUM adds as numbers.
			  sql=sql + "      ,SUM(CASE WHEN AppCollateResult.COLLATE_TIME IS NOT NULL THEN '1'" ;
			  sql=sql + "                WHEN AppKanbanInfo.COLLATE_FLAG = '1' THEN '1' ELSE '0' END ) AS COLLATE_SUM" ;
			  // Through the LEFT JOIN, a kanban with several AppCollateResult rows for one
			  // KANBAN_GUID is counted once per matching row in this half, while the first half
			  // counts it once.
			  sql=sql + "  FROM AppKanbanInfo LEFT JOIN AppCollateResult ON AppKanbanInfo.KANBAN_GUID=AppCollateResult.KANBAN_GUID" ;
			  sql=sql + " GROUP BY AppKanbanInfo.NEW_SHIP_PLAN_DATE" ;
			  sql=sql + "         ,AppKanbanInfo.NEW_SHIP_ROUTE" ;
			  sql=sql + "         ,AppKanbanInfo.NEW_SHIP_SEQ" ;
			  sql=sql + "         ,AppKanbanInfo.SUPPLIER_CODE" ;
			  sql=sql + "         ,AppKanbanInfo.SUPPLIER_PLANT" ;
			  sql=sql + "         ,AppKanbanInfo.DOCK_CODE" ;
			  sql=sql + "         ,AppKanbanInfo.ORDER_NO " ;
		      db.execSQL(sql);
		      // Success is recorded only after every statement ran; if an exception occurs
		      // earlier, the catch block sets false instead.
		      retJSONObj.putOpt("states", true);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			 try {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", e.toString());
				 
			} catch (JSONException e1) {
			}
		}
		finally {
			// endTransaction commits only when setTransactionSuccessful was reached, otherwise it
			// rolls back the deletes and inserts.
			db.endTransaction();
            dbHelper.close();
		}
		// The result is serialized into a JavaScript value string the web view can consume
		// directly.
		return JSUtil.wrapJsVar(retJSONObj);
	}
	
	/**
	 * Returns every summary key with its two sums; the argument array is not read.
	 */
	public String SearchListData(IWebview pWebview, JSONArray array) {
		dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();
		JSONObject retJSONObj = new JSONObject();
		JSONArray searchDataArry = new JSONArray();
		JSONObject SearchData = new JSONObject();
		try {
			String new_ship_plan_date = "";
			String[] columns = {"NEW_SHIP_PLAN_DATE","NEW_SHIP_ROUTE","NEW_SHIP_SEQ",
								"SUPPLIER_CODE","SUPPLIER_PLANT","DOCK_CODE",
								"ORDER_NO","SUM(PLAN_SUM) AS PLAN_SUM","SUM(COLLATE_SUM) AS COLLATE_SUM"};
			// Despite its name, this string goes into the groupBy position of
			// SQLiteDatabase.query, with a null where clause, so all rows are grouped by the seven
			// key columns.
			String selection = "NEW_SHIP_PLAN_DATE,NEW_SHIP_ROUTE,NEW_SHIP_SEQ,SUPPLIER_CODE,SUPPLIER_PLANT,DOCK_CODE,ORDER_NO";
			String orderBy = "NEW_SHIP_PLAN_DATE,NEW_SHIP_ROUTE,NEW_SHIP_SEQ,SUPPLIER_CODE,SUPPLIER_PLANT,DOCK_CODE,ORDER_NO";
			Cursor cursor = db.query(false, "AppCollateList", columns, null, null, selection, null,orderBy, null);
			// The count equals the number of grouped keys, which is also the length of the
			// returned data array.
			int cnt = cursor.getCount();
            while(cursor.moveToNext()){
            	SearchData = new JSONObject();
            	
            	// A NULL date makes getString return null, so this check throws and the call
            	// reports states false. A date shorter than 16 characters skips the trim.
            	if (cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).length() >= 16
            			&& !cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).equals("")
            		) {
            		// This keeps the first 16 characters of the date.
            		new_ship_plan_date = cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).substring(0,16);
            		SearchData.put("NEW_SHIP_PLAN_DATE", new_ship_plan_date);
				}else {
					new_ship_plan_date = cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE"));
            		SearchData.put("NEW_SHIP_PLAN_DATE", new_ship_plan_date);
				}
            	
                SearchData.put("NEW_SHIP_ROUTE", cursor.getString(cursor.getColumnIndex("NEW_SHIP_ROUTE")));
                SearchData.put("NEW_SHIP_SEQ", cursor.getString(cursor.getColumnIndex("NEW_SHIP_SEQ")));
                SearchData.put("SUPPLIER_CODE", cursor.getString(cursor.getColumnIndex("SUPPLIER_CODE")));
                SearchData.put("SUPPLIER_PLANT", cursor.getString(cursor.getColumnIndex("SUPPLIER_PLANT")));
                SearchData.put("DOCK_CODE", cursor.getString(cursor.getColumnIndex("DOCK_CODE")));
                SearchData.put("ORDER_NO", cursor.getString(cursor.getColumnIndex("ORDER_NO")));
                // The sums are read with getString, so the JSON carries them as text such as "3",
                // not as numbers.
                SearchData.put("PLAN_SUM", cursor.getString(cursor.getColumnIndex("PLAN_SUM")));
                SearchData.put("COLLATE_SUM", cursor.getString(cursor.getColumnIndex("COLLATE_SUM")));
                searchDataArry.put(SearchData);
            }
			retJSONObj.putOpt("data", searchDataArry);
			retJSONObj.putOpt("count", cnt);
			retJSONObj.putOpt("states", true);
			cursor.close();
			dbHelper.close();
		}
		catch (Exception e) {
			try {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", e.toString());
			}
			catch (JSONException e1) {
			}
		}
		finally {
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}
	
	/**
	 * Returns summary keys for one route and sequence. array.getString(0) must be JSON array text
	 * of objects with "Route" and "Seq".
	 */
	public String SearchListDataRoute(IWebview pWebview, JSONArray array){
		dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();
		int cnt = 0;
		JSONObject retJSONObj = new JSONObject();
		JSONArray searchDataArry = new JSONArray();
		JSONObject SearchData = new JSONObject();
		try {
			String[] searchArrayAll = null;
			JSONArray iarray = new JSONArray(array.getString(0));
			if (iarray.length()>0) {
				 // Each pass overwrites searchArrayAll, so only the last element's Route and Seq
				 // are used. With an empty array it stays null, no values are bound, and no row
				 // matches the two placeholders.
				 for (int i = 0; i < iarray.length(); i++) {
			            JSONObject searchArray = iarray.getJSONObject(i);
			            searchArrayAll = new String[]{searchArray.getString("Route"),searchArray.getString("Seq")};
				 }
			}
			String sql="";
			sql = sql + "SELECT ";
			sql = sql + "AppCollateList.NEW_SHIP_PLAN_DATE,";
			sql = sql + "AppCollateList.NEW_SHIP_ROUTE,";
			sql = sql + "AppCollateList.NEW_SHIP_SEQ,";
			sql = sql + "AppCollateList.SUPPLIER_CODE,";
			sql = sql + "AppCollateList.SUPPLIER_PLANT,";
			sql = sql + "AppCollateList.DOCK_CODE,";
			sql = sql + "AppCollateList.ORDER_NO,";
			// Summing per key merges the planned and collated rows that GetAllData wrote
			// separately into one row per key.
			sql = sql + "SUM(PLAN_SUM) AS PLAN_SUM,";
			sql = sql + "SUM(COLLATE_SUM) AS COLLATE_SUM ";
			sql = sql + "FROM  ";
			sql = sql + "AppCollateList ";
			sql = sql + "WHERE ";
			sql = sql + "AppCollateList.NEW_SHIP_ROUTE =?  ";
			sql = sql + "AND AppCollateList.NEW_SHIP_SEQ =?  ";
			sql = sql + "GROUP BY ";
			sql = sql + "AppCollateList.NEW_SHIP_PLAN_DATE,";
			sql = sql + "AppCollateList.NEW_SHIP_ROUTE,";
			sql = sql + "AppCollateList.NEW_SHIP_SEQ,";
			sql = sql + "AppCollateList.SUPPLIER_CODE,";
			sql = sql + "AppCollateList.SUPPLIER_PLANT,";
			sql = sql + "AppCollateList.DOCK_CODE,";
			sql = sql + "AppCollateList.ORDER_NO ";
			sql = sql + "ORDER BY ";
			sql = sql + "AppCollateList.NEW_SHIP_PLAN_DATE,";
			sql = sql + "AppCollateList.NEW_SHIP_ROUTE,";
			sql = sql + "AppCollateList.NEW_SHIP_SEQ,";
			sql = sql + "AppCollateList.SUPPLIER_CODE,";
			sql = sql + "AppCollateList.SUPPLIER_PLANT,";
			sql = sql + "AppCollateList.DOCK_CODE,";
			sql = sql + "AppCollateList.ORDER_NO";
			Cursor cursor = db.rawQuery(sql, searchArrayAll);
			cnt = cursor.getCount();
            while(cursor.moveToNext()){
            	SearchData = new JSONObject();
            	
            	// Applies the same 16-character date trim as SearchListData, so a NULL date ends
            	// the call with states false.
            	if (cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).length() >= 16
            			&& !cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).equals("")) {
            		SearchData.put("NEW_SHIP_PLAN_DATE",
            				cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).substring(0, 16));
            	}else {
            		SearchData.put("NEW_SHIP_PLAN_DATE",
            				cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")));
            	}
            	
                SearchData.put("NEW_SHIP_ROUTE", cursor.getString(cursor.getColumnIndex("NEW_SHIP_ROUTE")));
                SearchData.put("NEW_SHIP_SEQ", cursor.getString(cursor.getColumnIndex("NEW_SHIP_SEQ")));
                SearchData.put("SUPPLIER_CODE", cursor.getString(cursor.getColumnIndex("SUPPLIER_CODE")));
                SearchData.put("SUPPLIER_PLANT", cursor.getString(cursor.getColumnIndex("SUPPLIER_PLANT")));
                SearchData.put("DOCK_CODE", cursor.getString(cursor.getColumnIndex("DOCK_CODE")));
                SearchData.put("ORDER_NO", cursor.getString(cursor.getColumnIndex("ORDER_NO")));
                SearchData.put("PLAN_SUM", cursor.getString(cursor.getColumnIndex("PLAN_SUM")));
                SearchData.put("COLLATE_SUM", cursor.getString(cursor.getColumnIndex("COLLATE_SUM")));
                searchDataArry.put(SearchData);
            }
			retJSONObj.putOpt("data", searchDataArry);
			retJSONObj.putOpt("count", cnt);
			retJSONObj.putOpt("states", true);
			cursor.close();
			dbHelper.close();
		}
		catch (Exception e) {
			try {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", e.toString());
			}
			catch (JSONException e1) {
			}
		}
		finally {
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
		
	}

	/**
	 * Returns the kanban detail rows behind one summary key, taken from the last object in the
	 * JSON array text at array.getString(0). That object needs keys ShipDate, Route, Seq,
	 * SupplierCode, SupplierPlant, DockCode and OrderNo.
	 */
	public String SearchKanbanData(IWebview pWebview, JSONArray array) {
		dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();
		JSONObject retJSONObj = new JSONObject();
		JSONArray searchDataArry = new JSONArray();
		JSONObject searchDataObj = new JSONObject();
		String searchDataArray[]=null;
		try {
			JSONArray iarray = new JSONArray(array.getString(0));
			if (iarray.length()>0) {
				 for (int i = 0; i < iarray.length(); i++) {
			            JSONObject searchArray = iarray.getJSONObject(i);
			            // The seven values are bound in this order to the seven placeholders of
			            // the where clause below.
			            searchDataArray = new String[]{searchArray.getString("ShipDate"),searchArray.getString("Route")
			            		,searchArray.getString("Seq"),searchArray.getString("SupplierCode")
			            		,searchArray.getString("SupplierPlant"),searchArray.getString("DockCode")
			            		,searchArray.getString("OrderNo")};
				 }
			}
			String sql="";
			sql = sql + "SELECT ";
			sql = sql + "AppKanbanInfo.NEW_SHIP_PLAN_DATE,";
			sql = sql + "AppKanbanInfo.NEW_SHIP_ROUTE,";
			sql = sql + "AppKanbanInfo.NEW_SHIP_SEQ,";
			sql = sql + "AppKanbanInfo.SUPPLIER_CODE,";
			sql = sql + "AppKanbanInfo.SUPPLIER_PLANT,";
			sql = sql + "AppKanbanInfo.DOCK_CODE,";
			sql = sql + "AppKanbanInfo.ORDER_NO,";
			sql = sql + "AppKanbanInfo.SHIPPING_DOCK,";
			sql = sql + "AppKanbanInfo.PART_NO,";
			sql = sql + "AppKanbanInfo.KNBN_NO,";
			sql = sql + "AppKanbanInfo.ORDER_KANBAN_NO, ";
			// The first literal marks a kanban collated either by its own flag or by a result row
			// with COLLATE_TIME, matching the rule used for COLLATE_SUM in GetAllData.
			sql = sql + "CASE ";
			sql = sql + "WHEN AppKanbanInfo.COLLATE_FLAG ='1' THEN '是' ";
			sql = sql + "WHEN AppCollateResult.COLLATE_TIME IS NOT NULL THEN '是' ";
			sql = sql + "ELSE '否' ";
			sql = sql + "END AS COLLATE_FLAG,";
			// UP_FLAG looks only at COLLATE_FLAG, so it differs from the COLLATE_FLAG output for
			// rows collated only through AppCollateResult.
			sql = sql + "CASE ";
			sql = sql + "WHEN AppKanbanInfo.COLLATE_FLAG ='1' THEN '是' ";
			sql = sql + "ELSE '否'";
			sql = sql + "END AS UP_FLAG ";
			sql = sql + "FROM AppKanbanInfo ";
			// The LEFT JOIN keeps kanbans with no result row, and a kanban with several result
			// rows appears once per match.
			sql = sql + "LEFT JOIN AppCollateResult ";
			sql = sql + "ON AppKanbanInfo.KANBAN_GUID=AppCollateResult.KANBAN_GUID ";
			sql = sql + "WHERE ";
			// In SQLite, SUBSTR with start 0 and length 17 returns the first 16 characters. That
			// matches the trimmed date the list methods send, so a ShipDate copied from a list row
			// finds its details.
			sql = sql + "SUBSTR(AppKanbanInfo.NEW_SHIP_PLAN_DATE,0,17) =? ";
			sql = sql + "AND AppKanbanInfo.NEW_SHIP_ROUTE =? ";
			sql = sql + "AND AppKanbanInfo.NEW_SHIP_SEQ =? ";
			sql = sql + "AND AppKanbanInfo.SUPPLIER_CODE =? ";
			sql = sql + "AND AppKanbanInfo.SUPPLIER_PLANT =? ";
			sql = sql + "AND AppKanbanInfo.DOCK_CODE =? ";
			sql = sql + "AND AppKanbanInfo.ORDER_NO =? ";
			sql = sql + "ORDER BY ";
			sql = sql + "AppKanbanInfo.NEW_SHIP_PLAN_DATE,";
			sql = sql + "AppKanbanInfo.NEW_SHIP_ROUTE,";
			sql = sql + "AppKanbanInfo.NEW_SHIP_SEQ,";
			sql = sql + "AppKanbanInfo.SUPPLIER_CODE,";
			sql = sql + "AppKanbanInfo.SUPPLIER_PLANT,";
			sql = sql + "AppKanbanInfo.DOCK_CODE,";
			sql = sql + "AppKanbanInfo.ORDER_NO,";
			sql = sql + "AppKanbanInfo.SHIPPING_DOCK,";
			sql = sql + "AppKanbanInfo.PART_NO,";
			sql = sql + "AppKanbanInfo.KNBN_NO,";
			sql = sql + "AppKanbanInfo.ORDER_KANBAN_NO";
			Cursor cursor = db.rawQuery(sql, searchDataArray);
			// Unlike the list methods, no count is returned; the caller reads the data array
			// length.
			while(cursor.moveToNext()){
				searchDataObj = new JSONObject();
				if (cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).length() >= 16
            			&& !cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).equals("")) {
					searchDataObj.put("NEW_SHIP_PLAN_DATE",
            				cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).substring(0, 16));
				}else {
					searchDataObj.put("NEW_SHIP_PLAN_DATE",
            				cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")));
				}
				searchDataObj.put("NEW_SHIP_ROUTE", cursor.getString(cursor.getColumnIndex("NEW_SHIP_ROUTE")));
				searchDataObj.put("NEW_SHIP_SEQ", cursor.getString(cursor.getColumnIndex("NEW_SHIP_SEQ")));
				searchDataObj.put("SUPPLIER_CODE", cursor.getString(cursor.getColumnIndex("SUPPLIER_CODE")));
				searchDataObj.put("SUPPLIER_PLANT", cursor.getString(cursor.getColumnIndex("SUPPLIER_PLANT")));
				searchDataObj.put("DOCK_CODE", cursor.getString(cursor.getColumnIndex("DOCK_CODE")));
				searchDataObj.put("ORDER_NO", cursor.getString(cursor.getColumnIndex("ORDER_NO")));
				searchDataObj.put("SHIPPING_DOCK", cursor.getString(cursor.getColumnIndex("SHIPPING_DOCK")));
				searchDataObj.put("PART_NO", cursor.getString(cursor.getColumnIndex("PART_NO")));
				searchDataObj.put("KNBN_NO", cursor.getString(cursor.getColumnIndex("KNBN_NO")));
				searchDataObj.put("ORDER_KANBAN_NO", cursor.getString(cursor.getColumnIndex("ORDER_KANBAN_NO")));
				searchDataObj.put("COLLATE_FLAG", cursor.getString(cursor.getColumnIndex("COLLATE_FLAG")));
				searchDataObj.put("UP_FLAG", cursor.getString(cursor.getColumnIndex("UP_FLAG")));
				searchDataArry.put(searchDataObj);
			}
			retJSONObj.putOpt("data", searchDataArry);
			retJSONObj.putOpt("states", true);
			cursor.close();
			dbHelper.close();
		} catch (Exception e) {
			try {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", e.toString());
			} catch (JSONException e1) {
			}
		} finally {
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}

}
