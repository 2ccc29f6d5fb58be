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
     * Shared by every method. Each public entry point reassigns it at the start, and the private
     * query helpers use it without opening a database themselves.
     */
    SQLiteDatabase db;
    /**
     * Replaced on each public call and closed in that call's finally block, so no helper stays
     * open between calls.
     */
    DatabaseHelper dbHelper;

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
    	
    	dbHelper = new DatabaseHelper(activity, "ext-logistics.db",	1);
        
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
            Cursor ed = null;
        	
        	// Passing null reads every row of AppStockUpResult, newest scan time first, not only
        	// the rows this call inserted, so the response always lists the whole table.
        	ed = GetDataFromStockUpResult(null,"DESC");
    		int iCount = ed.getCount();
    			
    		if (ed == null) {
    			retBoo = false;
    			columnJSONObj.putOpt("states", retBoo);
				columnJSONObj.putOpt("deputySupplierCode", "");
				columnJSONObj.putOpt("deputySupplierPlant", "");
				columnJSONObj.putOpt("msg", "未取得备货一览信息。");
				retJSONObj = columnJSONObj;
				return JSUtil.wrapJsVar(retJSONObj);
			} else if (iCount == 0) {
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
				while (ed.moveToNext()) {
					JSONObject endObject = new JSONObject();
					
					endObject.put("KANBAN_GUID", ed.getString(ed.getColumnIndex("KANBAN_GUID")));
					endObject.put("SUPPLIER_CODE", ed.getString(ed.getColumnIndex("SUPPLIER_CODE")));
					endObject.put("SUPPLIER_PLANT", ed.getString(ed.getColumnIndex("SUPPLIER_PLANT")));
					endObject.put("SHIPPING_DOCK", ed.getString(ed.getColumnIndex("SHIPPING_DOCK")));
					endObject.put("DOCK_CODE", ed.getString(ed.getColumnIndex("DOCK_CODE")));
					endObject.put("PART_NO", ed.getString(ed.getColumnIndex("PART_NO")));
					endObject.put("KNBN_NO", ed.getString(ed.getColumnIndex("KNBN_NO")));
					endObject.put("ORDER_KANBAN_NO", ed.getString(ed.getColumnIndex("ORDER_KANBAN_NO")));
					endObject.put("INVOICE_NO", ed.getString(ed.getColumnIndex("INVOICE_NO")));
					endObject.put("ORDER_NO", ed.getString(ed.getColumnIndex("ORDER_NO")));
					endObject.put("PALLET_CODE", ed.getString(ed.getColumnIndex("PALLET_CODE")));
					endObject.put("LIFE_CYCLE", ed.getString(ed.getColumnIndex("LIFE_CYCLE")));
					endObject.put("SKID_NO", ed.getString(ed.getColumnIndex("SKID_NO")));
					endObject.put("SCAN_FLAG", ed.getString(ed.getColumnIndex("SCAN_FLAG")));
					endObject.put("MIXSKID_FLAG", ed.getString(ed.getColumnIndex("MIXSKID_FLAG")));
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
				ed.close();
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
    	dbHelper = new DatabaseHelper(activity, "ext-logistics.db",	1);
        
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
            Cursor ed = null;
        	
        	// From here on the flow matches InsertStockUpData: the whole table newest first, plus
        	// the representative header fields.
        	ed = GetDataFromStockUpResult(null,"DESC");
    		int iCount = ed.getCount();
    			
    		if (ed == null) {
				columnJSONObj.putOpt("states", false);
				columnJSONObj.putOpt("deputySupplierCode", "");
				columnJSONObj.putOpt("deputySupplierPlant", "");
				columnJSONObj.putOpt("msg", "未取得备货一览信息。");
				retJSONObj = columnJSONObj;
				return JSUtil.wrapJsVar(retJSONObj);
			} else if (iCount == 0) {
				columnJSONObj.putOpt("states", retBoo);
				columnJSONObj.putOpt("count", 0);
				columnJSONObj.putOpt("deputySupplierCode", "");
				columnJSONObj.putOpt("deputySupplierPlant", "");				
				retJSONObj = columnJSONObj;
				return JSUtil.wrapJsVar(retJSONObj);
			} else {
				
				
				//取得代表看板信息
				String[] repInfo = GetDeputyKanban();
				
				while (ed.moveToNext()) {
					JSONObject endObject = new JSONObject();
					
					endObject.put("KANBAN_GUID", ed.getString(ed.getColumnIndex("KANBAN_GUID")));
					endObject.put("SUPPLIER_CODE", ed.getString(ed.getColumnIndex("SUPPLIER_CODE")));
					endObject.put("SUPPLIER_PLANT", ed.getString(ed.getColumnIndex("SUPPLIER_PLANT")));
					endObject.put("SHIPPING_DOCK", ed.getString(ed.getColumnIndex("SHIPPING_DOCK")));
					endObject.put("DOCK_CODE", ed.getString(ed.getColumnIndex("DOCK_CODE")));
					endObject.put("PART_NO", ed.getString(ed.getColumnIndex("PART_NO")));
					endObject.put("KNBN_NO", ed.getString(ed.getColumnIndex("KNBN_NO")));
					endObject.put("ORDER_KANBAN_NO", ed.getString(ed.getColumnIndex("ORDER_KANBAN_NO")));
					endObject.put("INVOICE_NO", ed.getString(ed.getColumnIndex("INVOICE_NO")));
					endObject.put("ORDER_NO", ed.getString(ed.getColumnIndex("ORDER_NO")));
					endObject.put("PALLET_CODE", ed.getString(ed.getColumnIndex("PALLET_CODE")));
					endObject.put("LIFE_CYCLE", ed.getString(ed.getColumnIndex("LIFE_CYCLE")));
					endObject.put("SKID_NO", ed.getString(ed.getColumnIndex("SKID_NO")));
					endObject.put("SCAN_FLAG", ed.getString(ed.getColumnIndex("SCAN_FLAG")));
					endObject.put("MIXSKID_FLAG", ed.getString(ed.getColumnIndex("MIXSKID_FLAG")));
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
				ed.close();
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
}
