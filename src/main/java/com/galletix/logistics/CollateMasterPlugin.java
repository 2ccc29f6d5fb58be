/*
 * Replaces and reads back the rows of the AppCollateMaster table in the local SQLite database for
 * the web layer. InsertData takes a GZIP-compressed JSON array as its first argument, clears the
 * table and inserts one row per object inside a single transaction, stamping each row with
 * SQLite's local time. SearchData reads that UPDATE_TIME column back. Both calls create their own
 * DatabaseHelper, store it and the database in the shared fields, close the helper before
 * returning, and answer a JSON object wrapped by JSUtil.wrapJsVar.
 */
package com.galletix.logistics;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollateMasterPlugin extends StandardFeature {
    
    SQLiteDatabase db;
    DatabaseHelper dbHelper;

    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
        
    }
    
    /**
     * Answers the row count and only the first row's time, cut to minutes: a value shaped
     * yyyy-MM-dd HH:mm:ss keeps yyyy-MM-dd HH:mm.
     */
    public String SearchData(IWebview pWebview, JSONArray pArgs){
        dbHelper = new DatabaseHelper(pWebview.getActivity(),Constant.DB_NAME,Constant.DB_VERSION);
        db=dbHelper.getReadableDatabase();
        JSONObject retJSONObj = new JSONObject();
        JSONArray dataArray = new JSONArray();
        JSONObject dataObj = new JSONObject();
        
        try{
            String[] colstr={"UPDATE_TIME"};
            String selection=null;
            String[] selectionArgs = null;
            Cursor cursor=db.query(false, "AppCollateMaster", colstr, selection, selectionArgs,null, null, null, null);
            
            int dataCount=cursor.getCount();
        
            while (cursor.moveToNext()) {
                dataObj=new JSONObject();
                String _UPDATE_TIME=cursor.getString(cursor.getColumnIndex("UPDATE_TIME"));
                
                // A null or shorter-than-16-character time throws here, and the catch then reports
                // states false.
                dataObj.put("UPDATE_TIME", _UPDATE_TIME.substring(0,16));
                
                dataArray.put(dataObj);
                
            }
            
            retJSONObj.putOpt("count", dataCount);
            // An empty table answers a count of 0 and no data.
            retJSONObj.putOpt("data", dataArray.opt(0));
            
            
            cursor.close();
            
            dbHelper.close();
        }catch(Exception e) {
            try {
                // On failure the answer carries states false and the exception text, and count or
                // data may be missing.
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", e.toString());
            }catch (JSONException e1) {
            }
        }finally {
            dbHelper.close();
        }
        return JSUtil.wrapJsVar(retJSONObj);

    }
    
    /**
     *  插入采集主数据
     */
    public String InsertData(IWebview pWebview, JSONArray pArgs){
        dbHelper = new DatabaseHelper(pWebview.getActivity(),Constant.DB_NAME,Constant.DB_VERSION);
        db=dbHelper.getReadableDatabase();
        
        JSONObject retJSONObj = new JSONObject();
        
        db.beginTransaction(); // 手动设置开始事务
        try {
            
            // The decompressed text must parse as a JSON array; otherwise the exception is
            // reported and the transaction rolls back.
            String json=pArgs.getString(0);
            String jsonTemp = GZIP.unCompress(json);
            
            JSONArray arrMaster=new JSONArray(jsonTemp);
            
            
            // The delete runs inside the transaction, so any later failure brings the old rows
            // back.
            db.execSQL("DELETE FROM AppCollateMaster");
            
            // An empty array returns states "0" as a string without marking the transaction
            // successful, so endTransaction undoes the delete and the old rows remain.
            if(arrMaster.length()==0){
                retJSONObj.putOpt("states", "0");
                return JSUtil.wrapJsVar(retJSONObj);
            }
            
            for(int i=0;i<arrMaster.length();i++){
                JSONObject objMaster=arrMaster.getJSONObject(i);
                db.execSQL("INSERT INTO AppCollateMaster  values(?,?,?,?,?,?,?,?,?,?,DATETIME('now' ,'localtime'))",
                    new String[] { objMaster.getString("A"),
                            objMaster.getString("B"), objMaster.getString("C"),
                            objMaster.getString("D"), objMaster.getString("E"),
                            objMaster.getString("F"), objMaster.getString("G"),
                            objMaster.getString("H"), String.valueOf(objMaster.getInt("I")),String.valueOf(objMaster.getInt("J"))});
            }
            
            SimpleDateFormat   df   =   new   SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
            String nowDate=df.format(new Date());
            // Uses the device clock through Java and truncates to minutes to match SearchData's
            // format.
            retJSONObj.putOpt("UpdateTime", nowDate.substring(0,16));
            
            retJSONObj.putOpt("states", true);
            // Marked last in the try, so only a fully inserted set is committed.
            db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
        } catch (Exception e) {
            try {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", e.toString());
            }catch (JSONException e1) {
            }
        }finally{
            
            db.endTransaction();// 处理完成
            dbHelper.close();
            
        }
        
        return JSUtil.wrapJsVar(retJSONObj);
    }
    
}
