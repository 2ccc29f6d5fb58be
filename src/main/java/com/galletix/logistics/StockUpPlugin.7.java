/*
 * Exposes a method that the web view can call to delete or mark stock-up kanban rows in a local
 * SQLite database and then report what is left. All writes run in one transaction that begins
 * after the helper is opened and ends in the finally block. A non-empty input list drives a
 * per-row update or delete, then a re-query whose rows are returned as JSON. An empty list instead
 * clears the stock-up table and its linked skid rows. The dbHelper and db fields are reassigned on
 * every call and closed when the call ends, so they hold no state between calls.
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
	
	DatabaseHelper dbHelper;
	SQLiteDatabase db;
	
	/**
	 * The first element of array must be a string that parses as a JSON array of objects. Each
	 * object needs the keys SupplierCode, SupplierPlant, ShippingDock, DockCode, PartNo,
	 * OrderKanbanNo, InvoiceNo, OrderNo and SkidNo. The result always has "states", and has "msg"
	 * on failure.
	 */
	public String DeleteStockUpResult(IWebview pWebview, JSONArray array){
		
		dbHelper = new DatabaseHelper(pWebview.getActivity(), "ext-logistics.db", 1);
		db = dbHelper.getReadableDatabase();
		
		Boolean states;
		JSONObject rtnJsonObj = new JSONObject();
		JSONArray jsonDelArr = new JSONArray();
		
		try {
			JSONObject jsonObj = new JSONObject();
			
			//deputySupplierInfo
			String[] deputySupplierParams;
			
			String sql = "";
			String[] sqlParams;
			
			// Nothing is committed unless setTransactionSuccessful is reached. Any exception skips
			// it, so endTransaction in finally rolls back every update and delete made in this
			// call.
			db.beginTransaction();
			Cursor cusor = GetDataFromStockUpResult(null, "DESC");			
			cusor.getCount();
			cusor.close();

			// A value that is not a JSON array string throws JSONException. It is caught below and
			// reported as states false.
			JSONArray jsonArray = new JSONArray(array.getString(0));
			if (jsonArray.length() > 0) {
				for (int i = 0, ledth = jsonArray.length(); i < ledth; i++) {
					int scaned = 0;
					jsonObj = jsonArray.getJSONObject(i);
					// 有SkidNo的只标记为已扫描，否则删除该看板
					if(jsonObj.getString("SkidNo").length() > 0){
						scaned = 1;
						String[] scanParams = new String[8];
						scanParams[0] = jsonObj.getString("SupplierCode");
						scanParams[1] = jsonObj.getString("SupplierPlant");
						scanParams[2] = jsonObj.getString("ShippingDock");
						scanParams[3] = jsonObj.getString("DockCode");
						scanParams[4] = jsonObj.getString("PartNo");
						scanParams[5] = jsonObj.getString("OrderKanbanNo");
						scanParams[6] = jsonObj.getString("InvoiceNo");
						scanParams[7] = jsonObj.getString("OrderNo");
						
						ContentValues contentValue = new ContentValues();
						contentValue.put("SCAN_FLAG", "1");
						// A row must match all eight values to get SCAN_FLAG set to 1. Several
						// matching rows are all updated.
						String whereClause = "SUPPLIER_CODE =? AND SUPPLIER_PLANT =? AND SHIPPING_DOCK =? AND DOCK_CODE =? AND PART_NO =? AND ORDER_KANBAN_NO =? AND INVOICE_NO =? AND ORDER_NO =? ";
						
						db.update("AppStockUpResult", contentValue, whereClause, scanParams);
					}
					
					// Rows just marked as scanned skip the delete below, so each input object
					// either updates or deletes, never both.
					if(scaned != 0){
						continue;
					}
					
					sql = "";
					sql = sql + "DELETE FROM AppStockUpResult ";
					sql = sql + "WHERE ";
					sql = sql + "AppStockUpResult.SUPPLIER_CODE =? ";
					sql = sql + "AND AppStockUpResult.SUPPLIER_PLANT =? ";
					sql = sql + "AND AppStockUpResult.SHIPPING_DOCK =? ";
					sql = sql + "AND AppStockUpResult.DOCK_CODE =? ";
					sql = sql + "AND AppStockUpResult.PART_NO =? ";
					sql = sql + "AND AppStockUpResult.ORDER_KANBAN_NO =? ";
					sql = sql + "AND AppStockUpResult.INVOICE_NO =? ";
					sql = sql + "AND AppStockUpResult.ORDER_NO =? ";
					// The values are in the same order as the eight placeholders above.
					sqlParams = new String[] { jsonObj.getString("SupplierCode"), jsonObj.getString("SupplierPlant"), jsonObj.getString("ShippingDock"), jsonObj.getString("DockCode"), jsonObj.getString("PartNo"), jsonObj.getString("OrderKanbanNo"), jsonObj.getString("InvoiceNo"), jsonObj.getString("OrderNo")};
					
					db.execSQL(sql, sqlParams);
				}
				
				// The table is queried again after the loop so the count reflects the rows that
				// remain.
				Cursor deputySupplierCode = GetDataFromStockUpResult(null, "DESC");
				
				int StockupResultCount = deputySupplierCode.getCount();
				
				if(deputySupplierCode == null){
					states = false;
					rtnJsonObj.putOpt("states", states);
					rtnJsonObj.putOpt("msg", "\u672a\u53d6\u5f97\u5907\u8d27\u4e00\u89c8\u4fe1\u606f\u3002");
				}else if(StockupResultCount == 0){
					states = true;
					rtnJsonObj.putOpt("states", states);
					rtnJsonObj.putOpt("count", 0);
					rtnJsonObj.putOpt("deputySupplierCode", "");
					rtnJsonObj.putOpt("deputySupplierPlant", "");
				}else{
					//备货一览信息
					deputySupplierParams = GetDeputyKanban();
			
					deputySupplierCode.close();
					
					//MIXSKID_FLAG
					ContentValues values = new ContentValues();
					values.put("MIXSKID_FLAG", "0");
					
					String uWhere = "COMPANY_CODE =? AND RCV_PLANT_CODE =? AND SUPPLIER_CODE =? AND SUPPLIER_PLANT =? AND SHIPPING_DOCK =? AND DOCK_CODE =? AND ORDER_NO =? AND PALLET_CODE =? ";
					
					db.update("AppStockUpResult", values, uWhere, deputySupplierParams);
					
					// This query comes after the MIXSKID_FLAG update, so the returned rows show
					// the reset flag.
					Cursor HoldKanban = GetDataFromStockUpResult(null, "DESC");
					
					int HoldKanbanCount =HoldKanban.getCount();
					
					//AppStockUpResultテーブル
					while (HoldKanban.moveToNext()) {
						
						jsonObj = new JSONObject();
						
						jsonObj.put("KANBAN_GUID", HoldKanban.getString(HoldKanban.getColumnIndex("KANBAN_GUID")));
						jsonObj.put("SUPPLIER_CODE", HoldKanban.getString(HoldKanban.getColumnIndex("SUPPLIER_CODE")));
						jsonObj.put("SUPPLIER_PLANT", HoldKanban.getString(HoldKanban.getColumnIndex("SUPPLIER_PLANT")));
						jsonObj.put("SHIPPING_DOCK", HoldKanban.getString(HoldKanban.getColumnIndex("SHIPPING_DOCK")));
						jsonObj.put("DOCK_CODE", HoldKanban.getString(HoldKanban.getColumnIndex("DOCK_CODE")));
						jsonObj.put("PART_NO", HoldKanban.getString(HoldKanban.getColumnIndex("PART_NO")));
						jsonObj.put("KNBN_NO", HoldKanban.getString(HoldKanban.getColumnIndex("KNBN_NO")));
						jsonObj.put("ORDER_KANBAN_NO", HoldKanban.getString(HoldKanban.getColumnIndex("ORDER_KANBAN_NO")));
						jsonObj.put("INVOICE_NO", HoldKanban.getString(HoldKanban.getColumnIndex("INVOICE_NO")));
						jsonObj.put("ORDER_NO", HoldKanban.getString(HoldKanban.getColumnIndex("ORDER_NO")));
						jsonObj.put("PALLET_CODE", HoldKanban.getString(HoldKanban.getColumnIndex("PALLET_CODE")));
						jsonObj.put("LIFE_CYCLE", HoldKanban.getString(HoldKanban.getColumnIndex("LIFE_CYCLE")));
						jsonObj.put("SKID_NO", HoldKanban.getString(HoldKanban.getColumnIndex("SKID_NO")));
						jsonObj.put("SCAN_FLAG", HoldKanban.getString(HoldKanban.getColumnIndex("SCAN_FLAG")));
						jsonObj.put("MIXSKID_FLAG", HoldKanban.getString(HoldKanban.getColumnIndex("MIXSKID_FLAG")));
						
						
						// Each remaining row becomes one object whose keys are the column names.
						jsonDelArr.put(jsonObj);
						
					}
					
					HoldKanban.close();
					
					//返回参数 data
					rtnJsonObj.putOpt("data", jsonDelArr);
					
					rtnJsonObj.putOpt("count", HoldKanbanCount);
					
					// A null array falls back to empty deputy fields, as the zero-count branch
					// does.
					if(deputySupplierParams != null){
						rtnJsonObj.putOpt("deputySupplierCode", deputySupplierParams[2]);
						rtnJsonObj.putOpt("deputySupplierPlant", deputySupplierParams[3]);
					}else{
						rtnJsonObj.putOpt("deputySupplierCode", "");
						rtnJsonObj.putOpt("deputySupplierPlant", "");
					}
					
					states = true;
					
					rtnJsonObj.putOpt("states", states);
				}
			}else{
				// An empty input list means clear everything: linked skid rows first, then the
				// stock-up table.
				states = true;

				// This removes AppSkidResult rows whose SKID_NO belongs to a skid row whose
				// OLD_SKID_NO is a stock-up SKID_NO. For example, stock-up SKID_NO A and a skid
				// row with OLD_SKID_NO A and SKID_NO B delete every row with SKID_NO B.
				StringBuffer deletePstRsltSql = new StringBuffer();
				deletePstRsltSql.append(" DELETE FROM AppSkidResult ");
				deletePstRsltSql.append(" WHERE ");
				
				deletePstRsltSql.append(" SKID_NO ");
				deletePstRsltSql.append(" IN ");
				deletePstRsltSql.append(" ( ");
				deletePstRsltSql.append(" SELECT ");
				deletePstRsltSql.append(" AppSkidResult.SKID_NO ");
				deletePstRsltSql.append(" FROM AppStockUpResult ");
				deletePstRsltSql.append(" LEFT JOIN AppSkidResult ");
				deletePstRsltSql.append(" ON AppStockUpResult.SKID_NO = AppSkidResult.OLD_SKID_NO ");
				deletePstRsltSql.append(" WHERE ");
				deletePstRsltSql.append(" LENGTH(AppSkidResult.SKID_NO) > 0 ");
				deletePstRsltSql.append(" ) ");
				
				db.execSQL(deletePstRsltSql.toString());
				
				// This removes skid rows whose OLD_SKID_NO is a non-empty stock-up skid number.
				// Both subqueries read AppStockUpResult, so they must run before the table is
				// emptied.
				deletePstRsltSql = new StringBuffer();
				deletePstRsltSql.append(" DELETE FROM AppSkidResult ");
				deletePstRsltSql.append(" WHERE ");
				
				deletePstRsltSql.append(" OLD_SKID_NO ");
				deletePstRsltSql.append(" IN ");
				deletePstRsltSql.append(" ( ");
				deletePstRsltSql.append(" SELECT AppStockUpResult.SKID_NO ");
				deletePstRsltSql.append(" FROM AppStockUpResult ");
				deletePstRsltSql.append(" WHERE LENGTH(AppStockUpResult.SKID_NO) > 0 ");
				deletePstRsltSql.append(" ) ");
				
				db.execSQL(deletePstRsltSql.toString());

				sql = "DELETE FROM AppStockUpResult ";
				db.execSQL(sql);
				
				rtnJsonObj.putOpt("states", states);
				rtnJsonObj.putOpt("count", 0);
				rtnJsonObj.putOpt("deputySupplierCode", "");
				rtnJsonObj.putOpt("deputySupplierPlant", "");
				
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
            // 异常处理
			try {
	            //返回参数 states
	            states = false;
	            // rtnJsonObj may already hold keys set before the failure. These lines override
	            // states and add the exception text as msg.
	            rtnJsonObj.putOpt("states", states);
	            rtnJsonObj.putOpt("msg", e.toString());
			} catch (JSONException erre) {
				
			}

		} finally {
			// 结束事务
			db.endTransaction();
			// Closing the helper leaves the fields pointing at closed objects until the next call
			// reopens them.
			dbHelper.close();
			
		}

		// The JSON object is returned in the form JSUtil.wrapJsVar produces for the web view.
		return JSUtil.wrapJsVar(rtnJsonObj);
	}
	
}
