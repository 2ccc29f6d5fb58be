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
import android.content.ContentValues;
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

/**
 * 这是一个StockUp插件接口。
 **/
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
		dbHelper = new DatabaseHelper(activity, Constant.DB_NAME, Constant.DB_VERSION);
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
				kanbanInfoCursor.close();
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
					skidResultCursor.close();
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
					stockUpResultCursor.close();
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
			// Early returns inside the try leave before this close; the finally below closes
			// the helper for them.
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
		finally {
			dbHelper.close();
		}
        
		// Wraps the object with JSUtil.wrapJsVar so the web side receives it as a JavaScript
		// value.
		return JSUtil.wrapJsVar(retJSONObj);
    }

	/*
	 * Handles one scanned kanban offline against a local SQLite store and returns a JSON verdict to
	 * the calling JavaScript page. KanbanScanProcessOffline reads the scanned fields and looks the
	 * kanban up first in the skid results, then in the stock-up results. From those two lookups it
	 * picks one of three outcomes. Only when the kanban is in neither table does it compare the scan
	 * with the deputy kanban, insert it and return the full stock-up list. The instance fields carry
	 * the lookup results from one step to the next within a call.
	 */
	/**
	 * Expects array[0] to be an array of fifteen strings in the order read below. Every reply
	 * reports "states", and a false state comes with a "msg" text, either a fixed message or the
	 * exception text.
	 */
	public String KanbanScanProcessOffline(IWebview pWebview, JSONArray array) {
		Activity activity = pWebview.getActivity();
		dbHelper = new DatabaseHelper(activity, Constant.DB_NAME, Constant.DB_VERSION);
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
				     curskid.close();
				     retJSONObj.putOpt("inSkidResult", false);
				 } else {
					 isInSkidResult = true;
					 retJSONObj.putOpt("inSkidResult", true);
					 // Only the first matching row is read, and its SKID_NO decides the
					 // isSkidCancel reply.
					 curskid.moveToFirst();
					 skidNoSkidResult = curskid.getString(curskid.getColumnIndex("SKID_NO"));
					 
					 // A blank or whitespace-only skid number is a cancelled skid: it reports
					 // isSkidCancel true and sets the field; any other value reports false.
					 if(skidNoSkidResult.trim().length() == 0) {
						 retJSONObj.putOpt("isSkidCancel", true);
						 isSkidCancel = true;
					 }
					 else {
						 retJSONObj.putOpt("isSkidCancel", false);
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
				     curstockup.close();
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
	} finally {
		dbHelper.close();
	}
			
			    // Reached after the outer catch or the normal path, and the object holds whatever
			    // keys were set before.
			    return JSUtil.wrapJsVar(retJSONObj);
	}

	/*
	 * Exposes two JavaScript-callable actions that read stock-up rows from the local SQLite database
	 * "ext-logistics.db" and return them to the web view as one wrapped JSON object. Each action opens
	 * the helper and database fields, gets a cursor from GetDataFromStockUpResult in "DESC" order, and
	 * copies fifteen named columns per row into a "data" array. It then adds the row count and a
	 * deputy supplier code and plant taken from GetDeputyKanban. GetStockUpDataFromSkid first loads
	 * stock-up data from either a skid result or a kanban plan, depending on a table name it receives.
	 * Every reply carries "states", and failures also carry "msg".
	 */
	/**
	 * Argument element 0, if it is an array, must hold at least eight strings, which become the
	 * query parameters; otherwise the query gets null parameters. Any exception, including a
	 * JSONException from a shorter array, becomes states false with the exception text as msg.
	 */
	public String GetStockUpData(IWebview webview, JSONArray array) {
		Activity activity = webview.getActivity();   
		dbHelper = new DatabaseHelper(activity, Constant.DB_NAME, Constant.DB_VERSION);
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
				mCursor.close();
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
		} finally {
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}	
	
	/**
	 * Argument element 0 must be [tableName, skidNo, userName]. "SkidResult" loads rows for the
	 * skid, and "KanbanInfo" loads them from the kanban plan using userName. Any other name skips
	 * loading and only lists the rows already stored.
	 */
	public String GetStockUpDataFromSkid(IWebview webview, JSONArray array) {
		Activity activity = webview.getActivity();   
		dbHelper = new DatabaseHelper(activity, Constant.DB_NAME, Constant.DB_VERSION);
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
				mCursor.close();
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

	/*
	 * Native plugin code that manages the local stock-up result table AppStockUpResult in the SQLite
	 * database ext-logistics.db. StockUpCancel opens the database into the shared dbHelper and db
	 * fields. It applies a JSON list of cancellations inside one transaction, then reads the remaining
	 * stock-up rows and returns them with deputy supplier fields as a wrapped JSON string, closing the
	 * helper at the end. The two private methods rebuild AppStockUpResult from either AppSkidResult or
	 * AppKanbanInfo for one skid number. They use the db field, so it must already be open, and each
	 * runs its own transaction and reports failure as false instead of throwing.
	 */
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
        dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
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
                    cursorResult.close();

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
                    String[] deputyKanban = GetDeputyKanban();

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
                    if (deputyKanban != null) {
                        retJSONObj.putOpt("deputySupplierCode", deputyKanban[2]);
                        retJSONObj.putOpt("deputySupplierPlant", deputyKanban[3]);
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

	/*
	 * Builds stock-up records in the local ext-logistics.db SQLite database when a webview asks for
	 * them, and answers with a JSON string that lists every row of AppStockUpResult. Both public entry
	 * points open a fresh DatabaseHelper and store its database in the shared db field. Each then
	 * inserts through a helper chosen from its input, reads all stock-up rows newest-first, and adds a
	 * representative supplier code and plant taken from the earliest unscanned row. The private query
	 * helpers all read the db field, so they work only after the open at the start of an entry point
	 * and before the dbHelper.close() in its finally block. Every outcome, exceptions included, comes
	 * back as a wrapped JSON object whose states key tells whether it succeeded.
	 */
    /**
     * 
     * desc：InsertStockUpData( 入参JSONArray：[[array1,array2,,,Tag]] )
     * @param array 第一个元素：
     * 0~7:检索用Kanban信息，8:插入用追加值，
     * 9:备货来源（KanbanInfo/其他）
     * 10:是否混载标识（MixSkid=混载）
     * @return 
     * 成功返回：{"states":true,"count":n,"data":[...],"deputySupplierCode":...,"deputySupplierPlant":...}，失败返回：{"states":false,"msg":"具体失败原因"}
     */
    public String InsertStockUpData(IWebview pWebview, JSONArray array) {
    	
    	Activity activity = pWebview.getActivity();
    	Boolean retBoo = true;
    	
    	dbHelper = new DatabaseHelper(activity, Constant.DB_NAME,	Constant.DB_VERSION);
        
        // Sets the shared db field that GetDataFromStockUpResult and GetDeputyKanban read later in
        // this same call.
        db = dbHelper.getReadableDatabase();
        
        //返回值
        JSONObject retJSONObj = new JSONObject();
        //存入检索数据
        JSONArray retArray = new JSONArray();
        //数据列
        JSONObject columnJSONObj = new JSONObject();
        //取得Where条件
        String[] selectionArgs1 = null;
        String[] selectionArgs2 = null;
        //是否混载标识
        String mixSkidFlag = "0";
        
        // optJSONArray returns null when element 0 is missing or is not an array. The getString
        // calls below then throw, and the catch block turns that into states false with the
        // exception text as msg.
        JSONArray wparams = array.optJSONArray(0);
        
        // Inside the try, wparams is split into an eight-value search key from elements 0-7 and a
        // nine-value insert list that puts element 8 first and then repeats 0-7. For example,
        // [S,P,D,K,PN,OK,INV,ORD,X,...] gives [S,P,D,K,PN,OK,INV,ORD] and
        // [X,S,P,D,K,PN,OK,INV,ORD]. Fewer than eleven elements makes getString throw
        // JSONException.
        try {
        	
        	//selectionArgs1列表值的取得
        	selectionArgs1 = new String[] {wparams.getString(0),wparams.getString(1),wparams.getString(2),wparams.getString(3),wparams.getString(4),wparams.getString(5),wparams.getString(6),wparams.getString(7)};
        	//插入用selectionArgs2列表值的取得
        	selectionArgs2 = new String[] {wparams.getString(8),wparams.getString(0),wparams.getString(1),wparams.getString(2),wparams.getString(3),wparams.getString(4),wparams.getString(5),wparams.getString(6),wparams.getString(7)};
        	//取得备货来源
        	String stockUpPath = wparams.getString(9);
        	//判断是否混载 MixSkid=混载
        	if(wparams.getString(10).equals("MixSkid")){
        		// Only the exact, case-sensitive text MixSkid switches the flag to 2. Any other
        		// value, mixskid for example, leaves it at 0.
        		mixSkidFlag = "2";
        	}
        	
        	//备货来源为KanbanInfo时按照KANBAN方式备货
        	if(stockUpPath.equals("KanbanInfo")){
        	//生成备货数据
        	boolean insertTrue = InsertStockUpFromKanbanInfo(selectionArgs1, selectionArgs2,mixSkidFlag);
        		
        		// A false result from the insert helper ends the call before any query runs. The
        		// answer is states false with a fixed message and no count or data.
        		if(!insertTrue){
    				columnJSONObj.putOpt("states", false);
    				columnJSONObj.putOpt("msg", "生成备货数据失败。");
    				retJSONObj = columnJSONObj;
    				return JSUtil.wrapJsVar(retJSONObj);
    			}
        		
        	}else {
        		//生成备货数据
            	boolean TrueMix = InsertStockUpFromSkidResult(selectionArgs1, selectionArgs2,mixSkidFlag);
        		
        		// Reached for every source value other than exactly KanbanInfo. A failure answers
        		// the same way as in the KanbanInfo branch.
        		if(!TrueMix){
    				columnJSONObj.putOpt("states", false);
    				columnJSONObj.putOpt("msg", "生成备货数据失败。");
    				retJSONObj = columnJSONObj;
    				return JSUtil.wrapJsVar(retJSONObj);
    			}
        		
        	}
        	
            //从备货一览表中取数据
            Cursor stockUpResultCursor = null;
        	
        	// Passing null reads every row of AppStockUpResult, newest scan time first, not only
        	// the rows this call inserted, so the response always lists the whole table.
        	stockUpResultCursor = GetDataFromStockUpResult(null,"DESC");
    		int iCount = stockUpResultCursor.getCount();
    			
    		if (stockUpResultCursor == null) {
    			retBoo = false;
    			columnJSONObj.putOpt("states", retBoo);
				columnJSONObj.putOpt("deputySupplierCode", "");
				columnJSONObj.putOpt("deputySupplierPlant", "");
				columnJSONObj.putOpt("msg", "未取得备货一览信息。");
				retJSONObj = columnJSONObj;
				return JSUtil.wrapJsVar(retJSONObj);
			} else if (iCount == 0) {
				stockUpResultCursor.close();
				// An empty table still counts as success: states true and count 0, with no data
				// key in the answer.
				columnJSONObj.putOpt("states", retBoo);
				columnJSONObj.putOpt("count", 0);
				columnJSONObj.putOpt("deputySupplierCode", "");
				columnJSONObj.putOpt("deputySupplierPlant", "");				
				retJSONObj = columnJSONObj;
				return JSUtil.wrapJsVar(retJSONObj);
			} else {
				
				// 取得代表看板信息
				String[] repInfo = GetDeputyKanban();
				
				// Copies fifteen of the cursor's columns into one JSON object per row.
				// COMPANY_CODE and RCV_PLANT_CODE are selected but not sent back.
				while (stockUpResultCursor.moveToNext()) {
					JSONObject endObject = new JSONObject();
					
					endObject.put("KANBAN_GUID", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("KANBAN_GUID")));
					endObject.put("SUPPLIER_CODE", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("SUPPLIER_CODE")));
					endObject.put("SUPPLIER_PLANT", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("SUPPLIER_PLANT")));
					endObject.put("SHIPPING_DOCK", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("SHIPPING_DOCK")));
					endObject.put("DOCK_CODE", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("DOCK_CODE")));
					endObject.put("PART_NO", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("PART_NO")));
					endObject.put("KNBN_NO", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("KNBN_NO")));
					endObject.put("ORDER_KANBAN_NO", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("ORDER_KANBAN_NO")));
					endObject.put("INVOICE_NO", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("INVOICE_NO")));
					endObject.put("ORDER_NO", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("ORDER_NO")));
					endObject.put("PALLET_CODE", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("PALLET_CODE")));
					endObject.put("LIFE_CYCLE", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("LIFE_CYCLE")));
					endObject.put("SKID_NO", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("SKID_NO")));
					endObject.put("SCAN_FLAG", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("SCAN_FLAG")));
					endObject.put("MIXSKID_FLAG", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("MIXSKID_FLAG")));
					retArray.put(endObject);
				}
				
				
				retJSONObj.putOpt("data", retArray);
				retJSONObj.putOpt("count", iCount);
				// GetDeputyKanban returns null when no row has SCAN_FLAG 0, for instance when
				// every row is already scanned. The header fields then fall back to empty strings.
				if(repInfo !=null)
				{
					// In the array GetDeputyKanban builds, index 2 is SUPPLIER_CODE and index 3 is
					// SUPPLIER_PLANT.
					retJSONObj.putOpt("deputySupplierCode", repInfo[2]);
					retJSONObj.putOpt("deputySupplierPlant", repInfo[3]);
				}else
				{
					retJSONObj.putOpt("deputySupplierCode", "");
					retJSONObj.putOpt("deputySupplierPlant", "");
				}
				retJSONObj.putOpt("states", true);
				stockUpResultCursor.close();
			}  
			return JSUtil.wrapJsVar(retJSONObj);
        } catch (Exception ex) {
        	// retJSONObj is reused here, so any keys put before the exception remain next to
        	// states false and msg.
        	try {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
			} catch (JSONException e) {
			}
            return JSUtil.wrapJsVar(retJSONObj);
        } finally {
            // Runs on every return path, so each call opens and closes its own helper. The shared
            // db field is left referring to the closed database until the next call replaces it.
            dbHelper.close();
        }
    }
    
    /**
     * 
     * desc：InsertStockUpDataFromScan( 入参JSONArray：[[array1,array2,,,Tag]] )
     * 			根据扫描数据生成备货数据
     * @param array
     *            第一个元素：0~14 插入用Kanban数值，15:是否混载标识（MixSkid=混载）
	 * @return 
	 * 			成功返回：{"states":true,"count":n,"data":[...],"deputySupplierCode":...,"deputySupplierPlant":...}，失败返回：{"states":false,"msg":"具体失败原因"}
     */
    public String InsertStockUpDataFromScan(IWebview pWebview, JSONArray array) {
    	
    	Activity activity = pWebview.getActivity();
    	Boolean retBoo = true;
    	dbHelper = new DatabaseHelper(activity, Constant.DB_NAME,	Constant.DB_VERSION);
        
        // Same per-call open as InsertStockUpData. The shared db must be set before the query
        // helpers below run.
        db = dbHelper.getReadableDatabase();
        
        //返回值
        JSONObject retJSONObj = new JSONObject();
        //存入检索数据
        JSONArray retArray = new JSONArray();
        //数据列
        JSONObject columnJSONObj = new JSONObject();
        //插入用数值
        String[] selectionArgs = null;
        //是否混载标识
        String mixSkidFlag = "0";

        // As in InsertStockUpData, a missing or non-array element 0 makes the getString calls
        // throw into the catch block.
        JSONArray wparams = array.optJSONArray(0);
        
        // Elements 0 to 14 go to the insert helper unchanged and in order, and element 15 is the
        // mix flag. The input therefore needs at least sixteen elements, or getString throws
        // JSONException.
        try {
        	
        	//值赋值
        	selectionArgs = new String[] {wparams.getString(0),wparams.getString(1),wparams.getString(2),wparams.getString(3),wparams.getString(4),wparams.getString(5),wparams.getString(6),wparams.getString(7),wparams.getString(8),wparams.getString(9),wparams.getString(10),wparams.getString(11),wparams.getString(12),wparams.getString(13),wparams.getString(14)};
        	//判断是否混载 MixSkid=混载
        	if(wparams.getString(15).equals("MixSkid")){
        		// Same rule as the other entry point: exactly MixSkid gives 2, and anything else
        		// keeps 0.
        		mixSkidFlag = "2";
        	}
        				
        	//根据扫描数据生成备货数据
        	boolean insertTrue = InsertStockUpFromScan(selectionArgs,mixSkidFlag);
        		
        	// No query runs when the insert reports failure; the caller gets states false and the
        	// fixed message.
        	if(!insertTrue){
				columnJSONObj.putOpt("states", false);
				columnJSONObj.putOpt("msg", "生成备货数据失败。");
				retJSONObj = columnJSONObj;
				return JSUtil.wrapJsVar(retJSONObj);
			}
            //从备货一览表中取数据
            Cursor stockUpResultCursor = null;
        	
        	// From here on the flow matches InsertStockUpData: the whole table newest first, plus
        	// the representative header fields.
        	stockUpResultCursor = GetDataFromStockUpResult(null,"DESC");
    		int iCount = stockUpResultCursor.getCount();
    			
    		if (stockUpResultCursor == null) {
				columnJSONObj.putOpt("states", false);
				columnJSONObj.putOpt("deputySupplierCode", "");
				columnJSONObj.putOpt("deputySupplierPlant", "");
				columnJSONObj.putOpt("msg", "未取得备货一览信息。");
				retJSONObj = columnJSONObj;
				return JSUtil.wrapJsVar(retJSONObj);
			} else if (iCount == 0) {
				stockUpResultCursor.close();
				columnJSONObj.putOpt("states", retBoo);
				columnJSONObj.putOpt("count", 0);
				columnJSONObj.putOpt("deputySupplierCode", "");
				columnJSONObj.putOpt("deputySupplierPlant", "");				
				retJSONObj = columnJSONObj;
				return JSUtil.wrapJsVar(retJSONObj);
			} else {
				
				
				//取得代表看板信息
				String[] repInfo = GetDeputyKanban();
				
				while (stockUpResultCursor.moveToNext()) {
					JSONObject endObject = new JSONObject();
					
					endObject.put("KANBAN_GUID", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("KANBAN_GUID")));
					endObject.put("SUPPLIER_CODE", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("SUPPLIER_CODE")));
					endObject.put("SUPPLIER_PLANT", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("SUPPLIER_PLANT")));
					endObject.put("SHIPPING_DOCK", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("SHIPPING_DOCK")));
					endObject.put("DOCK_CODE", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("DOCK_CODE")));
					endObject.put("PART_NO", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("PART_NO")));
					endObject.put("KNBN_NO", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("KNBN_NO")));
					endObject.put("ORDER_KANBAN_NO", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("ORDER_KANBAN_NO")));
					endObject.put("INVOICE_NO", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("INVOICE_NO")));
					endObject.put("ORDER_NO", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("ORDER_NO")));
					endObject.put("PALLET_CODE", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("PALLET_CODE")));
					endObject.put("LIFE_CYCLE", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("LIFE_CYCLE")));
					endObject.put("SKID_NO", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("SKID_NO")));
					endObject.put("SCAN_FLAG", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("SCAN_FLAG")));
					endObject.put("MIXSKID_FLAG", stockUpResultCursor.getString(stockUpResultCursor.getColumnIndex("MIXSKID_FLAG")));
					retArray.put(endObject);
				}
				
				
				retJSONObj.putOpt("data", retArray);
				retJSONObj.putOpt("count", iCount);
				// A null representative gives empty header strings, the same as in
				// InsertStockUpData.
				if(repInfo !=null)
				{
					retJSONObj.putOpt("deputySupplierCode", repInfo[2]);
					retJSONObj.putOpt("deputySupplierPlant", repInfo[3]);
				}else
				{
					retJSONObj.putOpt("deputySupplierCode", "");
					retJSONObj.putOpt("deputySupplierPlant", "");
				}
				retJSONObj.putOpt("states", true);
				stockUpResultCursor.close();
			}  
			return JSUtil.wrapJsVar(retJSONObj);
        } catch (Exception ex) {
        	try {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
			} catch (JSONException e) {
			}
            return JSUtil.wrapJsVar(retJSONObj);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * 
     * desc：GetDataFromStockUpResult(到表AppStockUpResult中取记录)
     * args：selectionArgs 检索条件（为空时取全部记录），sortType：SCAN_TIME排序方式
     * @return 
     */
    private Cursor GetDataFromStockUpResult(String[] selectionArgs,String sortType){
    	try {
	         	String[] columns = new String[] { 
	         			"KANBAN_GUID",
	         			"SUPPLIER_CODE",
	         			"SUPPLIER_PLANT",
	         			"SHIPPING_DOCK",
	         			"COMPANY_CODE",
	         			"RCV_PLANT_CODE",
	         			"DOCK_CODE",
	         			"PART_NO",
	         			"KNBN_NO",
	         			"ORDER_KANBAN_NO",
	         			"INVOICE_NO",
	         			"ORDER_NO",
	         			"PALLET_CODE", 
	         			"LIFE_CYCLE", 
	         			"SKID_NO",
	         			"SCAN_FLAG",
	         			"MIXSKID_FLAG"};
	         	// sortType is appended as written, so the callers' DESC yields SCAN_TIME DESC,
	         	// while ASC would list the oldest first.
	         	String orderBy = "SCAN_TIME " + sortType ;
	         	
	         	Cursor cc;
	         	// Null or empty arguments select the whole table with no row limit.
	         	if(selectionArgs==null||selectionArgs.length==0)
	         	{
	         		 cc = db.query(false, "AppStockUpResult", columns, 
	             			null,
	             			null, null, null,
	             			orderBy, null);	         		
	         	}else {

	             	// The eight placeholders bind by position: supplier code, supplier plant,
	             	// shipping dock, dock, part number, order kanban number, invoice number, order
	             	// number. This is the same order as elements 0-7 of the InsertStockUpData
	             	// input.
	             	String selection = "SUPPLIER_CODE =?" + " AND " + "SUPPLIER_PLANT =?"
	             			+ " AND " + "SHIPPING_DOCK =?" + " AND " + "DOCK_CODE =?"
	             			+ " AND " + "PART_NO =?" + " AND " + "ORDER_KANBAN_NO =?"
	             			+ " AND " + "INVOICE_NO =?" + " AND " + "ORDER_NO =? "
	             			;
	         		
	                 // With a key, limit 1 returns at most one matching row: the newest or the
	                 // oldest, depending on sortType.
	                 cc = db.query(false, "AppStockUpResult", columns, 
	             			selection,
	             			selectionArgs,
	             			null, null,
	             			orderBy, "1");        		
	         	}

                // The returned cursor belongs to the caller, which must close it.
                return cc;    		
        } catch (Exception ex) {
            // Exceptions pass unchanged to the public entry point's catch block, which reports
            // them as states false.
            throw ex;
        }
    }
    

    
    /**
     * 
     * desc：GetDataFromKanbanInfo(到表AppKanbanInfo中取记录)
     * args：selectionArgs 供应商、工厂、道口、DOCK、部品番号、看板号、发票号、订单号
     * @return 
     */
    private Cursor GetDataFromKanbanInfo(String[] selectionArgs){
    	try {
	         	String[] columns = new String[] { "KANBAN_GUID",  "SUPPLIER_CODE",  "SUPPLIER_PLANT", "SHIPPING_DOCK", 
	         			"COMPANY_CODE",  "RCV_PLANT_CODE",  "DOCK_CODE",  "PART_NO",  "ORDER_KANBAN_NO",  
	         			"INVOICE_NO",  "ORDER_NO",  "PALLET_CODE", "LIFE_CYCLE",  "SKID_NO", "MIXSKID_FLAG"};
                
	         	String orderBy = "SUPPLIER_CODE,SUPPLIER_PLANT,SHIPPING_DOCK,DOCK_CODE,PART_NO,ORDER_KANBAN_NO,INVOICE_NO,ORDER_NO";
	         	String selection = "SUPPLIER_CODE =?" + " AND " + "SUPPLIER_PLANT =?"
	         			+ " AND " + "SHIPPING_DOCK =?" + " AND " + "DOCK_CODE =?" 
	         			+ " AND " + "PART_NO =?" + " AND " + "ORDER_KANBAN_NO =?"
		         		+ " AND " + "INVOICE_NO =?" + " AND " + "ORDER_NO =?";
	                
                // Looks up at most one AppKanbanInfo row whose eight key columns all equal
                // selectionArgs, in the same positional order as GetDataFromStockUpResult. Its
                // column list has no KNBN_NO or SCAN_FLAG.
                Cursor cc = db.query(false, "AppKanbanInfo", columns, selection,
                                     selectionArgs, null, null,
                                     orderBy, "1");
                // The caller owns the returned cursor and must close it.
                return cc;    		
        } catch (Exception ex) {
            throw ex;
        }
    }
    
    /**
     * 
     * desc：GetDataFromSkidResult(到表AppSkidResult中取记录)
     * args：selectionArgs 供应商、工厂、道口、DOCK、部品番号、看板号、发票号、订单号
     * @return 
     */
    private Cursor GetDataFromSkidResult(String[] selectionArgs){
    	try {
	         	String[] columns = new String[] { 
	         			"KANBAN_GUID",
	         			"SUPPLIER_CODE",
	         			"SUPPLIER_PLANT",
	         			"SHIPPING_DOCK",
	         			"DOCK_CODE",
	         			"PART_NO",
	         			"ORDER_KANBAN_NO",
	         			"INVOICE_NO",
	         			"ORDER_NO",
	         			"PALLET_CODE", 
	         			"LIFE_CYCLE", 
	         			"SKID_NO",
	         			"MIXSKID_FLAG"};
                
	         	String orderBy = "SUPPLIER_CODE,SUPPLIER_PLANT,SHIPPING_DOCK,DOCK_CODE,PART_NO,ORDER_KANBAN_NO,INVOICE_NO,ORDER_NO";
	         	String selection = "SUPPLIER_CODE =?" + " AND " + "SUPPLIER_PLANT =?"
	         			+ " AND " + "SHIPPING_DOCK =?" + " AND " + "DOCK_CODE =?" 
	         			+ " AND " + "PART_NO =?" + " AND " + "ORDER_KANBAN_NO =?"
		         		+ " AND " + "INVOICE_NO =?" + " AND " + "ORDER_NO =?";
	                
                // Same eight-key, one-row lookup against AppSkidResult. These columns also leave
                // out COMPANY_CODE and RCV_PLANT_CODE.
                Cursor cc = db.query(false, "AppSkidResult", columns, selection,
                                     selectionArgs, null, null,
                                     orderBy, "1");
                return cc;    		
        } catch (Exception ex) {
            throw ex;
        }
    }
    
    /**
     * 
     * desc：GetDeputyKanban(取得代表看板作为备货表头显示：未扫描记录中扫描时间最早的一条)
     * @return 0:COMPANY_CODE，1:RCV_PLANT_CODE，2:SUPPLIER_CODE，3:SUPPLIER_PLANT，4:SHIPPING_DOCK，5:DOCK_CODE，6:ORDER_NO，7:PALLET_CODE；无记录时返回null
     */
    private String[] GetDeputyKanban(){
        	
        try {
        	String[] columns = new String[] { 
        			"KANBAN_GUID",
        			"SUPPLIER_CODE",
        			"SUPPLIER_PLANT",
        			"SHIPPING_DOCK",
        			"COMPANY_CODE",
        			"RCV_PLANT_CODE",
        			"DOCK_CODE",
        			"PART_NO",
        			"KNBN_NO",
        			"ORDER_KANBAN_NO",
        			"INVOICE_NO",
        			"ORDER_NO",
        			"PALLET_CODE", 
        			"LIFE_CYCLE", 
        			"SKID_NO",
        			"SCAN_FLAG",
        			"MIXSKID_FLAG"};
            
        	// Ascending scan time with limit 1 picks the earliest row still marked unscanned.
        	String orderBy = "SCAN_TIME ASC";
        	
        	// SCAN_FLAG is compared with the text '0', so only rows holding exactly that value
        	// qualify.
        	String selection = "SCAN_FLAG = '0' ";
                
        	Cursor cc = db.query(false, "AppStockUpResult", columns, selection,
                             null, null
                             , null,
                             orderBy, "1");
        	String[] deputyInfo = null; 
            // With no match the method returns null rather than an empty array. The callers check
            // for null before reading indexes 2 and 3.
            if (cc.getCount() > 0) {
            	cc.moveToFirst();
            	deputyInfo = new String[8];
            	// trim is called on each value, so a NULL in any of these eight columns throws,
            	// and the public callers report that as states false.
            	deputyInfo[0] = cc.getString(cc.getColumnIndex("COMPANY_CODE")).trim();
            	deputyInfo[1] = cc.getString(cc.getColumnIndex("RCV_PLANT_CODE")).trim();
            	deputyInfo[2] = cc.getString(cc.getColumnIndex("SUPPLIER_CODE")).trim();
            	deputyInfo[3] = cc.getString(cc.getColumnIndex("SUPPLIER_PLANT")).trim();
            	deputyInfo[4] = cc.getString(cc.getColumnIndex("SHIPPING_DOCK")).trim();
            	deputyInfo[5] = cc.getString(cc.getColumnIndex("DOCK_CODE")).trim();
            	deputyInfo[6] = cc.getString(cc.getColumnIndex("ORDER_NO")).trim();
            	deputyInfo[7] = cc.getString(cc.getColumnIndex("PALLET_CODE")).trim();
            }
            
            // The cursor is closed here because only the copied strings leave the method.
            cc.close();   
            return deputyInfo; 
        } catch (Exception ex) {
            throw ex;
        }
    } 

	/*
	 * Copies stock-up records into the local SQLite table AppStockUpResult, in a plugin class built on
	 * the DCloud StandardFeature base. Each of the three private helpers runs in one transaction on
	 * the shared db field. Two of them first delete any result rows with the same eight-column key,
	 * then copy at most one matching row from AppKanbanInfo or AppSkidResult. The third inserts one
	 * row built from caller-supplied values. Every inserted row gets SCAN_FLAG '0' and the current
	 * local time as SCAN_TIME, and each helper returns true only when its transaction was marked
	 * successful.
	 */
	/**
	 * deleteWhereArgs needs eight values in the order of the delete filter below. insertWhereArgs
	 * needs nine: STOCKUP_USER first, then the same eight key values in that order. For example,
	 * with key values k1..k8 and user u, deleteWhereArgs is {k1..k8} and insertWhereArgs is {u,
	 * k1..k8}.
	 */
	private Boolean InsertStockUpFromKanbanInfo(String[] deleteWhereArgs, String[] insertWhereArgs, String mixSkid)
	{
		Boolean result = false;

		try
		{
			// The delete and the insert share this transaction, so if the insert fails, the
			// rollback in endTransaction also restores the deleted rows.
			db.beginTransaction();

			String deleteWhere = "SUPPLIER_CODE =? AND SUPPLIER_PLANT =? AND SHIPPING_DOCK =? AND DOCK_CODE =? AND PART_NO =? AND ORDER_KANBAN_NO =? AND INVOICE_NO =? AND ORDER_NO =? ";
			// Clears earlier results for this key first, so repeated calls leave at most one row
			// per key instead of piling up duplicates.
			db.delete("AppStockUpResult", deleteWhere, deleteWhereArgs);

			String insertStockUpResultSQL = "";
			insertStockUpResultSQL += "INSERT INTO AppStockUpResult( ";
			insertStockUpResultSQL += "KANBAN_GUID, ";
			insertStockUpResultSQL += "SUPPLIER_CODE, ";
			insertStockUpResultSQL += "SUPPLIER_PLANT, ";
			insertStockUpResultSQL += "SHIPPING_DOCK, ";
			insertStockUpResultSQL += "COMPANY_CODE, ";
			insertStockUpResultSQL += "RCV_PLANT_CODE, ";
			insertStockUpResultSQL += "DOCK_CODE, ";
			insertStockUpResultSQL += "PART_NO, ";
			insertStockUpResultSQL += "QTY_PER_CONTAINER, ";
			insertStockUpResultSQL += "KNBN_NO, ";
			insertStockUpResultSQL += "ORDER_KANBAN_NO, ";
			insertStockUpResultSQL += "INVOICE_NO, ";
			insertStockUpResultSQL += "ORDER_NO, ";
			insertStockUpResultSQL += "PALLET_CODE, ";
			insertStockUpResultSQL += "LIFE_CYCLE, ";
			insertStockUpResultSQL += "SKID_NO, ";
			insertStockUpResultSQL += "SCAN_FLAG, ";
			insertStockUpResultSQL += "MIXSKID_FLAG, ";
			insertStockUpResultSQL += "STOCKUP_USER, ";
			insertStockUpResultSQL += "SCAN_TIME ";
			insertStockUpResultSQL += ") ";
			
			insertStockUpResultSQL += "SELECT ";
			insertStockUpResultSQL += "KANBAN_GUID, ";
			insertStockUpResultSQL += "SUPPLIER_CODE, ";
			insertStockUpResultSQL += "SUPPLIER_PLANT, ";
			insertStockUpResultSQL += "SHIPPING_DOCK, ";
			insertStockUpResultSQL += "COMPANY_CODE, ";
			insertStockUpResultSQL += "RCV_PLANT_CODE, ";
			insertStockUpResultSQL += "DOCK_CODE, ";
			insertStockUpResultSQL += "PART_NO, ";
			insertStockUpResultSQL += "QTY_PER_CONTAINER, ";
			insertStockUpResultSQL += "KNBN_NO, ";
			insertStockUpResultSQL += "ORDER_KANBAN_NO, ";
			insertStockUpResultSQL += "INVOICE_NO, ";
			insertStockUpResultSQL += "ORDER_NO, ";
			insertStockUpResultSQL += "PALLET_CODE, ";
			insertStockUpResultSQL += "LIFE_CYCLE, ";
			insertStockUpResultSQL += "SKID_NO, ";
			// The copied row keeps the source columns but always starts with SCAN_FLAG '0',
			// whatever flag an earlier result row had.
			insertStockUpResultSQL += "'0' AS SCAN_FLAG, ";
			insertStockUpResultSQL += "? AS MIXSKID_FLAG, ";
			insertStockUpResultSQL += "? AS STOCKUP_USER, ";
			// SQLite writes this as local wall-clock text such as 2000-01-31 08:15:00, not as UTC.
			insertStockUpResultSQL += "datetime('now', 'localtime') AS SCAN_TIME ";
			insertStockUpResultSQL += "FROM AppKanbanInfo ";
			insertStockUpResultSQL += "WHERE ";
			insertStockUpResultSQL += "AppKanbanInfo.SUPPLIER_CODE =? ";
			insertStockUpResultSQL += "AND AppKanbanInfo.SUPPLIER_PLANT =? ";
			insertStockUpResultSQL += "AND AppKanbanInfo.SHIPPING_DOCK =? ";
			insertStockUpResultSQL += "AND AppKanbanInfo.DOCK_CODE =? ";
			insertStockUpResultSQL += "AND AppKanbanInfo.PART_NO =? ";
			insertStockUpResultSQL += "AND AppKanbanInfo.ORDER_KANBAN_NO =? ";
			insertStockUpResultSQL += "AND AppKanbanInfo.INVOICE_NO =? ";
			insertStockUpResultSQL += "AND AppKanbanInfo.ORDER_NO =? ";
			insertStockUpResultSQL += "ORDER BY SUPPLIER_CODE,SUPPLIER_PLANT,SHIPPING_DOCK,DOCK_CODE,PART_NO,ORDER_KANBAN_NO,INVOICE_NO,ORDER_NO ";
			// At most one source row is copied; when no AppKanbanInfo row matches, the delete
			// still commits and the method returns true with no new row.
			insertStockUpResultSQL += "LIMIT 1 ";

			// The MIXSKID_FLAG placeholder comes before all other placeholders
			String[] bindArgs = new String[insertWhereArgs.length + 1];
			// String.valueOf turns a null mixSkid into the text "null" rather than SQL NULL.
			bindArgs[0] = String.valueOf(mixSkid);
			System.arraycopy(insertWhereArgs, 0, bindArgs, 1, insertWhereArgs.length);
			
			db.execSQL(insertStockUpResultSQL, bindArgs);

			// Placed after execSQL so that an exception from either statement skips it, and
			// endTransaction then rolls everything back.
			db.setTransactionSuccessful();

			result = true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			// Runs on every path; it commits only if setTransactionSuccessful was reached, and
			// otherwise undoes both the delete and the insert.
			db.endTransaction();
			// Any failure is reported as false instead of being thrown
			return result;
		}
	}

	/**
	 * values must hold 15 entries: the 14 columns from KANBAN_GUID to PALLET_CODE in column order,
	 * then STOCKUP_USER. With fewer than 14, the first arraycopy throws and the method returns
	 * false.
	 */
	private Boolean InsertStockUpFromScan(String[] values, String mixSkid)
	{
		Boolean result = false;

		try
		{
			db.beginTransaction();

			String insertStockUpResultSQL = "";
			insertStockUpResultSQL += "INSERT INTO AppStockUpResult( ";
			insertStockUpResultSQL += "KANBAN_GUID, ";
			insertStockUpResultSQL += "SUPPLIER_CODE, ";
			insertStockUpResultSQL += "SUPPLIER_PLANT, ";
			insertStockUpResultSQL += "SHIPPING_DOCK, ";
			insertStockUpResultSQL += "COMPANY_CODE, ";
			insertStockUpResultSQL += "RCV_PLANT_CODE, ";
			insertStockUpResultSQL += "DOCK_CODE, ";
			insertStockUpResultSQL += "PART_NO, ";
			insertStockUpResultSQL += "QTY_PER_CONTAINER, ";
			insertStockUpResultSQL += "KNBN_NO, ";
			insertStockUpResultSQL += "ORDER_KANBAN_NO, ";
			insertStockUpResultSQL += "INVOICE_NO, ";
			insertStockUpResultSQL += "ORDER_NO, ";
			insertStockUpResultSQL += "PALLET_CODE, ";
			insertStockUpResultSQL += "LIFE_CYCLE, ";
			insertStockUpResultSQL += "SKID_NO, ";
			insertStockUpResultSQL += "SCAN_FLAG, ";
			insertStockUpResultSQL += "MIXSKID_FLAG, ";
			insertStockUpResultSQL += "STOCKUP_USER, ";
			insertStockUpResultSQL += "SCAN_TIME ";
			insertStockUpResultSQL += ") ";
			insertStockUpResultSQL += "VALUES(";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			// LIFE_CYCLE and SKID_NO are always stored as empty strings and SCAN_FLAG as '0'; none
			// of these three come from values.
			insertStockUpResultSQL += "'',";
			insertStockUpResultSQL += "'',";
			insertStockUpResultSQL += "'0',";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?, ";
			insertStockUpResultSQL += "datetime('now', 'localtime') ";
			insertStockUpResultSQL += ") ";

			// The MIXSKID_FLAG placeholder follows the first 14 value placeholders
			String[] bindArgs = new String[values.length + 1];
			// Copies values[0..13] unchanged into bindArgs[0..13], one for each of the first 14
			// placeholders.
			System.arraycopy(values, 0, bindArgs, 0, 14);
			bindArgs[14] = String.valueOf(mixSkid);
			// Copies whatever follows index 13 into slot 15 onward; with 15 values that is only
			// STOCKUP_USER, which gives 16 binds for the 16 placeholders.
			System.arraycopy(values, 14, bindArgs, 15, values.length - 14);

			db.execSQL(insertStockUpResultSQL, bindArgs);

			db.setTransactionSuccessful();

			result = true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			// Ends the transaction on every path; without the successful mark, the single insert
			// is rolled back.
			db.endTransaction();
			// Any failure is reported as false instead of being thrown
			return result;
		}
	}

	/**
	 * Uses the same delete-then-copy steps and the same argument layout as
	 * InsertStockUpFromKanbanInfo, but the source row comes from AppSkidResult.
	 */
	private Boolean InsertStockUpFromSkidResult(String[] deleteWhereArgs, String[] insertWhereArgs, String mixSkid)
	{
		Boolean result = false;

		try
		{
			db.beginTransaction();

			String deleteWhere = "SUPPLIER_CODE =? AND SUPPLIER_PLANT =? AND SHIPPING_DOCK =? AND DOCK_CODE =? AND PART_NO =? AND ORDER_KANBAN_NO =? AND INVOICE_NO =? AND ORDER_NO =? ";
			// Uses the same eight-column key as the copy below, so the old result row for this key
			// is replaced rather than duplicated.
			db.delete("AppStockUpResult", deleteWhere, deleteWhereArgs);

			String insertStockUpResultSQL = "";
			insertStockUpResultSQL += "INSERT INTO AppStockUpResult( ";
			insertStockUpResultSQL += "KANBAN_GUID, ";
			insertStockUpResultSQL += "SUPPLIER_CODE, ";
			insertStockUpResultSQL += "SUPPLIER_PLANT, ";
			insertStockUpResultSQL += "SHIPPING_DOCK, ";
			insertStockUpResultSQL += "COMPANY_CODE, ";
			insertStockUpResultSQL += "RCV_PLANT_CODE, ";
			insertStockUpResultSQL += "DOCK_CODE, ";
			insertStockUpResultSQL += "PART_NO, ";
			insertStockUpResultSQL += "QTY_PER_CONTAINER, ";
			insertStockUpResultSQL += "KNBN_NO, ";
			insertStockUpResultSQL += "ORDER_KANBAN_NO, ";
			insertStockUpResultSQL += "INVOICE_NO, ";
			insertStockUpResultSQL += "ORDER_NO, ";
			insertStockUpResultSQL += "PALLET_CODE, ";
			insertStockUpResultSQL += "LIFE_CYCLE, ";
			insertStockUpResultSQL += "SKID_NO, ";
			insertStockUpResultSQL += "SCAN_FLAG, ";
			insertStockUpResultSQL += "MIXSKID_FLAG, ";
			insertStockUpResultSQL += "STOCKUP_USER, ";
			insertStockUpResultSQL += "SCAN_TIME ";
			insertStockUpResultSQL += ") ";
			
			insertStockUpResultSQL += "SELECT ";
			insertStockUpResultSQL += "KANBAN_GUID, ";
			insertStockUpResultSQL += "SUPPLIER_CODE, ";
			insertStockUpResultSQL += "SUPPLIER_PLANT, ";
			insertStockUpResultSQL += "SHIPPING_DOCK, ";
			insertStockUpResultSQL += "COMPANY_CODE, ";
			insertStockUpResultSQL += "RCV_PLANT_CODE, ";
			insertStockUpResultSQL += "DOCK_CODE, ";
			insertStockUpResultSQL += "PART_NO, ";
			insertStockUpResultSQL += "QTY_PER_CONTAINER, ";
			insertStockUpResultSQL += "KNBN_NO, ";
			insertStockUpResultSQL += "ORDER_KANBAN_NO, ";
			insertStockUpResultSQL += "INVOICE_NO, ";
			insertStockUpResultSQL += "ORDER_NO, ";
			insertStockUpResultSQL += "PALLET_CODE, ";
			insertStockUpResultSQL += "LIFE_CYCLE, ";
			// The source row's OLD_SKID_NO, not its SKID_NO, fills the SKID_NO column of the
			// result.
			insertStockUpResultSQL += "OLD_SKID_NO, ";
			insertStockUpResultSQL += "'0' AS SCAN_FLAG, ";
			insertStockUpResultSQL += "? AS MIXSKID_FLAG, ";
			insertStockUpResultSQL += "? AS STOCKUP_USER, ";
			insertStockUpResultSQL += "datetime('now', 'localtime') AS SCAN_TIME ";
			insertStockUpResultSQL += "FROM AppSkidResult ";
			insertStockUpResultSQL += "WHERE ";
			insertStockUpResultSQL += "AppSkidResult.SUPPLIER_CODE =? ";
			insertStockUpResultSQL += "AND AppSkidResult.SUPPLIER_PLANT =? ";
			insertStockUpResultSQL += "AND AppSkidResult.SHIPPING_DOCK =? ";
			insertStockUpResultSQL += "AND AppSkidResult.DOCK_CODE =? ";
			insertStockUpResultSQL += "AND AppSkidResult.PART_NO =? ";
			insertStockUpResultSQL += "AND AppSkidResult.ORDER_KANBAN_NO =? ";
			insertStockUpResultSQL += "AND AppSkidResult.INVOICE_NO =? ";
			insertStockUpResultSQL += "AND AppSkidResult.ORDER_NO =? ";
			insertStockUpResultSQL += "ORDER BY SUPPLIER_CODE,SUPPLIER_PLANT,SHIPPING_DOCK,DOCK_CODE,PART_NO,ORDER_KANBAN_NO,INVOICE_NO,ORDER_NO ";
			// If no AppSkidResult row matches, the delete still commits and true is returned with
			// nothing inserted.
			insertStockUpResultSQL += "LIMIT 1 ";

			// The MIXSKID_FLAG placeholder comes before all other placeholders
			String[] bindArgs = new String[insertWhereArgs.length + 1];
			bindArgs[0] = String.valueOf(mixSkid);
			// bindArgs[1] becomes STOCKUP_USER and bindArgs[2..9] the eight key values, matching
			// the placeholder order after MIXSKID_FLAG.
			System.arraycopy(insertWhereArgs, 0, bindArgs, 1, insertWhereArgs.length);
			
			db.execSQL(insertStockUpResultSQL, bindArgs);

			db.setTransactionSuccessful();

			result = true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			db.endTransaction();
			// Any failure is reported as false instead of being thrown
			return result;
		}
	}

	/*
	 * Exposes a method that the web view can call to delete or mark stock-up kanban rows in a local
	 * SQLite database and then report what is left. All writes run in one transaction that begins
	 * after the helper is opened and ends in the finally block. A non-empty input list drives a
	 * per-row update or delete, then a re-query whose rows are returned as JSON. An empty list instead
	 * clears the stock-up table and its linked skid rows. The dbHelper and db fields are reassigned on
	 * every call and closed when the call ends, so they hold no state between calls.
	 */
	/**
	 * The first element of array must be a string that parses as a JSON array of objects. Each
	 * object needs the keys SupplierCode, SupplierPlant, ShippingDock, DockCode, PartNo,
	 * OrderKanbanNo, InvoiceNo, OrderNo and SkidNo. The result always has "states", and has "msg"
	 * on failure.
	 */
	public String DeleteStockUpResult(IWebview pWebview, JSONArray array){
		
		dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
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
			Cursor cursor = GetDataFromStockUpResult(null, "DESC");			
			cursor.getCount();
			cursor.close();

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
					deputySupplierCode.close();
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
				// row with OLD_SKID_NO A and SKID_NO B delete every row with SKID_NO B. As in the
				// next statement, a blank stock-up SKID_NO (a fresh scan) links to no skid.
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
				deletePstRsltSql.append(" AND LENGTH(AppStockUpResult.SKID_NO) > 0 ");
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

	/*
	 * Moves stock-up rows from the AppStockUpResult staging table into AppSkidResult in one SQLite
	 * transaction and reports the outcome to the calling webview as a JSON object. It first sets
	 * MIXSKID_FLAG on the staging rows, then replaces the matching skid rows, copies the staging rows
	 * across with a generated skid number, and empties the staging table. Every result comes back as a
	 * wrapped JS value with a "states" boolean and, on failure, a "msg".
	 */
    /**
     * Expects ja[0] to be an array whose first element is the user name written to STOCKUP_USER.
     * Any exception rolls back every write and returns states false with the exception text.
     */
    public String StockUpToSkid(final IWebview pWebview, JSONArray ja) {
        dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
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
                cursor.close();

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
