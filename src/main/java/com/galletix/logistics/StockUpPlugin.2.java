/*
 * Handles one scanned kanban offline against a local SQLite store and returns a JSON verdict to
 * the calling JavaScript page. KanbanScanProcessOffline reads the scanned fields and looks the
 * kanban up first in the skid results, then in the stock-up results. From those two lookups it
 * picks one of three outcomes. Only when the kanban is in neither table does it compare the scan
 * with the deputy kanban, insert it and return the full stock-up list. The instance fields carry
 * the lookup results from one step to the next within a call.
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
	 * The helper and handle are replaced on every call, and the helper is closed only when the
	 * main path reaches its end.
	 */
	DatabaseHelper dbHelper;
	SQLiteDatabase db;
	
	/**
	 * These flags and strings are shared by the steps of one call, and the branch choice near the
	 * end reads them. All but isSkidCancel are reset at the start of every call, while
	 * isSkidCancel is set only on the blank-skid path.
	 */
	Boolean isInStockUpResult;
	Boolean isInSkidResult;
	Boolean isSkidCancel;
	String skidNoStockUpResult;
	String skidNoSkidResult;
	String scanFlag;
			        
	/**
	 * Expects array[0] to be an array of fifteen strings in the order read below. Every reply
	 * reports "states", and a false state comes with a "msg" text, either a fixed message or the
	 * exception text.
	 */
	public String KanbanScanProcessOffline(IWebview pWebview, JSONArray array) {
		Activity activity = pWebview.getActivity();
		dbHelper = new DatabaseHelper(activity, "ext-logistics.db", 1);
		db = dbHelper.getReadableDatabase();
		
		isInStockUpResult = false;
		isInSkidResult = false;
		skidNoStockUpResult = null;
		skidNoSkidResult = null;
		scanFlag = null;
		
		JSONObject retJSONObj = new JSONObject();
		JSONArray dataJA = new JSONArray();
		JSONObject dataJO = new JSONObject();
		
		String msgStr = "msg";
		String kanbanGuid = null,
		companyCode = "", rcvPlantCode = "", supplierCode = "", supplierPlant = "", shippingDock = "", dockCode = "", 
	       partNo, qtyPerContainer, knbnNO,
	    	  orderKanbanNo, invoiceNo, orderNo = "", palletCode = "", userName = "";
		
		// Both stay null unless array[0] is an array. qWhereArgs holds the eight match keys and
		// iColumnArgs holds all fifteen values for the insert.
		String[] qWhereArgs = null, iColumnArgs = null;
	
	// The inner catch takes every exception, including a JSONException from getString on a short
	// array, and returns states false with its text. The outer catch only sees a JSONException
	// thrown while the inner catch itself writes to the result.
	try {
	try {
	    //从JSONArray中直接转换
	    JSONArray array0 = array.optJSONArray(0);
	    if (array0 != null) {
	    	
     		 // Positions are fixed: index 9 is knbnNO and index 14 is userName. An array shorter
     		 // than fifteen makes getString throw, which ends in the inner catch.
     		 kanbanGuid = array0.getString(0);
	    	 supplierCode = array0.getString(1);
		     supplierPlant = array0.getString(2);
		     shippingDock = array0.getString(3);
		     companyCode = array0.getString(4);
		     rcvPlantCode = array0.getString(5);
		     dockCode = array0.getString(6); 
		  	 partNo = array0.getString(7);
		  	 qtyPerContainer = array0.getString(8);
		  	 knbnNO = array0.getString(9);
		  	 orderKanbanNo = array0.getString(10);
		  	 invoiceNo = array0.getString(11);
		  	 orderNo = array0.getString(12);
		  	 palletCode = array0.getString(13);
		  	 userName = array0.getString(14);
		  	 
		  	 // The keys leave out kanbanGuid, companyCode, rcvPlantCode, qtyPerContainer, knbnNO,
		  	 // palletCode and userName, so two scans that differ only in those fields match the
		  	 // same rows.
		  	 qWhereArgs = new String[] {
		   				supplierCode,
		   				supplierPlant, 
		   				shippingDock,
		   				dockCode,
		   				partNo,
		   				orderKanbanNo,
		   				invoiceNo,
		   				orderNo 
		    			};
		  	 
		  	 // Kept in the same order as the input array, index 0 through 14.
		  	 iColumnArgs = new String[] {
		  			 	kanbanGuid,
		   				supplierCode,
		   				supplierPlant, 
		   				shippingDock,
		   				companyCode,
		   				rcvPlantCode,
		   				dockCode,
		   				partNo,
		   				qtyPerContainer,
		   				knbnNO,
		   				orderKanbanNo,
		   				invoiceNo,
		   				orderNo,
		   				palletCode,
		   				userName
		    			};
	
	
		}
					
		  	 // A null cursor stops the scan with a fixed message, while an empty one only means
		  	 // the kanban is not on a skid yet.
		  	 Cursor curskid = GetDataFromSkidResult(qWhereArgs);	
				  if (curskid == null) {
					 				 retJSONObj.putOpt("states", false);
									 retJSONObj.putOpt(msgStr, "未取得备货货垛信息。");
									 return JSUtil.wrapJsVar(retJSONObj);
							  		}
			  	 if (curskid.getCount() == 0) {
				     retJSONObj.putOpt("inSkidResult", false);
				 } else {
					 isInSkidResult = true;
					 retJSONObj.putOpt("inSkidResult", true);
					 // Only the first matching row is read, and its SKID_NO decides the
					 // isSkidCancel reply.
					 curskid.moveToFirst();
					 skidNoSkidResult = curskid.getString(curskid.getColumnIndex("SKID_NO"));
					 
					 // A blank or whitespace-only skid number reports isSkidCancel false and sets
					 // the field; any other value reports true.
					 if(skidNoSkidResult.trim().length() == 0) {
						 retJSONObj.putOpt("isSkidCancel", false);
						 isSkidCancel = true;
					 }
					 else {
						 retJSONObj.putOpt("isSkidCancel", true);
					 }
					 curskid.close();
				 }
		  	 
			  	 // Queried even when the skid lookup already matched, so inStockUpResult is always
			  	 // reported. Only the first row's SCAN_FLAG is kept.
			  	 Cursor curstockup = GetDataFromStockUpResult(qWhereArgs, "DESC");
				  //取得备货数据
			  	 if (curstockup == null) {
				 				 retJSONObj.putOpt("states", false);
									 retJSONObj.putOpt(msgStr, "未取得备货一览信息。");
									 return JSUtil.wrapJsVar(retJSONObj);
							  		}
				  
				 if (curstockup.getCount() == 0) {
				     retJSONObj.putOpt("inStockUpResult", false);
				 } else {
					 isInStockUpResult = true;
					 retJSONObj.putOpt("inStockUpResult", true);
					 curstockup.moveToFirst();
					 scanFlag = curstockup.getString(curstockup.getColumnIndex("SCAN_FLAG"));
					 curstockup.close();
				 }
			  	 
			  	 // A skid match wins whatever the stock-up lookup found. A stock-up match alone
			  	 // marks a duplicate scan with SkidCancel "Delete". Neither leads to the mix-skid
			  	 // check and insert.
			  	 if(isInSkidResult) {
						retJSONObj.putOpt("SkidAdjust", "SkidResult");
						retJSONObj.putOpt("OriginalSkidNo", skidNoSkidResult);
			  	 }
			  	 else if (!isInSkidResult && isInStockUpResult) {
						retJSONObj.putOpt("DuplicateScan", true);
						retJSONObj.putOpt("SkidCancel", "Delete");
			  	 }
			  	 else if (!isInSkidResult && !isInStockUpResult) {	
				  	retJSONObj.putOpt("DuplicateScan", false);
				  	 
				    //查询备货一览表里是否已经存在备货扫描数据
					String[] deputyKanban = GetDeputyKanban();
					// A non-empty deputy array is read at indexes 0 to 7, so it must hold at least
					// eight entries, or the read throws into the inner catch. Values are trimmed
					// before comparing.
					if(deputyKanban != null && deputyKanban.length != 0) 
					{
						String DeputyCompanyCode = deputyKanban[0].trim();
						String DeputyRcvPlantCode = deputyKanban[1].trim();
						String DeputySupplierCode = deputyKanban[2].trim();
						String DeputySupplierPlant = deputyKanban[3].trim();
						String DeputyShippingDock = deputyKanban[4].trim();
						String DeputyDockCode = deputyKanban[5].trim();
						String DeputyOrderNo = deputyKanban[6].trim();
						String DeputyPCode = deputyKanban[7].trim();
						
						retJSONObj.putOpt("deputySupplierCode", DeputySupplierCode);
						retJSONObj.putOpt("deputySupplierPlant", DeputySupplierPlant);
						
						// Company, receiving plant, supplier code and supplier plant must all
						// equal the deputy's. Otherwise NoMixSkid is true and nothing is inserted.
						if (companyCode.equals(DeputyCompanyCode)
								&& rcvPlantCode.equals(DeputyRcvPlantCode)
								&& supplierCode.equals(DeputySupplierCode) 
								&& supplierPlant.equals(DeputySupplierPlant)) 
						{
							retJSONObj.putOpt("NoMixSkid", false);
									 		
							// The first differing field names the reason and skips the insert. For
							// example, with dock code and order number both different, AskMixSkid
							// is "受入". The scan is inserted only when dock, order number, shipping
							// dock and pallet code all match.
							if(!dockCode.equals(DeputyDockCode))
							{
								//不能备货混货垛
								retJSONObj.putOpt("AskMixSkid", "受入");
							}
							else if(!orderNo.equals(DeputyOrderNo))
							{
								//不可以备货混货垛
								retJSONObj.putOpt("AskMixSkid", "订单号");
							}
							else if(!shippingDock.equals(DeputyShippingDock))
							{
								//不可以备货混货垛
								retJSONObj.putOpt("AskMixSkid", "出荷场");
							}
							else if(!palletCode.equals(DeputyPCode))
							{
								//不可以备货混货垛
								retJSONObj.putOpt("AskMixSkid", "P.Code");
							}
							else
							{
								//可以备货混货垛
								retJSONObj.putOpt("AskMixSkid", "");
								//准据品的数据扫描只会是0混货垛
								if(InsertStockUpFromScan(iColumnArgs, "0")) 
								{
									 // Queries again with null keys to build the list returned to
									 // the page.
									 Cursor cur = GetDataFromStockUpResult(null, "DESC");
									 int cnt = cur.getCount();
									//取得备货数据
								  	 if (cur == null) {
								  		 					retJSONObj.putOpt("states", false);
																	 retJSONObj.putOpt(msgStr, "未取得备货一览信息。");
																	 return JSUtil.wrapJsVar(retJSONObj);
											  		 	   }
								 	 // An empty list still returns states true, with count 0 and
								 	 // empty deputy codes.
								 	 if (cnt == 0) {
									 				retJSONObj.putOpt("states", true);
									 				retJSONObj.putOpt("count", 0);
									 				retJSONObj.putOpt("deputySupplierCode", "");
									 				retJSONObj.putOpt("deputySupplierPlant", "");
								 		 			//查询备货一览信息回传
								 	 		  		return JSUtil.wrapJsVar(retJSONObj);
									 			}
									 // A fresh cursor sits before its first row, so moveToNext
									 // visits every row. Each row becomes one object of fifteen
									 // named columns.
									 while(cur.moveToNext()) {
										    dataJO = new JSONObject();
										    dataJO.put("KANBAN_GUID", cur.getString(cur.getColumnIndex("KANBAN_GUID")));
										    dataJO.put("SUPPLIER_CODE", cur.getString(cur.getColumnIndex("SUPPLIER_CODE")));
										    dataJO.put("SUPPLIER_PLANT", cur.getString(cur.getColumnIndex("SUPPLIER_PLANT")));
										  	dataJO.put("SHIPPING_DOCK", cur.getString(cur.getColumnIndex("SHIPPING_DOCK")));
										  	dataJO.put("DOCK_CODE", cur.getString(cur.getColumnIndex("DOCK_CODE")));
										  	dataJO.put("PART_NO", cur.getString(cur.getColumnIndex("PART_NO")));
										  	dataJO.put("KNBN_NO", cur.getString(cur.getColumnIndex("KNBN_NO")));
										  	dataJO.put("ORDER_KANBAN_NO", cur.getString(cur.getColumnIndex("ORDER_KANBAN_NO")));
										  	dataJO.put("INVOICE_NO", cur.getString(cur.getColumnIndex("INVOICE_NO")));
										  	dataJO.put("ORDER_NO", cur.getString(cur.getColumnIndex("ORDER_NO")));
										  	dataJO.put("PALLET_CODE", cur.getString(cur.getColumnIndex("PALLET_CODE")));
										  	dataJO.put("LIFE_CYCLE", cur.getString(cur.getColumnIndex("LIFE_CYCLE")));
										  	dataJO.put("SKID_NO", cur.getString(cur.getColumnIndex("SKID_NO")));
										  	dataJO.put("SCAN_FLAG", cur.getString(cur.getColumnIndex("SCAN_FLAG")));
										  	dataJO.put("MIXSKID_FLAG", cur.getString(cur.getColumnIndex("MIXSKID_FLAG")));
										  	dataJA.put(dataJO);
									 						}
									 //备货一览信息做成功
									 retJSONObj.putOpt("data", dataJA);
									 retJSONObj.putOpt("count", cnt);
									 // These replace the trimmed deputy codes put earlier with the
									 // untrimmed entries.
									 retJSONObj.putOpt("deputySupplierCode", deputyKanban[2]);
									 retJSONObj.putOpt("deputySupplierPlant", deputyKanban[3]);
									 retJSONObj.putOpt("states", true);
							 		 cur.close();
									 
									} 
								else {
										retJSONObj.putOpt("states", false);
										retJSONObj.putOpt(msgStr, "看板数据写入失败");
										//备货扫描表写入失败，返回状态、写入错误信息
										return JSUtil.wrapJsVar(retJSONObj);
									 }	 							
							}
							
						}
						else
						{
							//不可以备货混货垛
							retJSONObj.putOpt("NoMixSkid", true);
						}

					}
					else
					{
						
						// With no deputy kanban there is nothing to compare, so both mix-skid
						// answers are neutral and the scan is inserted with mix flag "0". The
						// scan's own supplier codes are reported as the deputy codes.
						retJSONObj.putOpt("NoMixSkid", false);
						retJSONObj.putOpt("AskMixSkid", "");
					
						if (InsertStockUpFromScan(iColumnArgs, "0")) {
							
									//备货一览信息回传准备	
							 		retJSONObj.putOpt("deputySupplierCode", supplierCode);
							 		retJSONObj.putOpt("deputySupplierPlant", supplierPlant);
							 		
							 		Cursor cur = GetDataFromStockUpResult(null, "DESC");
									 int cnt = cur.getCount();
									//取得备货数据
								  	 if (cur == null) {
								  		 					retJSONObj.putOpt("states", false);
																	 retJSONObj.putOpt(msgStr, "未取得备货一览信息。");
																	 return JSUtil.wrapJsVar(retJSONObj);
											  		 	   }
								 	 
									 // Same empty-list reply as the deputy path, which also clears
									 // the supplier codes reported just above.
									 if (cnt == 0) {
									 				retJSONObj.putOpt("states", true);
									 				retJSONObj.putOpt("count", 0);
									 				retJSONObj.putOpt("deputySupplierCode", "");
									 				retJSONObj.putOpt("deputySupplierPlant", "");
								 		 			//查询备货一览信息回传
								 	 		  		return JSUtil.wrapJsVar(retJSONObj);
									 			}
									 // Builds the same fifteen-column row objects as the deputy
									 // path.
									 while(cur.moveToNext()) {
										    dataJO = new JSONObject();
										    dataJO.put("KANBAN_GUID", cur.getString(cur.getColumnIndex("KANBAN_GUID")));
										    dataJO.put("SUPPLIER_CODE", cur.getString(cur.getColumnIndex("SUPPLIER_CODE")));
										    dataJO.put("SUPPLIER_PLANT", cur.getString(cur.getColumnIndex("SUPPLIER_PLANT")));
										  	dataJO.put("SHIPPING_DOCK", cur.getString(cur.getColumnIndex("SHIPPING_DOCK")));
										  	dataJO.put("DOCK_CODE", cur.getString(cur.getColumnIndex("DOCK_CODE")));
										  	dataJO.put("PART_NO", cur.getString(cur.getColumnIndex("PART_NO")));
										  	dataJO.put("KNBN_NO", cur.getString(cur.getColumnIndex("KNBN_NO")));
										  	dataJO.put("ORDER_KANBAN_NO", cur.getString(cur.getColumnIndex("ORDER_KANBAN_NO")));
										  	dataJO.put("INVOICE_NO", cur.getString(cur.getColumnIndex("INVOICE_NO")));
										  	dataJO.put("ORDER_NO", cur.getString(cur.getColumnIndex("ORDER_NO")));
										  	dataJO.put("PALLET_CODE", cur.getString(cur.getColumnIndex("PALLET_CODE")));
										  	dataJO.put("LIFE_CYCLE", cur.getString(cur.getColumnIndex("LIFE_CYCLE")));
										  	dataJO.put("SKID_NO", cur.getString(cur.getColumnIndex("SKID_NO")));
										  	dataJO.put("SCAN_FLAG", cur.getString(cur.getColumnIndex("SCAN_FLAG")));
										  	dataJO.put("MIXSKID_FLAG", cur.getString(cur.getColumnIndex("MIXSKID_FLAG")));
										  	dataJA.put(dataJO);
									 						}
									 //备货一览信息做成功
									 retJSONObj.putOpt("data", dataJA);
									 retJSONObj.putOpt("count", cnt);
									 retJSONObj.putOpt("states", true);
							 		 cur.close();
									  }
									 else {
										retJSONObj.putOpt("states", false);
										retJSONObj.putOpt(msgStr, "看板数据写入失败");
										//备货扫描表写入失败，返回状态、写入错误信息
										return JSUtil.wrapJsVar(retJSONObj);
									 }	 
					}
			  	}	  
					// Reached by every branch that did not return early, including the skid and
					// duplicate outcomes, which carry no list.
					retJSONObj.putOpt("states", true);		
					dbHelper.close();
		          
		} 	catch (Exception e) {
				    retJSONObj.putOpt("states", false);
					retJSONObj.putOpt(msgStr, e.toString());
					return JSUtil.wrapJsVar(retJSONObj);	
								}		  
	} catch (JSONException e) {
		try {
			retJSONObj.putOpt("states", false);
			retJSONObj.putOpt(msgStr, e.toString());
		} catch (JSONException ignored) {
		}
	}
			
			    // Reached after the outer catch or the normal path, and the object holds whatever
			    // keys were set before.
			    return JSUtil.wrapJsVar(retJSONObj);
	}
	
}
