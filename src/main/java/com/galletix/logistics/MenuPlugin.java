/*
 * Exposes two web view calls that clear local data and answer with a JSON object wrapped for
 * JavaScript, holding a boolean "states" and, on failure, a "msg". One deletes the whole database
 * through the helper. The other removes rows with a blank KANBAN_GUID from four result tables.
 */
package com.galletix.logistics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuPlugin extends StandardFeature {

	/**
	 * Both fields are reassigned on each call rather than reused between calls.
	 */
	SQLiteDatabase db = null;
	DatabaseHelper dbHelper = null;
	
	@Override
	public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
		
	}
	
	
	
	public String DeleteDatabase(IWebview pWebview, JSONArray array){
		dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
		
		JSONObject retJSONObj = new JSONObject();
		try{	
			// A false result adds a fixed message, while an exception puts its own text in "msg".
			if(dbHelper.deleteDatabase(pWebview.getActivity())){
				retJSONObj.putOpt("states", true);
			}
			else{
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", "本地数据清除失败。");
			}
		}
		catch(Exception e){
			try {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", e.toString());
			} catch (JSONException e1) {
			}
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}
	
	//-删除采集后的脏数据
	public String DeleteOfflineData(IWebview pWebview, JSONArray array)
	{
		dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();
		
		JSONObject retJSONObj = new JSONObject();
		try{	
			// If any of the four deletes throws, setTransactionSuccessful is skipped and
			// endTransaction rolls back all of them.
			db.beginTransaction();
			// Matches keys that are empty or only spaces; a NULL key gives a NULL length, so that
			// row stays.
			String sql = "DELETE FROM AppCollateResult WHERE LENGTH(RTRIM(LTRIM(KANBAN_GUID))) = 0";
        	db.execSQL(sql);
        	sql = "DELETE FROM AppStockUpResult  WHERE LENGTH(RTRIM(LTRIM(KANBAN_GUID))) = 0";
        	db.execSQL(sql);
        	sql = "DELETE FROM AppSkidResult  WHERE LENGTH(RTRIM(LTRIM(KANBAN_GUID))) = 0";
        	db.execSQL(sql);
        	sql = "DELETE FROM AppShipResult  WHERE LENGTH(RTRIM(LTRIM(KANBAN_GUID))) = 0";
        	db.execSQL(sql);
			retJSONObj.putOpt("states", true);
			
			db.setTransactionSuccessful();  
		}
		catch(Exception e){
			try {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", e.toString());
			} catch (JSONException e1) {
			}
		}
		finally {    
            db.endTransaction();    
            dbHelper.close();
        }    
		
		return JSUtil.wrapJsVar(retJSONObj);
	}
}
