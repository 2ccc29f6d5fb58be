/*
 * Serves a web page's stock-up skid screen from a local SQLite store. Every public method but
 * onStart opens the database through DatabaseHelper, works mainly on the AppSkidResult table and
 * returns a JSON object with states and msg keys, wrapped by JSUtil.wrapJsVar. SearchData groups
 * the skid rows by SKID_NO for display, and LoadPage, CreateFile, DeleteSkid and UploadAfter
 * return that list after their own work. CreateFile, UploadData and UploadDataNew export the rows,
 * as an encrypted pipe-separated file or as a compressed JSON array, and refuse while
 * GetSkidInStockUpAndSkidResult finds unfinished changes to server skids. The private helpers read
 * the db, context, encryptKey and strUser fields, so a public method must set these before calling
 * them.
 */
package com.galletix.logistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.FileOutputStream;
import java.io.PrintStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public method that takes (IWebview, JSONArray) returns its JSON result as the string that
 * JSUtil.wrapJsVar builds.
 */
public class StockUploadPlugin  extends StandardFeature{
	
	/**
	 * Replaced by a new helper in each public call and closed in that call's finally block, so no
	 * helper outlives one call.
	 */
	DatabaseHelper dbHelper;
	/**
	 * Shared by all the private query and delete helpers. The calling public method must open it
	 * first, and it is only usable until that call closes dbHelper.
	 */
	SQLiteDatabase db;
	/**
	 * Set from the webview's activity just before a file is written, because WriteFile and
	 * WriteFileWithGUID call openFileOutput on it.
	 */
	Context context;
	/**
	 * Key passed to AesUtil.AesEncrypt for every exported line. CreateFile and UploadData assign
	 * it before they write.
	 */
	String encryptKey = "";
	/**
	 * Uploading user, taken from the first argument by UploadData and UploadDataNew and written
	 * into every exported record. CreateFile does not set it, so its file carries whatever an
	 * earlier call left, or the initial empty string.
	 */
	String strUser = "";
	
	/**
	 * Nothing is prepared at start-up, because every call opens and closes its own database
	 * helper.
	 */
	@Override
	public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
	}
	
	public String LoadPage(IWebview pWebview, JSONArray pArgs){
		JSONObject retJSONObj = new JSONObject();
		// Any exception is reported as a failure with the exception text as msg, and the helper is
		// closed in finally either way.
		dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
        try {
        	db = dbHelper.getReadableDatabase();
        	retJSONObj = SearchData();
    		retSuccess(retJSONObj);
        }
        catch (Exception e) {
        	try {
        		retFailed(retJSONObj, e.toString());
			} catch (JSONException je) {}
		}
		finally{
			dbHelper.close();
		}
    	return JSUtil.wrapJsVar(retJSONObj);

	}
	
	/**
	 * Writes every AppSkidResult row, joined with its kanban life cycle, to the encrypted file
	 * Constant.STOCK_FILENAME. Only if that write succeeds does it clear AppSkidResult and return
	 * the now empty list. The returns inside the try still run the finally block, so the helper is
	 * closed on every path.
	 */
	public String CreateFile(IWebview pWebview, JSONArray pArgs){
		JSONObject retJSONObj = new JSONObject();
		dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
        db = dbHelper.getReadableDatabase();
        try {
        	encryptKey = "ENCRYPT_KEY_PLACEHOLDER";
        	// The pending-change check comes first, so when a local change refers to a server skid
        	// nothing is written and nothing is deleted.
        	Cursor stockCur =  GetSkidInStockUpAndSkidResult();
        	if(stockCur == null){
				retFailed(retJSONObj, "未取得货垛信息。");
    			return JSUtil.wrapJsVar(retJSONObj);
        	}
        	if(stockCur.getCount() > 0){
        		stockCur.close();
				retFailed(retJSONObj, "检测到本机上对服务器已备货货垛的调整未完成，请返回到备货扫描界面确认。");
    			return JSUtil.wrapJsVar(retJSONObj);
        	}
        	stockCur.close();
        	Cursor mCur =  GetStockKanban();
        	// An empty table is treated like a failed query, so no empty file is ever written.
        	if(mCur == null || mCur.getCount() == 0){
        		if(mCur != null) mCur.close();
				retFailed(retJSONObj, "未取得货垛信息。");
    			return JSUtil.wrapJsVar(retJSONObj);
        	}
        	
   		 	// WriteFile needs context for openFileOutput, so it is set before the call.
   		 	context = pWebview.getActivity();
    		boolean writeFlag = WriteFile(mCur);
    		// The cursor is closed before the delete below removes the rows it was reading.
    		mCur.close();
    		if(!writeFlag){
				retFailed(retJSONObj, "文件生成失败，请稍后重试。");
			}else{
		    	// With an empty where string the statement becomes DELETE FROM AppSkidResult,
		    	// which clears the whole table. This runs only after the file write reported no
		    	// error.
		    	DeleteSkidData("");
		    	// Rebuilt after the delete, so the page receives an empty data array.
		    	retJSONObj = SearchData();
				retSuccess(retJSONObj);
			}
    		return JSUtil.wrapJsVar(retJSONObj);
        }
        catch (Exception e) {
        	try {
        		retFailed(retJSONObj, e.toString());
			} catch (JSONException je) {}
		}
		finally{
			dbHelper.close();
		}
    	return JSUtil.wrapJsVar(retJSONObj);
	}
	
	/**
	 * The argument is a JSON array string. An empty array clears the whole table.
	 */
	public String DeleteSkid(IWebview pWebview, JSONArray pArgs){
		JSONObject retJSONObj = new JSONObject();
        try {
        	dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
        	db = dbHelper.getReadableDatabase();
        	// The array arrives as text in the first argument, so it is parsed a second time. Each
        	// element must carry the eight key fields plus OldSkidNo and SkidNo, otherwise
        	// getString throws and the transaction is not committed.
        	JSONArray objKeys = new JSONArray(pArgs.getString(0));
        	// All deletes share one transaction. setTransactionSuccessful is reached only when
        	// every element succeeds, so a failure part-way leaves the table as it was.
        	db.beginTransaction();
        	if(objKeys.length() > 0){
            	for(int i = 0; i < objKeys.length(); i++){
        			JSONObject obj = objKeys.getJSONObject(i);
        			DeleteData(obj);
            	}
        	}else{
            	DeleteData();
        	}
			db.setTransactionSuccessful();
        	// SearchData runs inside the still-open transaction, so it already sees the deletes
        	// that endTransaction then commits.
        	retJSONObj = SearchData();
    		retSuccess(retJSONObj);
        }
        catch (Exception e) {
        	try {
        		retFailed(retJSONObj, e.toString());
			} catch (JSONException je) {}
		}
        finally {
        	db.endTransaction();
        	dbHelper.close();
        }
    	return JSUtil.wrapJsVar(retJSONObj);
	}
	
	/**
	 * strWhere is appended directly after the table name, so it must start with a space and a
	 * WHERE clause. The empty string deletes every row.
	 */
	private void DeleteSkidData(String strWhere){
		StringBuffer sql01 = new StringBuffer();
		sql01.append("DELETE FROM AppSkidResult");
		sql01.append(strWhere);
		db.execSQL(sql01.toString());
        return ;
	}
	
	/**
	 * Builds {data: [{TITLE: {SUPPLIER_CODE, SKID_NO, NUM}, CONTENT: [row, ...]}, ...]}, one
	 * element per run of equal SKID_NO in GetStockData's order. On any exception, including a null
	 * cursor, the object gets states false and the exception text instead.
	 */
	private JSONObject SearchData() throws JSONException{
		JSONObject retJSONObj = new JSONObject();
		JSONArray dataArray = new JSONArray();
        JSONObject dataTitle = new JSONObject();
        JSONObject dataObj = new JSONObject();
        JSONObject dataContent = new JSONObject();
        JSONArray dataContentArray = new JSONArray();
        try {
            Cursor mCur =  GetStockData();
            // Rows are sorted by SKID_NO; a group is emitted whenever the next row starts a new skid or the data ends.
        	while(mCur.moveToNext()){
            	dataContent = new JSONObject();

            	dataContent.put("SUPPLIER_CODE", mCur.getString(mCur.getColumnIndex("SUPPLIER_CODE")));
            	dataContent.put("SUPPLIER_PLANT", mCur.getString(mCur.getColumnIndex("SUPPLIER_PLANT")));
            	dataContent.put("SHIPPING_DOCK", mCur.getString(mCur.getColumnIndex("SHIPPING_DOCK")));
            	dataContent.put("DOCK_CODE", mCur.getString(mCur.getColumnIndex("DOCK_CODE")));
            	dataContent.put("PART_NO", mCur.getString(mCur.getColumnIndex("PART_NO")));
            	dataContent.put("ORDER_KANBAN_NO", mCur.getString(mCur.getColumnIndex("ORDER_KANBAN_NO")));
            	dataContent.put("ORDER_NO", mCur.getString(mCur.getColumnIndex("ORDER_NO")));
            	dataContent.put("PALLET_CODE", mCur.getString(mCur.getColumnIndex("PALLET_CODE")));
            	dataContent.put("SKID_NO", mCur.getString(mCur.getColumnIndex("SKID_NO")));            	
            	dataContent.put("MIXSKID_FLAG", mCur.getString(mCur.getColumnIndex("MIXSKID_FLAG")));
            	dataContent.put("INVOICE_NO", mCur.getString(mCur.getColumnIndex("INVOICE_NO")));
            	dataContent.put("ERR_FLAG", mCur.getString(mCur.getColumnIndex("ERR_FLAG")));
            	dataContent.put("OLD_SKID_NO", mCur.getString(mCur.getColumnIndex("OLD_SKID_NO")));
            	
            	dataContentArray.put(dataContent);

            	String strSkidNo = mCur.getString(mCur.getColumnIndex("SKID_NO"));
            	// Worked case with SKID_NO values A, A, B. Row 1 looks ahead to A and steps back.
            	// Row 2 looks ahead to B, steps back and emits A with NUM 2. Row 3 finds no next
            	// row, steps back and emits B with NUM 1.
            	if(mCur.moveToNext()){
            		if(!strSkidNo.equals(mCur.getString(mCur.getColumnIndex("SKID_NO")))){
            			// Stepping back undoes the look-ahead. Without it, the outer moveToNext
            			// would skip a row and the title would read the next skid's values.
            			mCur.moveToPrevious();
                		dataTitle = new JSONObject();
                    	// The title is read from the last row of the group, joined as code-plant,
                    	// e.g. C01 and P1 give C01-P1.
                    	String strSupplier = mCur.getString(mCur.getColumnIndex("SUPPLIER_CODE")) + "-" + mCur.getString(mCur.getColumnIndex("SUPPLIER_PLANT"));
                    	dataTitle.put("SUPPLIER_CODE", strSupplier);
                    	dataTitle.put("SKID_NO", mCur.getString(mCur.getColumnIndex("SKID_NO")));
                    	dataTitle.put("NUM", dataContentArray.length());
                        dataObj = new JSONObject();
                        dataObj.putOpt("TITLE", dataTitle);
                        dataObj.putOpt("CONTENT", dataContentArray);
                        // Reset so the next group starts empty. The final group at the end of the
                        // data needs no reset because the loop ends.
                        dataContentArray = new JSONArray();
                		dataArray.put(dataObj);
            		}else{
            			mCur.moveToPrevious();
            		}
            	}else{
            		// The failed moveToNext left the cursor after the last row. moveToPrevious
            		// puts it back on that row so it can be read, and the outer moveToNext then
            		// ends the loop.
            		mCur.moveToPrevious();
                	dataTitle = new JSONObject();
                	String strSupplier = mCur.getString(mCur.getColumnIndex("SUPPLIER_CODE")) + "-" + mCur.getString(mCur.getColumnIndex("SUPPLIER_PLANT"));
                	dataTitle.put("SUPPLIER_CODE", strSupplier);
                	dataTitle.put("SKID_NO", mCur.getString(mCur.getColumnIndex("SKID_NO")));
                	dataTitle.put("NUM", dataContentArray.length());
                    dataObj = new JSONObject();
                    dataObj.putOpt("TITLE", dataTitle);
                    dataObj.putOpt("CONTENT", dataContentArray);
            		dataArray.put(dataObj);
            	}
        	}
        	retJSONObj.putOpt("data", dataArray);
        	mCur.close();
        	
		}catch (Exception e) {
			retFailed(retJSONObj, e.toString());
		}
    	return retJSONObj;
	}
	
	/**
	 * Writes the rows that have a KANBAN_GUID to the encrypted file Constant.STOCK_TEMPFILENAME
	 * and returns its full path as filePath. This method deletes nothing locally.
	 */
	public String UploadData(IWebview pWebview, JSONArray pArgs){
		JSONObject retJSONObj = new JSONObject();
		dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
        db = dbHelper.getReadableDatabase();
        try {
        	// The first argument is cast to String, so a value of another type throws and is
        	// reported as a failure.
        	strUser = (String)pArgs.get(0);
        	encryptKey = "ENCRYPT_KEY_PLACEHOLDER";

        	Cursor stockCur =  GetSkidInStockUpAndSkidResult();
        	if(stockCur == null){
				retFailed(retJSONObj, "未取得货垛信息。");
    			return JSUtil.wrapJsVar(retJSONObj);
        	}
        	if(stockCur.getCount() > 0){
        		stockCur.close();
				retFailed(retJSONObj, "检测到本机上对服务器已备货货垛的调整未完成，请返回到备货扫描界面确认。");
    			return JSUtil.wrapJsVar(retJSONObj);
        	}
        	stockCur.close();
        	Cursor mCur =  GetStockKanbanWithGUID();
        	if(mCur == null || mCur.getCount() == 0){
        		if(mCur != null) mCur.close();
				retFailed(retJSONObj, "未取得货垛信息。");
    			return JSUtil.wrapJsVar(retJSONObj);
        	}

    		context = pWebview.getActivity();
    		// Same record layout as CreateFile's file, but with KANBAN_GUID as the first field.
    		boolean writeFlag = WriteFileWithGUID(mCur, Constant.STOCK_TEMPFILENAME);
    		mCur.close();
    		if(!writeFlag){
				retFailed(retJSONObj, "货垛数据上传失败，请检查网络或稍后重试，如仍旧失败请使用生成文件功能并手动在TOMS系统中上传。");
    			return JSUtil.wrapJsVar(retJSONObj);
			}
    		// The path is built from getFilesDir because openFileOutput writes into that
    		// directory.
    		retJSONObj .putOpt("filePath", context.getFilesDir() + "/" + Constant.STOCK_TEMPFILENAME);
			retSuccess(retJSONObj);
        }
        catch (Exception e) {
        	try {
        		retFailed(retJSONObj, e.toString());
			} catch (JSONException je) {}
		}
		finally{
			dbHelper.close();
		}
    	return JSUtil.wrapJsVar(retJSONObj);
	}
	
	/**
	 * Builds the same per-kanban records as UploadData, but as a JSON array whose GZIP.compress
	 * result is returned under data. Nothing is written to a file or deleted locally.
	 */
	public String UploadDataNew(IWebview pWebview, JSONArray pArgs){
		JSONObject retJSONObj = new JSONObject();
		dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
        db = dbHelper.getReadableDatabase();
        try {
            JSONObject dataObj = new JSONObject();
            JSONArray dataArray = new JSONArray();
        	strUser = (String)pArgs.get(0);
        	Cursor stockCur =  GetSkidInStockUpAndSkidResult();
        	if(stockCur == null){
				retFailed(retJSONObj, "未取得货垛信息。");
    			return JSUtil.wrapJsVar(retJSONObj);
        	}
        	if(stockCur.getCount() > 0){
        		stockCur.close();
				retFailed(retJSONObj, "检测到本机上对服务器已备货货垛的调整未完成，请返回到备货扫描界面确认。");
    			return JSUtil.wrapJsVar(retJSONObj);
        	}
        	stockCur.close();

        	Cursor mCur =  GetStockKanbanWithGUID();
        	// The query leaves out rows with a blank KANBAN_GUID, so a count of zero gets its own
        	// message rather than the generic failure.
        	if(mCur == null){
				retFailed(retJSONObj, "未取得货垛信息。");
    			return JSUtil.wrapJsVar(retJSONObj);
        	}else{
        		if(mCur.getCount() == 0){
        			mCur.close();
    				retFailed(retJSONObj, "没有可上传的内容。\n（注：离线模式下的数据无法上传）。");
        			return JSUtil.wrapJsVar(retJSONObj);
        		}else{
        			while(mCur.moveToNext()){
        				dataObj = new JSONObject();
        				// Keys A to P take the sixteen fields in the same order as a line of
        				// WriteFileWithGUID, with O the uploading user. A null column leaves its
        				// key out, because org.json's put with a null value removes the key.
        				dataObj.put("A", mCur.getString(mCur.getColumnIndex("KANBAN_GUID")));
                    	dataObj.put("B", mCur.getString(mCur.getColumnIndex("SUPPLIER_CODE")));
                    	dataObj.put("C", mCur.getString(mCur.getColumnIndex("SUPPLIER_PLANT")));
                    	dataObj.put("D", mCur.getString(mCur.getColumnIndex("SHIPPING_DOCK")));
                    	dataObj.put("E", mCur.getString(mCur.getColumnIndex("ORDER_NO")));
                    	dataObj.put("F", mCur.getString(mCur.getColumnIndex("DOCK_CODE")));
                    	dataObj.put("G", mCur.getString(mCur.getColumnIndex("PART_NO")));
                    	dataObj.put("H", mCur.getString(mCur.getColumnIndex("ORDER_KANBAN_NO")));
                    	dataObj.put("I", mCur.getString(mCur.getColumnIndex("INVOICE_NO")));
                    	dataObj.put("J", mCur.getString(mCur.getColumnIndex("LIFE_CYCLE")));
                    	dataObj.put("K", mCur.getString(mCur.getColumnIndex("SKID_NO")));
                    	dataObj.put("L", mCur.getString(mCur.getColumnIndex("OLD_SKID_NO")));
                    	dataObj.put("M", mCur.getString(mCur.getColumnIndex("STOCKUP_TIME")));
                    	dataObj.put("N", mCur.getString(mCur.getColumnIndex("STOCKUP_USER")));
                    	dataObj.put("O", strUser);
                    	dataObj.put("P", mCur.getString(mCur.getColumnIndex("MIXSKID_FLAG")));

                    	dataArray.put(dataObj);
        			}
        			
        			mCur.close();
        			retJSONObj.putOpt("data", GZIP.compress(dataArray.toString()));
    				retSuccess(retJSONObj);
        		}
        	}
        }
        catch (Exception e) {
        	try {
        		retFailed(retJSONObj, "货垛数据上传失败，错误消息：" + e.toString());
			} catch (JSONException je) {}
		}
		finally{
			dbHelper.close();
		}
    	return JSUtil.wrapJsVar(retJSONObj);
	}
	
	/**
	 * Applies the server's reply, passed as the first argument in the form GZIP.unCompress reads.
	 * It returns the refreshed list with a status chosen by the reply's Ret value.
	 */
	public String UploadAfter(IWebview pWebview, JSONArray pArgs){
		JSONObject retJSONObj = new JSONObject();
        try {
        	dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
            db = dbHelper.getReadableDatabase();
            String jsonContent = GZIP.unCompress(pArgs.getString(0));
            JSONObject objResult = new JSONObject(jsonContent);
            JSONArray objSkidArray = objResult.getJSONArray("SkidInfo");
            
            db.beginTransaction();
            for(int i = 0; i < objSkidArray.length(); i++){
            	
            	JSONObject objSkid = objSkidArray.getJSONObject(i);
            	// For a rejected skid the kanbans stay in AppSkidResult, and each one's own
            	// ErrMessage is stored in ERR_FLAG, which SearchData returns so the page can show
            	// it.
            	if(!"0".equals(objSkid.getString("ErrMessage"))){
            		JSONArray objKanbanArray = objSkid.getJSONArray("KanbanInfo");
            		for(int j = 0; j < objKanbanArray.length(); j++){
            			JSONObject objKanban = objKanbanArray.getJSONObject(j);
            			ContentValues values = new ContentValues();
            			values.put("ERR_FLAG", objKanban.getString("ErrMessage"));
              			String where = "KANBAN_GUID = ?";
		            	db.update("AppSkidResult", values, where, new String[]{objKanban.getString("KanbanGuid")});
            		}
            		
            	}else{
            		// An accepted skid is marked stocked up in AppKanbanInfo with the skid number
            		// and mixed flag the server sent. Its local result row is deleted by
            		// KANBAN_GUID so it will not be exported again.
            		JSONArray objKanbanArray = objSkid.getJSONArray("KanbanInfo");
            		for(int j = 0; j < objKanbanArray.length(); j++){
            			JSONObject objKanban = objKanbanArray.getJSONObject(j);
            			ContentValues values = new ContentValues();
            			values.put("STOCKUP_FLAG", "1");
            			values.put("SKID_NO", objKanban.getString("SkidNo"));
            			values.put("MIXSKID_FLAG", objKanban.getString("MixskidFlag"));
              			String where = "KANBAN_GUID = ?";
		            	db.update("AppKanbanInfo", values, where, new String[]{objKanban.getString("KanbanGuid")});
		            	String strSql = "";
		            	strSql += "DELETE FROM AppSkidResult ";
		            	strSql += "WHERE ";
		            	strSql += "KANBAN_GUID = ?";
		            	db.execSQL(strSql, new Object[]{objKanban.getString("KanbanGuid")});
            		}
            	}
            }
			// Local changes are committed whatever Ret says, so after a partial success the
			// accepted kanbans stay applied.
			db.setTransactionSuccessful();
        	db.endTransaction();
			// Read after the commit, so the list holds the rejected kanbans and any rows the reply
			// did not mention.
			retJSONObj = SearchData();
			// Ret 0 means all accepted, 1 some and 2 none. Any other value is reported as a
			// general upload failure. A missing Ret throws after the commit, so the applied
			// changes remain.
			String Ret = objResult.getString("Ret");
			if("0".equals(Ret))
				retSuccess(retJSONObj);
			else if("1".equals(Ret))
				retFailed(retJSONObj, "部分货垛数据上传成功。\n存在因错误无法上传的看板，请点击看板数据确认错误详细内容。");
			else if("2".equals(Ret))
				retFailed(retJSONObj, "本次货垛因错误无法上传。请点击看板数据确认错误详细内容。");
			else{
				retFailed(retJSONObj, "货垛数据上传失败，请检查网络或稍后重试，如仍旧失败请使用生成文件功能并手动在TOMS系统中上传。");
			}
        }
        catch (Exception e) {
        	try {
        		retFailed(retJSONObj, "货垛数据上传失败，错误消息：" + e.toString());
			} catch (JSONException je) {}
		}
        finally {
        	// A reply that fails part-way ends its transaction here, without a commit.
        	if(db.inTransaction())
        		db.endTransaction();
        	dbHelper.close();
        }
    	return JSUtil.wrapJsVar(retJSONObj);		
	}
	
	private void UpdateData(JSONObject objKey)throws JSONException{
		StringBuffer sql01 = new StringBuffer();
    	sql01.append(" UPDATE AppSkidResult ");
    	sql01.append(" SET ERR_FLAG = ?");
    	sql01.append(" WHERE ");
    	sql01.append("     SUPPLIER_CODE = ?");
    	sql01.append(" AND SUPPLIER_PLANT = ?");
    	sql01.append(" AND SHIPPING_DOCK = ?");
    	sql01.append(" AND DOCK_CODE = ?");
    	sql01.append(" AND PART_NO = ?");
    	sql01.append(" AND ORDER_KANBAN_NO = ?");
    	sql01.append(" AND INVOICE_NO = ?");
    	sql01.append(" AND ORDER_NO = ?");
    	db.execSQL(sql01.toString(), new Object[]{
    			objKey.getString("ErrMessage"),
    			objKey.getString("SupplierCode"),
    			objKey.getString("SupplierPlant"),
    			objKey.getString("ShippingDock"),
    			objKey.getString("DockCode"),
    			objKey.getString("PartNo"),
    			objKey.getString("OrderKanbanNo"),
    			objKey.getString("InvoiceNo"),
    			objKey.getString("OrderNo")});
        return ;
	}
	
	/**
	 * Passing null selects the branch that empties the whole table.
	 */
	private void DeleteData()throws JSONException{
		DeleteData(null);
	}
	
	/**
	 * Removes one kanban's row, matched on all eight key fields. When OldSkidNo is not empty, it
	 * also removes every row tied to that former skid.
	 */
	private void DeleteData(JSONObject objKey)throws JSONException{
		StringBuffer sql01 = new StringBuffer();
		if(objKey != null){
			String strOldSkidNo = objKey.getString("OldSkidNo");
			objKey.getString("SkidNo");
	    	sql01.append(" DELETE FROM AppSkidResult ");
	    	sql01.append(" WHERE ");
	    	sql01.append("     SUPPLIER_CODE = ?");
	    	sql01.append(" AND SUPPLIER_PLANT = ?");
	    	sql01.append(" AND SHIPPING_DOCK = ?");
	    	sql01.append(" AND DOCK_CODE = ?");
	    	sql01.append(" AND PART_NO = ?");
	    	sql01.append(" AND ORDER_KANBAN_NO = ?");
	    	sql01.append(" AND INVOICE_NO = ?");
	    	sql01.append(" AND ORDER_NO = ?");
	    	db.execSQL(sql01.toString(), new Object[]{
	    			objKey.getString("SupplierCode"),
	    			objKey.getString("SupplierPlant"),
	    			objKey.getString("ShippingDock"),
	    			objKey.getString("DockCode"),
	    			objKey.getString("PartNo"),
	    			objKey.getString("OrderKanbanNo"),
	    			objKey.getString("InvoiceNo"),
	    			objKey.getString("OrderNo")});

	    	// Worked case with OldSkidNo S1: row X has OLD_SKID_NO S1 and SKID_NO N1, row Y has an
	    	// empty OLD_SKID_NO and SKID_NO N1. The first delete removes X and Y because the
	    	// subquery yields N1, and the second removes any row still carrying S1. Run in the
	    	// other order, the subquery would find no rows and Y would stay.
	    	if(!strOldSkidNo.equals("")){
		    	sql01 = new StringBuffer();
		    	sql01.append(" DELETE FROM AppSkidResult ");
		    	sql01.append(" WHERE ");
		    	sql01.append(" SKID_NO ");
		    	sql01.append(" IN "); 
		    	sql01.append(" ( ");
		    	sql01.append(" SELECT ");
		    	sql01.append(" A.SKID_NO ");
		    	sql01.append(" FROM AppSkidResult A ");
		    	sql01.append(" WHERE ");
		    	sql01.append(" A.OLD_SKID_NO = ? ");
		    	// Empty and null skid numbers are kept out of the subquery, so rows without a new
		    	// skid are not all swept up together.
		    	sql01.append(" AND LENGTH(A.SKID_NO) > 0 ) ");
		    	
		    	db.execSQL(sql01.toString(), new Object[]{strOldSkidNo});
		    	sql01 = new StringBuffer();
		    	sql01.append(" DELETE FROM AppSkidResult ");
		    	sql01.append(" WHERE ");
		    	sql01.append(" OLD_SKID_NO = ? ");
		    	db.execSQL(sql01.toString(), new Object[]{strOldSkidNo});
	    	}
		}else{
	    	sql01 = new StringBuffer();
	    	sql01.append(" DELETE FROM AppSkidResult ");
	    	db.execSQL(sql01.toString());
		}
        return ;
	}	
	
	/**
	 * Sorting by SKID_NO first is what lets SearchData group rows by comparing neighbours. Returns
	 * null if the query throws.
	 */
	private Cursor GetStockData(){
		try{
		    String[] columns = new String[]{"SUPPLIER_CODE"
		    		, "SUPPLIER_PLANT"
		    		, "SHIPPING_DOCK"
		    		, "DOCK_CODE"
		    		, "PART_NO"
		    		, "ORDER_KANBAN_NO"
		    		, "ORDER_NO"
		    		, "PALLET_CODE"
		    		, "SKID_NO"
		    		, "OLD_SKID_NO"
		    		, "MIXSKID_FLAG"
		    		, "INVOICE_NO"
		    		, "COMPANY_CODE"
		    		, "ERR_FLAG"
		    	};
		    
		    String orderBy = "SKID_NO,SUPPLIER_CODE,SUPPLIER_PLANT,DOCK_CODE,SHIPPING_DOCK,ORDER_NO";
		    Cursor mCur = db.query(false, "AppSkidResult", columns, null,null,null,null,orderBy, null);
	    	return mCur;
		}catch (Exception e) {
		}
		return null;		

	}

	/**
	 * Reads every skid row with the LIFE_CYCLE of its matching AppKanbanInfo row. The left join
	 * keeps rows with no match, whose LIFE_CYCLE is then null. Returns null if the query throws.
	 */
	private Cursor GetStockKanban(){
		StringBuffer sql01 = new StringBuffer();
		try{
            sql01.append(" SELECT ");
            sql01.append("     AppSkidResult.SUPPLIER_CODE ");
            sql01.append("    ,AppSkidResult.SUPPLIER_PLANT ");
            sql01.append("    ,AppSkidResult.SHIPPING_DOCK ");
            sql01.append("    ,AppSkidResult.COMPANY_CODE ");
            sql01.append("    ,AppSkidResult.DOCK_CODE ");
            sql01.append("    ,AppSkidResult.PART_NO ");
            sql01.append("    ,AppSkidResult.QTY_PER_CONTAINER ");
            sql01.append("    ,AppSkidResult.KNBN_NO ");
            sql01.append("    ,AppSkidResult.ORDER_KANBAN_NO ");
            sql01.append("    ,AppSkidResult.INVOICE_NO ");
            sql01.append("    ,AppSkidResult.ORDER_NO ");
            sql01.append("    ,AppSkidResult.PALLET_CODE ");
            sql01.append("    ,AppSkidResult.SKID_NO ");
            sql01.append("    ,AppSkidResult.OLD_SKID_NO ");
            sql01.append("    ,AppSkidResult.MIXSKID_FLAG ");
            sql01.append("    ,AppSkidResult.STOCKUP_USER ");
            sql01.append("    ,AppSkidResult.STOCKUP_TIME ");
            sql01.append("    ,AppKanbanInfo.LIFE_CYCLE ");
            sql01.append(" FROM ");
            sql01.append("         AppSkidResult ");
            sql01.append(" LEFT JOIN AppKanbanInfo ");
            sql01.append(" ON  AppSkidResult.SUPPLIER_CODE = AppKanbanInfo.SUPPLIER_CODE ");
            sql01.append(" AND AppSkidResult.SUPPLIER_PLANT = AppKanbanInfo.SUPPLIER_PLANT ");
            sql01.append(" AND AppSkidResult.SHIPPING_DOCK = AppKanbanInfo.SHIPPING_DOCK ");
            sql01.append(" AND AppSkidResult.COMPANY_CODE = AppKanbanInfo.COMPANY_CODE ");
            sql01.append(" AND AppSkidResult.DOCK_CODE = AppKanbanInfo.DOCK_CODE ");
            sql01.append(" AND AppSkidResult.PART_NO = AppKanbanInfo.PART_NO ");
            sql01.append(" AND AppSkidResult.ORDER_KANBAN_NO = AppKanbanInfo.ORDER_KANBAN_NO ");
            sql01.append(" AND AppSkidResult.INVOICE_NO = AppKanbanInfo.INVOICE_NO ");
		    Cursor mCur = db.rawQuery(sql01.toString(), null);
	    	return mCur;
		}catch (Exception e) {
		}
		return null;		

	}
	
	/**
	 * Unlike GetStockKanban, this takes LIFE_CYCLE from AppSkidResult itself and returns only rows
	 * with a non-blank KANBAN_GUID, sorted by SKID_NO. Returns null if the query throws.
	 */
	private Cursor GetStockKanbanWithGUID(){
		StringBuffer sql01 = new StringBuffer();
		try{
		    sql01.append(" SELECT ");
		    sql01.append("     KANBAN_GUID ");
		    sql01.append("    ,SUPPLIER_CODE ");
		    sql01.append("    ,SUPPLIER_PLANT ");
		    sql01.append("    ,SHIPPING_DOCK ");
		    sql01.append("    ,COMPANY_CODE ");
		    sql01.append("    ,DOCK_CODE ");
		    sql01.append("    ,PART_NO ");
		    sql01.append("    ,QTY_PER_CONTAINER ");
		    sql01.append("    ,KNBN_NO ");
		    sql01.append("    ,ORDER_KANBAN_NO ");
		    sql01.append("    ,INVOICE_NO ");
		    sql01.append("    ,ORDER_NO ");
		    sql01.append("    ,PALLET_CODE ");
		    // Null, empty or space-only values become '', while any other value is returned
		    // untrimmed, e.g. a single space gives '' but ' S1' stays ' S1'.
		    sql01.append("    ,CASE WHEN LENGTH(RTRIM(LTRIM(SKID_NO))) > 0 THEN SKID_NO ELSE '' END AS SKID_NO ");
		    sql01.append("    ,CASE WHEN LENGTH(RTRIM(LTRIM(OLD_SKID_NO))) > 0 THEN OLD_SKID_NO ELSE '' END AS OLD_SKID_NO ");
		    sql01.append("    ,MIXSKID_FLAG ");
		    sql01.append("    ,STOCKUP_USER ");
		    sql01.append("    ,STOCKUP_TIME ");
		    sql01.append("    ,LIFE_CYCLE ");
		    sql01.append(" FROM ");
		    sql01.append("    AppSkidResult ");
		    sql01.append(" WHERE LENGTH(RTRIM(LTRIM(KANBAN_GUID))) > 0 ");
		    sql01.append(" ORDER BY SKID_NO ");
		    Cursor mCur = db.rawQuery(sql01.toString(), null);
	    	return mCur;
		}catch (Exception e) {
		}
		return null;		

	}
	
	/**
	 * Writes to Constant.STOCK_FILENAME in the app's private files directory.
	 */
	private boolean WriteFile(Cursor mCur){
		return WriteFile(mCur, Constant.STOCK_FILENAME);
	}
	
	/**
	 * Writes one encrypted line per cursor row: sixteen fields joined by |, starting with
	 * KANBAN_GUID, then passed through AesUtil.AesEncrypt with encryptKey. MODE_PRIVATE replaces
	 * any earlier file of that name. Returns false on an exception or a stream error, in which
	 * case the lines written before the error stay in the file.
	 */
	private boolean WriteFileWithGUID(Cursor mCur, String strFileName){
		PrintStream ps = null;
		
		try {
			//数据，输出：
			FileOutputStream fos;
			fos = context.openFileOutput(strFileName, Context.MODE_PRIVATE);
			ps = new PrintStream(fos);
			
			while(mCur.moveToNext()){
				StringBuffer lineContext =  new StringBuffer(); 
				lineContext.append(mCur.getString(mCur.getColumnIndex("KANBAN_GUID")));
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("SUPPLIER_CODE")));
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("SUPPLIER_PLANT")));
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("SHIPPING_DOCK")));
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("ORDER_NO")));
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("DOCK_CODE")));
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("PART_NO")));
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("ORDER_KANBAN_NO")));
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("INVOICE_NO")));
				lineContext.append("|");
				// A null LIFE_CYCLE is written as an empty field. StringBuffer.append would
				// otherwise add the text null.
				if(mCur.getString(mCur.getColumnIndex("LIFE_CYCLE")) == null)
					lineContext.append("");
				else
					lineContext.append(mCur.getString(mCur.getColumnIndex("LIFE_CYCLE")));
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("SKID_NO")));
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("OLD_SKID_NO")));
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("STOCKUP_TIME")));
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("STOCKUP_USER")));
				lineContext.append("|");
				lineContext.append(strUser);
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("MIXSKID_FLAG")));
				// Each line is encrypted on its own, so a reader has to decrypt the file line by
				// line.
				String strContext = com.galletix.logistics.AesUtil.AesEncrypt(lineContext.toString(), encryptKey);
				ps.println(strContext);
			}
			// PrintStream keeps write errors to itself, such as a full disk.
			if (ps.checkError()) {
				return false;
			}
			
		} catch (Exception e) {
			if (ps != null) {
				ps.close();
			}
			return false;
		}finally{
			if(ps != null)
				ps.close();
		}
		return true;
	}
	
	/**
	 * Same as WriteFileWithGUID without the leading KANBAN_GUID, so each line has fifteen fields.
	 */
	private boolean WriteFile(Cursor mCur, String strFileName){
		PrintStream ps = null;
		
		try {
			//数据，输出：
			FileOutputStream fos;
			fos = context.openFileOutput(strFileName, Context.MODE_PRIVATE);
			ps = new PrintStream(fos);
			
			while(mCur.moveToNext()){
				StringBuffer lineContext =  new StringBuffer(); 
				lineContext.append(mCur.getString(mCur.getColumnIndex("SUPPLIER_CODE")));
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("SUPPLIER_PLANT")));
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("SHIPPING_DOCK")));
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("ORDER_NO")));
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("DOCK_CODE")));
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("PART_NO")));
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("ORDER_KANBAN_NO")));
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("INVOICE_NO")));
				lineContext.append("|");
				// CreateFile's rows come from a left join, where LIFE_CYCLE is null for skid rows
				// with no kanban match.
				if(mCur.getString(mCur.getColumnIndex("LIFE_CYCLE")) == null)
					lineContext.append("");
				else
					lineContext.append(mCur.getString(mCur.getColumnIndex("LIFE_CYCLE")));
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("SKID_NO")));
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("OLD_SKID_NO")));
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("STOCKUP_TIME")));
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("STOCKUP_USER")));
				lineContext.append("|");
				lineContext.append(strUser);
				lineContext.append("|");
				lineContext.append(mCur.getString(mCur.getColumnIndex("MIXSKID_FLAG")));
				String strContext = com.galletix.logistics.AesUtil.AesEncrypt(lineContext.toString(), encryptKey);
				ps.println(strContext);
			}
			// PrintStream keeps write errors to itself, such as a full disk.
			if (ps.checkError()) {
				return false;
			}
			
		} catch (Exception e) {
			if (ps != null) {
				ps.close();
			}
			return false;
		}finally{
			if(ps != null)
				ps.close();
		}
		return true;
	}
	


	/**
	 * Sets states to true and msg to the empty string. putOpt replaces any earlier values, so this
	 * overrides a failure already set on the same object.
	 */
	private void retSuccess(JSONObject retJSONObj) throws JSONException{
		retJSONObj.putOpt("states", true);
		retJSONObj.putOpt("msg", "");
	}
	
	/**
	 * Sets states to false with the given message, overwriting any earlier values on the same
	 * object.
	 */
	private void retFailed(JSONObject retJSONObj
			, String strMessage) throws JSONException{
		retJSONObj.putOpt("states", false);
		retJSONObj.putOpt("msg", strMessage);
	}
	
	/**
	 * A non-empty result means some local skid change refers to a server skid loaded into
	 * AppStockUpResult; a blank stock-up SKID_NO (a fresh scan) links to no skid. Every export
	 * path refuses to continue while any such row exists. A null result means the query itself
	 * threw.
	 */
	private Cursor GetSkidInStockUpAndSkidResult(){
		StringBuffer sql01 = new StringBuffer();
		try{
		    sql01.append(" SELECT ");
		    sql01.append(" * ");
		    sql01.append(" FROM ");
		    sql01.append(" AppStockUpResult ");
		    sql01.append(" INNER JOIN ");
		    sql01.append(" AppSkidResult ");
		    sql01.append(" ON ");
		    // Matching is on the local change's old skid number, so a skid renamed locally from
		    // server skid S1 is found through OLD_SKID_NO S1. Callers only check the row count.
		    sql01.append(" AppStockUpResult.SKID_NO = AppSkidResult.OLD_SKID_NO ");
		    sql01.append(" AND LENGTH(AppStockUpResult.SKID_NO) > 0 ");
		    Cursor mCur = db.rawQuery(sql01.toString(), null);
	    	return mCur;
		}catch (Exception e) {
		}
		return null;		

	}

	
}
