/*
 * Turns one scanned kanban record from the web layer into a JSON verdict about how its stock-up
 * should be handled. KanbanScanProcess reads the record's fields from the first entry of the
 * argument array and looks up the kanban plan, the skid result and the stock-up result. It
 * combines what it finds with the pending deputy kanban to choose one of several outcomes. In some
 * outcomes it inserts a stock-up row and returns the whole stock-up list. The instance fields hold
 * the lookup results for the current call and are reset at the start of every call.
 */
package com.galletix.logistics;

import android.app.Activity;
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

public class StockUpPlugin extends StandardFeature {
	/**
	 * Opened by each scan call through a new helper on "ext-logistics.db" at version 1; nothing
	 * opens it earlier.
	 */
	SQLiteDatabase db;
	DatabaseHelper dbHelper;
	/**
	 * Presence flags for the three lookups; the decision near the end of KanbanScanProcess
	 * branches on their combination.
	 */
	Boolean isInKanbanInfo = false;
	Boolean isInStockUpResult = false;
	Boolean isInSkidResult = false;
	
	/**
	 * Set when the matched skid result row has a blank SKID_NO, which the code treats as a
	 * cancelled skid.
	 */
	Boolean isSkidCancel = false;
	/**
	 * Skid numbers read from the first row of each lookup, plus the SCAN_FLAG of the newest
	 * stock-up row; all are cleared to null before each scan.
	 */
	String skidNoKanbanInfo = null;
	String skidNoStockUpResult = null;
	String skidNoSkidResult = null;
	String scanFlag = null;

	/**
	 * Nothing is prepared at start; each scan call opens the database itself.
	 */
	@Override
	public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
    }
	
    /**
     * Returns a wrapped JSON object that always carries "states": false with a "msg" when a lookup
     * or an insert fails, or when any exception is thrown. Otherwise it carries "states": true
     * plus flags such as inKanbanInfo, inSkidResult, inStockUpResult, DuplicateScan, SkidCancel,
     * SkidAdjust, OriginalSkidNo, AskMixSkid and NoMixSkid that tell the page what to do next.
     * array[0] must be an array of at least 12 strings.
     */
    public String KanbanScanProcess(IWebview pWebview, JSONArray array) {
    	Activity activity = pWebview.getActivity();
		dbHelper = new DatabaseHelper(activity, "ext-logistics.db", 1);
		db = dbHelper.getReadableDatabase();
		
		int count = 0;
		// Clearing the shared fields here keeps a previous scan's skid numbers and flags from
		// leaking into this decision.
		isInKanbanInfo = false;
		isInStockUpResult = false;
		isInSkidResult = false;
		
		isSkidCancel = false;
		skidNoKanbanInfo = null;
		skidNoStockUpResult = null;
		skidNoSkidResult = null;
		scanFlag = null;
		
		JSONObject retJSONObj = new JSONObject();
		JSONArray dataArray = new JSONArray();
		JSONObject dataObj = new JSONObject();
		
		JSONArray selectArray = null;
		String[] str = null;
		String[] insertArgs = null;
		String[] deputyKanban = null;
		
		String supplierCode = "";
		String supplierPlant = "";
		String shippingDock = "";
		
		String companyCode = "";	
		String rcvPlantCode = "";
		String dockCode = "";
		String partNo = "";
		String palletCode = "";
		String orderNo = "";
		String userName = "";
		
		try {
			// Only indices 3 and 4 (company and receiving plant) and 8 (pallet code) stay out of
			// the query arguments; they are used only for comparison with the deputy kanban.
			selectArray = array.optJSONArray(0);
			if (selectArray != null) {
				supplierCode = selectArray.getString(0);
				supplierPlant = selectArray.getString(1);
				shippingDock = selectArray.getString(2);
				companyCode = selectArray.getString(3);
				rcvPlantCode = selectArray.getString(4);
				dockCode = selectArray.getString(5);
				partNo = selectArray.getString(6);
				palletCode = selectArray.getString(8);
				orderNo = selectArray.getString(10);
				userName = selectArray.getString(11);
				
				// Query key order is supplier, supplier plant, shipping dock, dock, part, order
				// kanban number, invoice, order number; insertArgs is the same list with the user
				// name prepended.
				str = new String[8];
				str[0] = supplierCode;
				str[1] = supplierPlant;
				str[2] = shippingDock;
				str[3] = dockCode;
				str[4] = partNo;
				str[5] = selectArray.getString(7); //ORDER_KANBAN_NO
				str[6] = selectArray.getString(9); //INVOICE_NO
				str[7] = orderNo;
				
				insertArgs = new String[9];
				insertArgs[0] = userName;
				insertArgs[1] = supplierCode;
				insertArgs[2] = supplierPlant;
				insertArgs[3] = shippingDock;
				insertArgs[4] = dockCode;
				insertArgs[5] = partNo;
				insertArgs[6] = str[5];
				insertArgs[7] = str[6];
				insertArgs[8] = str[7];
			}
			// If array[0] was missing, str and insertArgs are still null here and are passed on
			// unchanged.
			Cursor kanbanInfoCursor = GetDataFromKanbanInfo(str);
			if (kanbanInfoCursor == null) {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", "未取得看板计划信息。");
				return JSUtil.wrapJsVar(retJSONObj);
			}
			else if (kanbanInfoCursor.getCount() == 0) {
				// No plan row is not an error: the page gets states true with inKanbanInfo false,
				// and no further lookups run.
				isInKanbanInfo = false;
				retJSONObj.putOpt("inKanbanInfo", isInKanbanInfo);
				retJSONObj.putOpt("states", true);
				return JSUtil.wrapJsVar(retJSONObj);
			}
			else {
				isInKanbanInfo = true;
				retJSONObj.putOpt("inKanbanInfo", isInKanbanInfo);
				kanbanInfoCursor.moveToFirst();
				skidNoKanbanInfo = kanbanInfoCursor.getString(kanbanInfoCursor.getColumnIndex("SKID_NO"));
				// isSkidOver is true whenever the plan's skid number has any characters, even
				// blanks; later tests trim it.
				if (skidNoKanbanInfo.length() <= 0)
					retJSONObj.putOpt("isSkidOver", false);
				else
					retJSONObj.putOpt("isSkidOver", true);

				kanbanInfoCursor.close();
				
				Cursor skidResultCursor = GetDataFromSkidResult(str);
				if (skidResultCursor == null) {
					retJSONObj.putOpt("states", false);
					retJSONObj.putOpt("msg", "未取得备货货垛信息。");
					return JSUtil.wrapJsVar(retJSONObj);
				}
				if (skidResultCursor.getCount() == 0) {
					isInSkidResult = false;
					retJSONObj.putOpt("inSkidResult", isInSkidResult);
				}
				else {
					isInSkidResult = true;
					retJSONObj.putOpt("inSkidResult", isInSkidResult);
					skidResultCursor.moveToFirst();
					skidNoSkidResult = skidResultCursor.getString(skidResultCursor.getColumnIndex("SKID_NO"));
					// A non-blank skid number means a live skid result, and a blank one is read as
					// a cancellation; for example, " " gives isSkidCancel true.
					if (skidNoSkidResult.trim().length() != 0) {
						retJSONObj.putOpt("isSkidCancel", false);
					}
					else {
						retJSONObj.putOpt("isSkidCancel", true);
						isSkidCancel = true;
					}
					skidResultCursor.close();
				}
				
				// "DESC" is passed so that the first row read is the one whose SCAN_FLAG drives
				// the duplicate check below.
				Cursor stockUpResultCursor = GetDataFromStockUpResult(str, "DESC");
				if (stockUpResultCursor == null) {
					retJSONObj.putOpt("states", false);
					retJSONObj.putOpt("msg", "未取得备货一览信息。");
					return JSUtil.wrapJsVar(retJSONObj);
				}
				if (stockUpResultCursor.getCount() == 0) {
					isInStockUpResult = false;
					retJSONObj.putOpt("inStockUpResult", isInStockUpResult);
				}
				else {
					isInStockUpResult = true;
					retJSONObj.putOpt("inStockUpResult", isInStockUpResult);
					stockUpResultCursor.moveToFirst();
					scanFlag = stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("SCAN_FLAG"));
					stockUpResultCursor.close();
				}
				
				// Defaulted to empty so the key is present on every successful path; the deputy
				// comparisons overwrite it.
				retJSONObj.putOpt("AskMixSkid", "");
				// Outcomes in order: a live skid result asks for skid adjustment; a cancelled skid
				// with an existing stock-up row is a duplicate to delete; a cancelled skid without
				// one needs a fresh stock-up; with no skid result, the plan's skid number and the
				// stock-up row decide.
				if (isInSkidResult && !isSkidCancel) { //与看板伝票同货棚号已经有备货结果
					retJSONObj.putOpt("SkidAdjust", "SkidResult");
					retJSONObj.putOpt("OriginalSkidNo", skidNoSkidResult);
				}
				else if ((isInSkidResult && isSkidCancel) && isInStockUpResult) { //与货物残卡货棚号重复扫描
					retJSONObj.putOpt("DuplicateScan", true);
					retJSONObj.putOpt("SkidCancel", "Delete");
				}
				else if (isInSkidResult && isSkidCancel && !isInStockUpResult) { //与看板伝票同货棚号有备货取消记录，需要重新进行备货处理
					retJSONObj.putOpt("DuplicateScan", false);
					retJSONObj.putOpt("SkidCancel", "Delete");
					
					// With no deputy kanban pending, the scan is inserted directly with flag "0",
					// and the scanned supplier is reported as the deputy.
					deputyKanban = GetDeputyKanban();
					if (deputyKanban == null || deputyKanban.length == 0) {
						if (InsertStockUpFromSkidResult(str, insertArgs, "0")) {
							retJSONObj.putOpt("deputySupplierCode", supplierCode);
							retJSONObj.putOpt("deputySupplierPlant", supplierPlant);
						}
						else {
							retJSONObj.putOpt("states", false);
							retJSONObj.putOpt("msg", "看板数据写入失败");
							return JSUtil.wrapJsVar(retJSONObj);
						}
					}
					else {
						// Deputy array positions: company, receiving plant, supplier, supplier
						// plant, shipping dock, dock, order number, pallet code; each is trimmed
						// before comparison.
						String deputyCompanyCode = deputyKanban[0].trim();
						String deputyRcvPlantCode = deputyKanban[1].trim();
						String deputySupplierCode = deputyKanban[2].trim();
						String deputySupplierPlant = deputyKanban[3].trim();
						String deputyShippingDock = deputyKanban[4].trim();
						String deputyDockCode = deputyKanban[5].trim();
						String deputyOrderNo = deputyKanban[6].trim();
						String deputyPCode = deputyKanban[7].trim();
						
						retJSONObj.putOpt("deputySupplierCode", deputySupplierCode);
						retJSONObj.putOpt("deputySupplierPlant", deputySupplierPlant);
						// Mixing is only considered when company, plant, supplier and supplier
						// plant all match. Then the first differing field names the question. For
						// example, equal docks but different order numbers give "订单号", and pallet
						// codes are not checked. The row is inserted only when all four match.
						if (companyCode.equals(deputyCompanyCode)
								&& rcvPlantCode.equals(deputyRcvPlantCode)
								&& supplierCode.equals(deputySupplierCode)
								&& supplierPlant.equals(deputySupplierPlant)
							) { //代行看板信息
							//代行看板单号是否需要合货单
							if (!dockCode.equals(deputyDockCode))
								retJSONObj.putOpt("AskMixSkid", "受入");
							else if (!orderNo.equals(deputyOrderNo))
								retJSONObj.putOpt("AskMixSkid", "订单号");
							else if (!shippingDock.equals(deputyShippingDock))
								retJSONObj.putOpt("AskMixSkid", "出荷场");
							else if (!palletCode.equals(deputyPCode))
								retJSONObj.putOpt("AskMixSkid", "P.Code");
							else {
								if (!InsertStockUpFromSkidResult(str, insertArgs, "0")) {
									retJSONObj.putOpt("states", false);
									retJSONObj.putOpt("msg", "看板数据写入失败");
									return JSUtil.wrapJsVar(retJSONObj);
								}
							}
						}
						else
							retJSONObj.putOpt("NoMixSkid", true);
					}
				}
				else if (!isInSkidResult && (skidNoKanbanInfo.trim().length() > 0)) { //看板伝票存在并伝票中存在有效货棚号且数据库中不存在备货结果
					// A plan skid number exists but no skid result does, so any stock-up row must
					// come from an earlier scan of this kanban.
					if (isInStockUpResult) {//与货物残卡货棚号重复扫描
						// A SCAN_FLAG of "0" on the newest row marks a repeat scan to be updated;
						// any other flag sends the page to skid adjustment with the plan's skid
						// number.
						if (scanFlag.equals("0")) {
							retJSONObj.putOpt("DuplicateScan", true);
							retJSONObj.putOpt("SkidCancel", "Update");
							retJSONObj.putOpt("OriginalSkidNo", skidNoKanbanInfo);
						}
						else {
							retJSONObj.putOpt("DuplicateScan", false);
							retJSONObj.putOpt("SkidAdjust", "KanbanInfo");
							retJSONObj.putOpt("OriginalSkidNo", skidNoKanbanInfo);
						}
					}
					else {
						retJSONObj.putOpt("DuplicateScan", false);
						retJSONObj.putOpt("SkidAdjust", "KanbanInfo");
						retJSONObj.putOpt("OriginalSkidNo", skidNoKanbanInfo);
					}
				}
				else if (!isInSkidResult && (skidNoKanbanInfo.trim().length() == 0)
						 && !isInStockUpResult){//看板伝票存在并伝票中不存在有效货棚号且数据库中不存在备货结果
					// No skid anywhere and no stock-up row, so this is a first scan that may join
					// the current mixed skid.
					retJSONObj.putOpt("DuplicateScan", false);
					
					deputyKanban = GetDeputyKanban();
					if (deputyKanban == null || deputyKanban.length == 0) {
						retJSONObj.putOpt("NoMixSkid", false);
						retJSONObj.putOpt("AskMixSkid", "");
						
						// After inserting from the plan, the full stock-up list is re-read so the
						// page can redraw the mixed skid.
						if (InsertStockUpFromKanbanInfo(str, insertArgs, "0")) {
							retJSONObj.putOpt("deputySupplierCode", supplierCode);
							retJSONObj.putOpt("deputySupplierPlant", supplierPlant);

							count = 0;
							// null criteria with "DESC" is how the whole list is requested here; a
							// null cursor is reported as a read failure.
							Cursor mixSkidCursor = GetDataFromStockUpResult(null, "DESC");
							if (mixSkidCursor != null){
								count = mixSkidCursor.getCount();
							}
							else {
								retJSONObj.putOpt("states", false);
								retJSONObj.putOpt("msg", "未取得备货一览信息。");
								return JSUtil.wrapJsVar(retJSONObj);
							}
							// An empty list after a successful insert is still reported as
							// success, with blank deputy supplier fields.
							if (count == 0) {
								retJSONObj.putOpt("states", true);
								retJSONObj.putOpt("count", count);
								retJSONObj.putOpt("deputySupplierCode", "");
								retJSONObj.putOpt("deputySupplierPlant", "");
								
								return JSUtil.wrapJsVar(retJSONObj);
							}
							else {
								// The cursor starts before the first row, so moveToNext visits
								// every row, including the first.
								while(mixSkidCursor.moveToNext()) {
									dataObj = new JSONObject();
									
									dataObj.put("KANBAN_GUID", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("KANBAN_GUID")));
									dataObj.put("SUPPLIER_CODE", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("SUPPLIER_CODE")));
									dataObj.put("SUPPLIER_PLANT", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("SUPPLIER_PLANT")));
									dataObj.put("SHIPPING_DOCK", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("SHIPPING_DOCK")));
									dataObj.put("DOCK_CODE", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("DOCK_CODE")));
									dataObj.put("PART_NO", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("PART_NO")));
									dataObj.put("KNBN_NO", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("KNBN_NO")));
									dataObj.put("ORDER_KANBAN_NO", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("ORDER_KANBAN_NO")));
									dataObj.put("INVOICE_NO", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("INVOICE_NO")));
									dataObj.put("ORDER_NO", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("ORDER_NO")));
									dataObj.put("PALLET_CODE", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("PALLET_CODE")));
									dataObj.put("LIFE_CYCLE", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("LIFE_CYCLE")));
									dataObj.put("SKID_NO", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("SKID_NO")));
									dataObj.put("SCAN_FLAG", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("SCAN_FLAG")));
									dataObj.put("MIXSKID_FLAG", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("MIXSKID_FLAG")));
									
									dataArray.put(dataObj);
								}

					    		retJSONObj.putOpt("data", dataArray);
								retJSONObj.putOpt("count", count);
								
								retJSONObj.putOpt("states", true);
								mixSkidCursor.close();
							}
						}
						else {
							retJSONObj.putOpt("states", false);
							retJSONObj.putOpt("msg", "看板数据写入失败");
							return JSUtil.wrapJsVar(retJSONObj);
						}
					}
					else {
						// Same deputy comparison as the cancelled-skid branch, except that a full
						// match inserts from the plan and returns the list.
						String deputyCompanyCode = deputyKanban[0].trim();
						String deputyRcvPlantCode = deputyKanban[1].trim();
						String deputySupplierCode = deputyKanban[2].trim();
						String deputySupplierPlant = deputyKanban[3].trim();
						String deputyShippingDock = deputyKanban[4].trim();
						String deputyDockCode = deputyKanban[5].trim();
						String deputyOrderNo = deputyKanban[6].trim();
						String deputyPCode = deputyKanban[7].trim();
						
						retJSONObj.putOpt("deputySupplierCode", deputySupplierCode);
						retJSONObj.putOpt("deputySupplierPlant", deputySupplierPlant);
						if (companyCode.equals(deputyCompanyCode)
							&& rcvPlantCode.equals(deputyRcvPlantCode)
							&& supplierCode.equals(deputySupplierCode)
							&& supplierPlant.equals(deputySupplierPlant)
							) { //代行看板信息
							//代行看板单号是否需要合货单
							retJSONObj.putOpt("NoMixSkid", false);
							// NoMixSkid is false because the identity fields matched; the first
							// differing field below names the mix question and skips the insert.
							if (!dockCode.equals(deputyDockCode))
								retJSONObj.putOpt("AskMixSkid", "受入");
							else if (!orderNo.equals(deputyOrderNo))
								retJSONObj.putOpt("AskMixSkid", "订单号");
							else if (!shippingDock.equals(deputyShippingDock))
								retJSONObj.putOpt("AskMixSkid", "出荷场");
							else if (!palletCode.equals(deputyPCode))
								retJSONObj.putOpt("AskMixSkid", "P.Code");
							else {
								// Every compared field matches, so the scan joins the deputy's
								// skid without asking.
								retJSONObj.putOpt("AskMixSkid", "");
								
								if (InsertStockUpFromKanbanInfo(str, insertArgs, "0")) {
									count = 0;
									// Re-reads all stock-up rows after the insert; count is the
									// number of rows and becomes the "count" key.
									Cursor mixSkidCursor = GetDataFromStockUpResult(null, "DESC");
									if (mixSkidCursor != null){
										count = mixSkidCursor.getCount();
									}
									else {
										retJSONObj.putOpt("states", false);
										retJSONObj.putOpt("msg", "未取得备货一览信息。");
										return JSUtil.wrapJsVar(retJSONObj);
									}
									if (count == 0) {
										retJSONObj.putOpt("states", true);
										retJSONObj.putOpt("count", count);
										retJSONObj.putOpt("deputySupplierCode", "");
										retJSONObj.putOpt("deputySupplierPlant", "");
										
										return JSUtil.wrapJsVar(retJSONObj);
									}
									else {
										while(mixSkidCursor.moveToNext()) {
											dataObj = new JSONObject();
											
											dataObj.put("KANBAN_GUID", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("KANBAN_GUID")));
											dataObj.put("SUPPLIER_CODE", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("SUPPLIER_CODE")));
											dataObj.put("SUPPLIER_PLANT", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("SUPPLIER_PLANT")));
											dataObj.put("SHIPPING_DOCK", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("SHIPPING_DOCK")));
											dataObj.put("DOCK_CODE", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("DOCK_CODE")));
											dataObj.put("PART_NO", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("PART_NO")));
											dataObj.put("KNBN_NO", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("KNBN_NO")));
											dataObj.put("ORDER_KANBAN_NO", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("ORDER_KANBAN_NO")));
											dataObj.put("INVOICE_NO", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("INVOICE_NO")));
											dataObj.put("ORDER_NO", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("ORDER_NO")));
											dataObj.put("PALLET_CODE", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("PALLET_CODE")));
											dataObj.put("LIFE_CYCLE", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("LIFE_CYCLE")));
											dataObj.put("SKID_NO", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("SKID_NO")));
											dataObj.put("SCAN_FLAG", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("SCAN_FLAG")));
											dataObj.put("MIXSKID_FLAG", mixSkidCursor.getString(mixSkidCursor.getColumnIndex("MIXSKID_FLAG")));
											
											dataArray.put(dataObj);
										}

							    		retJSONObj.putOpt("data", dataArray);
										retJSONObj.putOpt("count", count);
										
										// These replace the trimmed deputy values put earlier with
										// the raw array entries.
										retJSONObj.putOpt("deputySupplierCode", deputyKanban[2]);
										retJSONObj.putOpt("deputySupplierPlant", deputyKanban[3]);
										
										retJSONObj.putOpt("states", true);
										mixSkidCursor.close();
									}
								}
								else {
									retJSONObj.putOpt("states", false);
									retJSONObj.putOpt("msg", "看板数据写入失败");
									return JSUtil.wrapJsVar(retJSONObj);
								}
							}
						}
						else
							retJSONObj.putOpt("NoMixSkid", true);
					}

				}
				else if (!isInSkidResult && (skidNoKanbanInfo.trim().length() == 0)
				 && isInStockUpResult){//看板伝票存在并伝票中不存在有效货棚号且数据库中存在备货结果
					// No skid in the plan or results, but a stock-up row exists, so the scan is a
					// repeat and its row is to be deleted.
					retJSONObj.putOpt("DuplicateScan", true);
					retJSONObj.putOpt("SkidCancel", "Delete");
				}
				// Reached by every plan-found path that did not return early, including those that
				// only set flags.
				retJSONObj.putOpt("states", true);
			}
			// Early returns inside the try leave before this close.
			dbHelper.close();
		}
		catch(Exception ex) {
   	    	// Any exception, such as a JSONException from a missing index in array[0], becomes
   	    	// states false with its text as msg.
   	    	try {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
			} catch (JSONException e) {
				// If writing the exception fails, the JSON error is written instead; if that also
				// fails, the object is returned as it stands.
				try {
					retJSONObj.putOpt("states", false);
					retJSONObj.putOpt("msg", e.toString());
				} catch (JSONException e1) {
				}
			}
       }
        
		// Wraps the object with JSUtil.wrapJsVar so the web side receives it as a JavaScript
		// value.
		return JSUtil.wrapJsVar(retJSONObj);
    }
    
}
