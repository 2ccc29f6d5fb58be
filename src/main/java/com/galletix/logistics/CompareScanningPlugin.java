/*
 * Records, lists, exports and clears kanban scan results held in a local SQLite database, for
 * calls made from script. Methods that take input read it from the first element of the passed
 * array, which holds JSON text of an array whose first object carries the keys. Every database
 * method opens its own DatabaseHelper and answers with JSUtil.wrapJsVar of an object carrying a
 * states flag, plus msg, count, data or resultflag as the case may be. The connection lives in
 * shared fields, so InsertResult works only inside a call that has already opened it, and
 * WriteFile needs context set first. Writers commit only when all their steps succeed, and upload,
 * guid deletion and the kanban flag update act only on rows whose KANBAN_GUID is not blank.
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

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public methods taking (IWebview, JSONArray) are the calls made from script, and each returns
 * the JSON text built from its result object; failures come back as states false rather than as
 * thrown exceptions.
 */
public class CompareScanningPlugin extends StandardFeature {
    /**
     * Set by CreateFile just before it calls WriteFile, which opens its output files through it;
     * it must be assigned before either WriteFile overload runs.
     */
    Context context;
    /**
     * Replaced by every database method on entry and closed in that method's cleanup, so no
     * connection is kept between calls.
     */
    DatabaseHelper dbHelper;
    /**
     * Shared with InsertResult, which reads this field directly, so the insert always runs on the
     * caller's connection and inside the caller's transaction.
     */
    SQLiteDatabase db;
    /**
     * Assigned by both WriteFile overloads; only the two-file overload passes it to
     * AesUtil.AesEncrypt.
     */
    String encryptKey = "";

    /**
     * Nothing is prepared at start-up, because each call opens and closes its own database
     * connection.
     */
    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
    }
    // 数据取得
    public String SearchData(IWebview pWebview, JSONArray array) {
        //数据库连接
        dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
        // Lists every row of AppCollateResult with eight of its columns; the array parameter is
        // not read.
        db = dbHelper.getReadableDatabase();
        JSONObject retJSONObj = new JSONObject();
        JSONArray dataArray = new JSONArray();
        JSONObject dataObj = new JSONObject();
        try {
            int count;
            try {
                // 条件
                String sql = "";
                sql += "SELECT ";
                sql +="COLLATE_TIME,DOCK_CODE,ORDER_NO,PART_NO,ORDER_KANBAN_NO,SUPPLIER_PART_NO,SUPPLIER_CODE,SUPPLIER_PLANT,SHIPPING_DOCK ";
                sql += "FROM AppCollateResult ";
                // COLLATE_TIME is stored as yyyy-MM-dd HH:mm:ss text, whose string order matches
                // time order, so DESC puts the latest scan first.
                sql+="ORDER BY COLLATE_TIME DESC ";
                Cursor cursor = db.rawQuery(sql,null);
                // count is taken before iterating and reported beside data; with an empty table
                // the loop never runs, data is an empty array and count is 0.
                count = cursor.getCount();
                while (cursor.moveToNext()) {
                    // A new object for each row, because JSONArray keeps the object it is given;
                    // reusing a single one would leave every slot showing the last row.
                    dataObj = new JSONObject();
                    // COLLATE_TIME is selected for the ordering but is not copied into the row
                    // objects.
                    dataObj.put("DOCK_CODE", cursor.getString(cursor.getColumnIndex("DOCK_CODE")));
                    dataObj.put("ORDER_NO", cursor.getString(cursor.getColumnIndex("ORDER_NO")));
                    dataObj.put("PART_NO",cursor.getString(cursor.getColumnIndex("PART_NO")));
                    dataObj.put("ORDER_KANBAN_NO", cursor.getString(cursor.getColumnIndex("ORDER_KANBAN_NO")));
                    dataObj.put("SUPPLIER_PART_NO", cursor.getString(cursor.getColumnIndex("SUPPLIER_PART_NO")));
                    dataObj.put("SUPPLIER_CODE", cursor.getString(cursor.getColumnIndex("SUPPLIER_CODE")));
                    dataObj.put("SUPPLIER_PLANT", cursor.getString(cursor.getColumnIndex("SUPPLIER_PLANT")));
                    dataObj.put("SHIPPING_DOCK", cursor.getString(cursor.getColumnIndex("SHIPPING_DOCK")));
                    dataArray.put(dataObj);
                }
                retJSONObj.putOpt("data", dataArray);
                // 关闭Cursor和数据库
                cursor.close();
                dbHelper.close();
            } catch (Exception ex) {
                // Any failure while querying or filling the object ends the call here with states
                // false and the exception text in msg.
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", ex.toString());
                return JSUtil.wrapJsVar(retJSONObj);
            }
            // 添加结果状态
            retJSONObj.putOpt("count", count);
            retJSONObj.putOpt("states", true);
        } catch (JSONException e) {
            try {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", e.toString());
            } catch (JSONException e1) {
            }
        }
        return JSUtil.wrapJsVar(retJSONObj);
    }
    // 照合处理
    public String SearchTFTM(IWebview pWebview, JSONArray array) {
        //数据库连接
        Activity thisActivity = pWebview.getActivity();
        // Looks up the collation rule for one part, matched on TFTM_PART_NO, SUPPLIER_CODE,
        // SUPPLIER_PLANT and DOCK_CODE from the first parameter object.
        dbHelper = new DatabaseHelper(thisActivity, Constant.DB_NAME, Constant.DB_VERSION);
        db = dbHelper.getReadableDatabase();
        JSONObject retJSONObj = new JSONObject();
        JSONArray dataArray = new JSONArray();
        JSONObject dataObj = new JSONObject();
        JSONArray jsonArray;
        JSONObject jsonObject;
        try {

            // 取得输入参数
            String jsonStr = array.getString(0);
            // The first array element is itself JSON text of an array; unparseable text or an
            // empty array throws JSONException, and the outer catch turns it into states false.
            jsonArray = new JSONArray(jsonStr);
            jsonObject = jsonArray.getJSONObject(0);

            try {
                String sql = "";
				sql += "SELECT ";
				sql += "SUPPLIER_PART_NO,";
				sql += "BAR_CODE_TYPE,";
				sql += "BAR_CODE_SEPARATOR,";
				sql += "START_POSITION,";
				sql += "END_POSITION ";
				sql += "FROM AppCollateMaster ";
				sql += "WHERE ";
				sql += "TFTM_PART_NO =? ";
				sql += "AND SUPPLIER_CODE=? ";
				sql += "AND SUPPLIER_PLANT =? ";
				sql += "AND DOCK_CODE =? ";
				// Bound in the same order as the four placeholders above; swapping two would match
				// the wrong rows silently instead of failing.
				String[] selection = new String[]{jsonObject.getString("TFTM_PART_NO"), jsonObject.getString("SUPPLIER_CODE"),
						jsonObject.getString("SUPPLIER_PLANT"),jsonObject.getString("DOCK_CODE")};
				Cursor cursor = db.rawQuery(sql, selection);
				int count = cursor.getCount();
				// With no matching rule the reply has count 0 and states true but no data key, so
				// a caller must test count before reading data.
				if(count == 0){
					retJSONObj.putOpt("count", 0);
					retJSONObj.putOpt("states", true);
					cursor.close();
				} else {
					// Only the first matching row is returned, while count reports all matches;
					// for example, two rules for the same four keys give count 2 and a one-element
					// data array.
					cursor.moveToFirst();
					dataObj = new JSONObject();
					// 数据格式转换
					dataObj.put("SUPPLIER_PART_NO", cursor.getString(cursor.getColumnIndex("SUPPLIER_PART_NO")));
					dataObj.put("BAR_CODE_TYPE", cursor.getString(cursor.getColumnIndex("BAR_CODE_TYPE")));
					dataObj.put("BAR_CODE_SEPARATOR", cursor.getString(cursor.getColumnIndex("BAR_CODE_SEPARATOR")));
					// START_POSITION and END_POSITION are read with getString, so the caller
					// receives them as text whatever their stored type.
					dataObj.put("START_POSITION", cursor.getString(cursor.getColumnIndex("START_POSITION")));
					dataObj.put("END_POSITION", cursor.getString(cursor.getColumnIndex("END_POSITION")));
					dataArray.put(dataObj);
					retJSONObj.putOpt("data", dataArray);
					// 添加结果状态
					retJSONObj.putOpt("count", count);
					retJSONObj.putOpt("states", true);
					// 关闭Cursor
					cursor.close();
				}
				// 关闭数据库
				dbHelper.close();
            } catch (Exception ex) {
                // Missing keys and SQL errors land here, ending the call with states false and the
                // exception text.
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", ex.toString());
                return JSUtil.wrapJsVar(retJSONObj);
            }
        } catch (JSONException ex) {
            try {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", ex.toString());
            } catch (JSONException e1) {
            }
        }
        return JSUtil.wrapJsVar(retJSONObj);
    }
    //独自
    public String SelectOneself(IWebview pWebview, JSONArray array) {
        //数据库连接
        dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
        // Records one scan after checking its state, answering resultflag 1 when the kanban has no
        // AppKanbanInfo row (login branch only), 2 when it is already collated or already
        // recorded, and 3 when a new result row was inserted.
        db = dbHelper.getReadableDatabase();
        JSONObject retJSONObj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        // 开启事务
        db.beginTransaction();
        // The check and the insert share one transaction, and every early return comes before
        // setTransactionSuccessful, so the finally block rolls back any insert made before the
        // failure.
        try {
            // 取得输入参数
            String jsonStr = array.getString(0);
            jsonArray = new JSONArray(jsonStr);
            jsonObject = jsonArray.getJSONObject(0);
            String sql,id;
            Boolean flag = false;
            // Starts at 0, meaning nothing yet forbids the insert; the checks raise it to 2 or 1,
            // and only a flag still at 0 leads to an insert and becomes 3.
            String resultflag = "0";
            // LOGINSTATE is compared against the text true; any other value takes the manual
            // branch further down.
            if(jsonObject.getString("LOGINSTATE").equals("true")){
                Cursor cursor2 = null;
                try {
                     sql = "";
                    sql += "SELECT ";
                    sql += "'1' as id ";
                    sql += "        , COLLATE_FLAG ";
                    sql += "FROM AppKanbanInfo ";
                    sql += "WHERE SUPPLIER_CODE=? ";
                    sql += "AND SUPPLIER_PLANT=? ";
                    sql += "AND SHIPPING_DOCK=? ";
                    sql += "AND DOCK_CODE=? ";
                    sql += "AND PART_NO=? ";
                    sql += "AND ORDER_KANBAN_NO=? ";
                    sql += "AND INVOICE_NO=? ";
                    sql += "AND ORDER_NO=? ";
                    // UNION joins both lookups into one result whose second column takes the name
                    // COLLATE_FLAG from the first SELECT, so rows tagged 2 carry COLLATE_TIME
                    // under that name; identical rows are merged.
                    sql += "UNION ";
                    sql += "        SELECT ";
                    sql += "'2' as id ";
                    sql += "        , COLLATE_TIME ";
                    sql += "FROM AppCollateResult ";
                    sql += "WHERE SUPPLIER_CODE=? ";
                    sql += "AND SUPPLIER_PLANT=? ";
                    sql += "AND SHIPPING_DOCK=? ";
                    sql += "AND DOCK_CODE=? ";
                    sql += "AND PART_NO=? ";
                    sql += "AND ORDER_KANBAN_NO=? ";
                    sql += "AND INVOICE_NO=? ";
                    sql += "AND ORDER_NO=? ";
                    // Sixteen values: the same eight keys once for each half of the UNION, in
                    // placeholder order.
                    String[] selection = new String[]{jsonObject.getString("SUPPLIER_CODE"), jsonObject.getString("SUPPLIER_PLANT"),
                            jsonObject.getString("SHIPPING_DOCK"), jsonObject.getString("DOCK_CODE"),jsonObject.getString("PART_NO"),
                            jsonObject.getString("ORDER_KANBAN_NO"),jsonObject.getString("INVOICE_NO"),jsonObject.getString("ORDER_NO"),
                            jsonObject.getString("SUPPLIER_CODE"), jsonObject.getString("SUPPLIER_PLANT"),
                            jsonObject.getString("SHIPPING_DOCK"), jsonObject.getString("DOCK_CODE"),jsonObject.getString("PART_NO"),
                            jsonObject.getString("ORDER_KANBAN_NO"),jsonObject.getString("INVOICE_NO"),jsonObject.getString("ORDER_NO")};
                    cursor2 = db.rawQuery(sql, selection);
                    // 照合结果为空，返回错误
                    int flg = cursor2.getCount();
                    // No row in either table means neither the kanban nor an earlier scan exists
                    // locally; the call fails with a message asking for the kanban data to be
                    // downloaded again, and nothing is written.
                    if(flg==0){
                        retJSONObj.putOpt("count", 0);
                        retJSONObj.putOpt("states", false);
                        retJSONObj.putOpt("msg", "没有检测到该看板的最新信息，请重新下载信息后继续操作。");
                        //关闭cursor和sql
                        cursor2.close();
                        return JSUtil.wrapJsVar(retJSONObj);
                    }
                    // Example: a kanban row with COLLATE_FLAG 0 and no result row gives flag true
                    // and resultflag 0, which becomes 3 below; the same kanban with COLLATE_FLAG
                    // 1, or any row tagged 2, gives 2.
                    while (cursor2.moveToNext()){
                        id = cursor2.getString(cursor2.getColumnIndex("id"));
                        // For rows tagged 2 this holds the COLLATE_TIME value, which is never
                        // inspected.
                        String flag2 = cursor2.getString(cursor2.getColumnIndex("COLLATE_FLAG"));
                        if(id.equals("1")){
                            flag =true;
                            if(flag2.equals("1")){
                                resultflag = "2";
                            }
                        }
                        if(id.equals("2")){
                            resultflag = "2";
                        }
                    }
                    //关闭cursor
                    cursor2.close();
                    // Tested after the loop, so a missing kanban row overrides 2: a scan already
                    // recorded for a kanban unknown to AppKanbanInfo answers 1 and inserts
                    // nothing.
                    if(flag.equals(false)){
                        resultflag = "1";
                    }
                    if(resultflag.equals("0")){
                        resultflag = "3";
                        //看板信息插入的照合的数据中
                        String result = InsertResult(jsonObject);

                        // InsertResult answers OK or exception text; any other answer fails the
                        // call, and the transaction is rolled back with it.
                        if(!equals(result,"OK")){
                            retJSONObj.putOpt("count", 0);
                            retJSONObj.putOpt("states", false);
                            retJSONObj.putOpt("msg", "照合失败，请稍后重试");
                            //关闭cursor和sql
                            cursor2.close();
                            return JSUtil.wrapJsVar(retJSONObj);
                        }
                    }
                    // 添加结果状态
                    retJSONObj.putOpt("resultflag", resultflag);
                } catch (Exception ex) {
                    // Missing keys and SQL errors in this branch end with states false, and the
                    // transaction rolls back.
                    retJSONObj.putOpt("states", false);
                    retJSONObj.putOpt("msg", ex.toString());
                    return JSUtil.wrapJsVar(retJSONObj);
                }
                //   此处是manual的逻辑
            }else {
                // The manual branch consults only AppCollateResult, so the answer is 2 for a scan
                // already recorded or 3 after a new insert, never 1.
                try {
                    sql = "";
                    sql += "SELECT ";
                    sql += "COUNT(*) AS NUM ";
                    sql += "FROM AppCollateResult ";
                    sql += "WHERE SUPPLIER_CODE=? ";
                    sql += "AND SUPPLIER_PLANT=? ";
                    sql += "AND SHIPPING_DOCK=? ";
                    sql += "AND DOCK_CODE=? ";
                    sql += "AND PART_NO=? ";
                    sql += "AND ORDER_KANBAN_NO=? ";
                    sql += "AND INVOICE_NO=? ";
                    sql += "AND ORDER_NO=? ";
                    String[] selection = new String[]{jsonObject.getString("SUPPLIER_CODE"), jsonObject.getString("SUPPLIER_PLANT"),
                            jsonObject.getString("SHIPPING_DOCK"), jsonObject.getString("DOCK_CODE"), jsonObject.getString("PART_NO"),
                            jsonObject.getString("ORDER_KANBAN_NO"), jsonObject.getString("INVOICE_NO"), jsonObject.getString("ORDER_NO")};
                    Cursor cursor = db.rawQuery(sql, selection);
                    // COUNT(*) always yields exactly one row, so moveToFirst needs no check.
                    cursor.moveToFirst();
                    String num = cursor.getString(cursor.getColumnIndex("NUM"));
                    cursor.close();
                    // For example, NUM 1 gives 2; NUM 0 leaves the flag at 0, which leads to the
                    // insert below.
                    if(Integer.parseInt(num)>0){
                        resultflag = "2";
                    }
                    if(equals(resultflag,"0")){
                        resultflag = "3";
                        //看板信息插入的照合的数据中
                        String result = InsertResult(jsonObject);

                        if(!equals(result,"OK")){
                            retJSONObj.putOpt("count", 0);
                            retJSONObj.putOpt("states", false);
                            retJSONObj.putOpt("msg", "照合失败，请稍后重试");
                            //关闭cursor和sql
                            cursor.close();
                            return JSUtil.wrapJsVar(retJSONObj);
                        }
                    }
                    // 添加结果状态
                    retJSONObj.putOpt("resultflag", resultflag);
                }catch (Exception ex) {
                    retJSONObj.putOpt("states", false);
                    retJSONObj.putOpt("msg", ex.toString());
                    return JSUtil.wrapJsVar(retJSONObj);
                }
            }
            // 添加结果状态
            retJSONObj.putOpt("states", true);
            // 事务提交
            db.setTransactionSuccessful();
        } catch (JSONException ex) {
            try {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", ex.toString());
            } catch (JSONException e1) {
            }
        } finally {
            // 事务结束
            db.endTransaction();
            // 关闭数据库
            dbHelper.close();
        }

        return JSUtil.wrapJsVar(retJSONObj);
    }
    //照合数据插入
    private String InsertResult(JSONObject jsonObject){
		// Copies one scan into AppCollateResult and answers OK or the exception text instead of
		// throwing; it uses the db field, so the caller must have opened it and owns the
		// surrounding transaction.
		String strRet = "";
		// Stays empty when no kanban row matches; the row is then stored with an empty
		// KANBAN_GUID, which keeps it out of upload, guid deletion and the kanban flag update.
		String kanbanguid = "";
		try {
			String sql = "";
			sql += "SELECT ";
			sql += "KANBAN_GUID ";
			sql += "FROM AppKanbanInfo ";
			sql += "WHERE SUPPLIER_CODE=? ";
			sql += "AND SUPPLIER_PLANT=? ";
			sql += "AND SHIPPING_DOCK=? ";
			sql += "AND DOCK_CODE=? ";
			sql += "AND PART_NO=? ";
			sql += "AND ORDER_KANBAN_NO=? ";
			sql += "AND INVOICE_NO=? ";
			sql += "AND ORDER_NO=? ";
			String[] selection = new String[] { jsonObject.getString("SUPPLIER_CODE"),
					jsonObject.getString("SUPPLIER_PLANT"),jsonObject.getString("SHIPPING_DOCK"),
					jsonObject.getString("DOCK_CODE"),jsonObject.getString("PART_NO"), jsonObject.getString("ORDER_KANBAN_NO"),
					jsonObject.getString("INVOICE_NO"),jsonObject.getString("ORDER_NO") };
			// 执行查询
			Cursor cursor = db.rawQuery(sql, selection);
			int count = cursor.getCount();
			// When several kanban rows match the eight keys, the first one's GUID is taken.
			if(count>0)
			{
				cursor.moveToFirst();
				kanbanguid = cursor.getString(cursor.getColumnIndex("KANBAN_GUID"));
			}
			// The insert below names no columns, so its sixteen values must keep the table's own
			// column order; the last is the current local time in the format UpdateData also
			// writes.
			cursor.close();
			// 执行插入
			db.execSQL(
                    "INSERT INTO AppCollateResult " + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new String[]{kanbanguid, jsonObject.getString("SUPPLIER_CODE"), jsonObject.getString("SUPPLIER_PLANT"),
                            jsonObject.getString("SHIPPING_DOCK"), jsonObject.getString("DOCK_CODE"), jsonObject.getString("PART_NO"),
                            jsonObject.getString("QTY_PER_CONTAINER"), jsonObject.getString("KNBN_NO"),
                            jsonObject.getString("ORDER_KANBAN_NO"), jsonObject.getString("INVOICE_NO"),
                            jsonObject.getString("ORDER_NO"), jsonObject.getString("PALLET_CODE"),
                            jsonObject.getString("ONESELF"), jsonObject.getString("TEXTVAL"),
                            jsonObject.getString("USER"),
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date())});
			// Reached only when both the lookup and the insert ran without exception; callers
			// compare their result with exactly this text.
			strRet = "OK";
		} catch (Exception ex) {
			// Any failure, including a key missing from jsonObject, comes back as text so the
			// caller can fail and roll back.
			strRet = ex.toString();
		}
		return strRet;
	}
    // 数据更新
    public String UpdateData(IWebview pWebview, JSONArray array) {
        //数据库连接
        dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
        // Saves an edited scan: it updates every AppCollateResult row matching the eight keys, or
        // inserts a new row through InsertResult when none exists, all in one transaction.
        db = dbHelper.getReadableDatabase();
        JSONObject retJSONObj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        // 开启事务
        db.beginTransaction();
        try {
            // 取得输入参数
            String jsonStr = array.getString(0);
            jsonArray = new JSONArray(jsonStr);
            jsonObject = jsonArray.getJSONObject(0);
            int count;
            try {
                String sql = "";
                sql += " SELECT ";
                sql += "  KANBAN_GUID ";
                sql += "FROM AppCollateResult ";
                sql += "WHERE SUPPLIER_CODE=? ";
                sql += "AND SUPPLIER_PLANT=? ";
                sql += "AND SHIPPING_DOCK=? ";
                sql += "AND DOCK_CODE=? ";
                sql += "AND PART_NO=? ";
                sql += "AND ORDER_KANBAN_NO=? ";
                sql += "AND INVOICE_NO=? ";
                sql += "AND ORDER_NO=? ";
                String[] selection = new String[] { jsonObject.getString("SUPPLIER_CODE"),
                        jsonObject.getString("SUPPLIER_PLANT"),jsonObject.getString("SHIPPING_DOCK"),
                        jsonObject.getString("DOCK_CODE"),jsonObject.getString("PART_NO"), jsonObject.getString("ORDER_KANBAN_NO"),
                        jsonObject.getString("INVOICE_NO"),jsonObject.getString("ORDER_NO") };
                // Holds the number of rows that matched before the change, and it is reported as
                // count, so 0 in the reply means an insert took place.
                Cursor cursor = db.rawQuery(sql, selection);
                count = cursor.getCount();
                cursor.close();
                String result = "";
                // Example: no earlier scan for these keys gives count 0, so the else branch
                // inserts and the reply carries count 0 with states true.
                if(count>0){
                    sql = "";
                    // 数据更新
                    sql += "UPDATE AppCollateResult  ";
                    sql += "SET ";
                    sql += "        QTY_PER_CONTAINER=? ";
                    sql += "        ,KNBN_NO=? ";
                    sql += "        ,PALLET_CODE=? ";
                    sql += "        ,SUPPLIER_PART_NO=? ";
                    sql += "        ,SUPPLIER_BAR_CODE=? ";
                    sql += "        ,COLLATE_USER=? ";
                    sql += "        ,COLLATE_TIME=? ";
                    sql += "where SUPPLIER_CODE=? ";
                    sql += "and SUPPLIER_PLANT=? ";
                    sql += "and SHIPPING_DOCK=? ";
                    sql += "and DOCK_CODE=? ";
                    sql += "and PART_NO=? ";
                    sql += "and ORDER_KANBAN_NO=? ";
                    sql += "and INVOICE_NO=? ";
                    sql += "and ORDER_NO=? ";
                    // Seven SET values, then the eight WHERE keys, in placeholder order; ONESELF
                    // goes to SUPPLIER_PART_NO, TEXTVAL to SUPPLIER_BAR_CODE, and COLLATE_TIME
                    // becomes now, which moves the row to the top of SearchData.
                    db.execSQL(sql, new String[] { jsonObject.getString("QTY_PER_CONTAINER"),
                            jsonObject.getString("KNBN_NO"),
                            jsonObject.getString("PALLET_CODE"), jsonObject.getString("ONESELF"),jsonObject.getString("TEXTVAL"),
                            jsonObject.getString("USER"),new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()),
                            jsonObject.getString("SUPPLIER_CODE"), jsonObject.getString("SUPPLIER_PLANT"),jsonObject.getString("SHIPPING_DOCK"),
                            jsonObject.getString("DOCK_CODE"),jsonObject.getString("PART_NO"), jsonObject.getString("ORDER_KANBAN_NO"),
                            jsonObject.getString("INVOICE_NO"),jsonObject.getString("ORDER_NO")});

                }else{
                    //看板信息插入的照合的数据中
                    result = InsertResult(jsonObject);
                    // A failed insert returns states false without marking the transaction
                    // successful, so the finally block rolls it back.
                    if(!equals(result,"OK")){
                        retJSONObj.putOpt("count", 0);
                        retJSONObj.putOpt("states", false);
                        retJSONObj.putOpt("msg", "照合失败，请稍后重试");
                        //关闭cursor和sql
                        cursor.close();
                        return JSUtil.wrapJsVar(retJSONObj);
                    }
                }
                retJSONObj.putOpt("states", true);
                // 事务提交
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                // SQL errors and missing keys return here, before the commit is marked, so nothing
                // from this call is kept.
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", ex.toString());
                return JSUtil.wrapJsVar(retJSONObj);
            }
            // 添加结果状态
            retJSONObj.putOpt("count", count);
            retJSONObj.putOpt("states", true);
        } catch (JSONException ex) {
            try {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", ex.toString());
            } catch (JSONException e1) {
            }
        } finally {
            // 事务结束
            db.endTransaction();
            // 关闭数据库
            dbHelper.close();
        }
        return JSUtil.wrapJsVar(retJSONObj);
    }
    // 数据上传
    public String UpLoadData(IWebview pWebview, JSONArray array) {
        //数据库连接
        dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
        // Builds the upload payload from the rows whose KANBAN_GUID is not blank; rows stored
        // without a kanban match are left out.
        db = dbHelper.getReadableDatabase();
        JSONObject retJSONObj = new JSONObject();
        JSONArray dataArray = new JSONArray();
        JSONObject dataObj = new JSONObject();
        try {
            int count;
            try {
                String[] arr = { "KANBAN_GUID", "SUPPLIER_CODE", "SUPPLIER_PLANT", "SHIPPING_DOCK", "DOCK_CODE", "PART_NO",
                        "QTY_PER_CONTAINER", "KNBN_NO", "ORDER_KANBAN_NO", "INVOICE_NO", "ORDER_NO", "PALLET_CODE",
                        "SUPPLIER_PART_NO","SUPPLIER_BAR_CODE", "COLLATE_USER", "COLLATE_TIME" };
                // LTRIM and RTRIM strip spaces, so a GUID made only of blanks counts as missing,
                // like an empty one; a NULL GUID drops out too, since LENGTH(NULL) > 0 is not
                // true.
                String where = "LENGTH(RTRIM(LTRIM(KANBAN_GUID))) > 0";
                Cursor cursor = db.query(false, "AppCollateResult", arr, where, null, null, null, null, null);
                // count covers all selected rows, so it matches the number of entries placed in
                // data.
                count = cursor.getCount();
                while (cursor.moveToNext()) {
                    // Sixteen columns are queried, but each entry carries only the GUID, the user
                    // and the time.
                    dataObj = new JSONObject();
                    // 数据格式转换
                    dataObj.put("KANBAN_GUID", cursor.getString(cursor.getColumnIndex("KANBAN_GUID")));
                    dataObj.put("COLLATE_USER", cursor.getString(cursor.getColumnIndex("COLLATE_USER")));
                    dataObj.put("COLLATE_TIME", cursor.getString(cursor.getColumnIndex("COLLATE_TIME")));
                    dataArray.put(dataObj);
                }
                // The whole array is serialised to JSON text and passed to GZIP.compress, and data
                // holds whatever that returns rather than a JSON array.
                retJSONObj.putOpt("data", GZIP.compress( dataArray.toString() ));
                // 关闭Cursor和数据库
                cursor.close();
                dbHelper.close();
            } catch (Exception ex) {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", ex.toString());
                return JSUtil.wrapJsVar(retJSONObj);
            }
            // 添加结果状态
            retJSONObj.putOpt("count", count);
            retJSONObj.putOpt("states", true);
        } catch (JSONException ex) {
            try {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", ex.toString());
            } catch (JSONException e1) {
            }
        }
        return JSUtil.wrapJsVar(retJSONObj);
    }
    //字符串比较功能
    public boolean equals(Object anObjectA, Object anObjectB){
        // The same reference, including both arguments being null, counts as equal.
        if (anObjectA == anObjectB){
            return true;
        }
        // Beyond the identity case, only two Strings can compare equal; any other pair, such as a
        // String and a null, answers false.
        if ((anObjectA instanceof String) && (anObjectB instanceof String)){
            String anotherStringA = (String)anObjectA;
            String anotherStringB = (String)anObjectB;
            int length = anotherStringA.length();
            int nB = anotherStringB.length();
            // Strings of different lengths answer false at once, without splitting.
            if (length == nB) {
                String[] v1 = anotherStringA.split("");
                String[] v2 = anotherStringB.split("");
                int i = 0;
                int j = 0;
                // length counts down to zero, so the loop visits as many positions as the first
                // string has characters and returns false at the first pair that fails the test.
                while (length-- != 0) {
                    if (v1[i++] != v2[j++]){
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }
    // 生成文件
    public String CreateFile(IWebview pWebview, JSONArray array) {
        //数据库连接
        JSONObject retJSONObj = new JSONObject();
        // Exports every scan row to files: status 0 writes only the plain file and keeps the
        // table, while any other status writes the plain file and the AesUtil-encrypted one and
        // then empties AppCollateResult in the same transaction.
        dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
        db = dbHelper.getReadableDatabase();
        // sql数据集
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        // 开启事务
        db.beginTransaction();
        try {
            // The parameters arrive as JSON text of an array; a missing status key later fails
            // inside the inner try and is answered with states false.
            jsonArray = new JSONArray(array.getString(0));
            jsonObject = jsonArray.getJSONObject(0);
            boolean flag ;
            try {
                String[] arr = {"KANBAN_GUID", "SUPPLIER_CODE", "SUPPLIER_PLANT", "SHIPPING_DOCK", "DOCK_CODE", "PART_NO",
                        "QTY_PER_CONTAINER", "KNBN_NO", "ORDER_KANBAN_NO", "INVOICE_NO", "ORDER_NO", "PALLET_CODE",
                        "SUPPLIER_PART_NO", "SUPPLIER_BAR_CODE", "COLLATE_USER", "COLLATE_TIME" };
                // No selection, so every row is exported, including rows stored with an empty
                // KANBAN_GUID.
                Cursor cursor = db.query(false, "AppCollateResult", arr, null, null, null, null, null, null);
                cursor.getCount();
                // Both WriteFile overloads open their files through context, so it has to be set
                // before either is called.
                context = pWebview.getActivity();
                if(jsonObject.getString("status").equals("0")){
                    flag = WriteFile(cursor,Constant.COLLATE_FILENAME_SUPPLIER);
                }else {
                    // Both overloads read the cursor from its current position with moveToNext, so
                    // it is handed over unread.
                    flag = WriteFile(cursor,Constant.COLLATE_FILENAME_TFTM,Constant.COLLATE_FILENAME_SUPPLIER);
                }
                cursor.close();
                // After a failed write, nothing is deleted and the transaction is not marked
                // successful.
                if(!flag){
                    retJSONObj.putOpt("states", false);
                    retJSONObj.putOpt("msg", "生成文件失败。");
                    return JSUtil.wrapJsVar(retJSONObj);
                }else {
                    // The delete runs only after both files were written and commits together with
                    // the rest; with status 0 the rows stay for a later export or upload.
                    if(!jsonObject.getString("status").equals("0"))
                        db.execSQL("DELETE FROM AppCollateResult");
                }
                // 事务提交
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", ex.toString());
                return JSUtil.wrapJsVar(retJSONObj);
            }
            // 添加结果状态
            retJSONObj.putOpt("msg", "生成文件成功，请使用数据导出工具提取。");
            retJSONObj.putOpt("states", true);
        } catch (JSONException ex) {
            try {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", ex.toString());
            } catch (JSONException e1) {
            }
        } finally {
            // 事务结束
            db.endTransaction();
            // 关闭数据库
            dbHelper.close();
        }

        return JSUtil.wrapJsVar(retJSONObj);
    }
    //导出文件（人工）
    private boolean WriteFile(Cursor cursor, String strFileNameSUPPLIER) {
        // Writes each cursor row as one line of sixteen fields joined by |, in a fixed order, to
        // an app-private file opened with MODE_PRIVATE, which replaces any earlier file of that
        // name.
        Boolean result = true;
        FileOutputStream fosSUPPLIER = null;
        PrintStream psSUPPLIER = null;
        encryptKey = "YOUR_AES_KEY_16B";
        try {
            // If opening fails, the catch answers false and psSUPPLIER stays null, so the finally
            // block has nothing to close.
            fosSUPPLIER = context.openFileOutput(strFileNameSUPPLIER,Context.MODE_PRIVATE);
            psSUPPLIER = new PrintStream(fosSUPPLIER);
            String strlineSUPPLIER = "";
            while (cursor.moveToNext()) {
                strlineSUPPLIER = "";
                // 看板GUID
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("KANBAN_GUID"));
                strlineSUPPLIER += "|";
                // 供应商代码
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("SUPPLIER_CODE"));
                strlineSUPPLIER += "|";
                // 供应商工厂
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("SUPPLIER_PLANT"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("SHIPPING_DOCK"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("DOCK_CODE"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("PART_NO"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("QTY_PER_CONTAINER"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("KNBN_NO"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("ORDER_KANBAN_NO"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("INVOICE_NO"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("ORDER_NO"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("PALLET_CODE"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("SUPPLIER_PART_NO"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("SUPPLIER_BAR_CODE"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("COLLATE_USER"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("COLLATE_TIME"));
                psSUPPLIER.println(strlineSUPPLIER);
            }
            // PrintStream keeps write errors to itself, such as a full disk.
            if (psSUPPLIER.checkError()) {
                result = false;
            }
        } catch (Exception ex) {
            result = false;
        } finally {
            if (psSUPPLIER != null) {
                // Closing the PrintStream also closes the FileOutputStream beneath it.
                psSUPPLIER.close();
            }
        }
        return result;
    }
    //导出文件（自动）
    private boolean WriteFile(Cursor cursor, String strFileName, String strFileNameSUPPLIER) {
        // Uses the same line format as the one-file overload, written twice per row: as plain text
        // to strFileNameSUPPLIER, and as the result of AesUtil.AesEncrypt with encryptKey to
        // strFileName, so line n of each file describes the same row.
        Boolean result = true;
        FileOutputStream fos = null;
        FileOutputStream fosSUPPLIER = null;
        PrintStream ps = null;
        PrintStream psSUPPLIER = null;
        encryptKey = "YOUR_AES_KEY_16B";
        try {
            // Both files are opened before any row is read; a failure on either goes to the catch
            // and answers false.
            fos = context.openFileOutput(strFileName,Context.MODE_PRIVATE);
            fosSUPPLIER = context.openFileOutput(strFileNameSUPPLIER,Context.MODE_PRIVATE);
            ps = new PrintStream(fos);
            psSUPPLIER = new PrintStream(fosSUPPLIER);
            String strlineTFTM = "";
            String strlineSUPPLIER = "";
            while (cursor.moveToNext()) {
                strlineSUPPLIER = "";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("KANBAN_GUID"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("SUPPLIER_CODE"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("SUPPLIER_PLANT"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("SHIPPING_DOCK"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("DOCK_CODE"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("PART_NO"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("QTY_PER_CONTAINER"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("KNBN_NO"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("ORDER_KANBAN_NO"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("INVOICE_NO"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("ORDER_NO"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("PALLET_CODE"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("SUPPLIER_PART_NO"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("SUPPLIER_BAR_CODE"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("COLLATE_USER"));
                strlineSUPPLIER += "|";
                strlineSUPPLIER += cursor.getString(cursor.getColumnIndex("COLLATE_TIME"));
                psSUPPLIER.println(strlineSUPPLIER);
                //加密
                strlineTFTM = AesUtil.AesEncrypt(strlineSUPPLIER,encryptKey);
                ps.println(strlineTFTM);
            }
            // PrintStream keeps write errors to itself, such as a full disk.
            if (ps.checkError() || psSUPPLIER.checkError()) {
                result = false;
            }
        } catch (Exception ex) {
            result = false;
        } finally {
            // ps is assigned only after both files opened, so psSUPPLIER is set whenever ps is.
            if (ps != null) {
                ps.close();
                psSUPPLIER.close();
            }
        }
        return result;
    }
    // 数据やり直し処理
    public String DeleteResult(IWebview pWebview, JSONArray array) {
        //数据库连接
        JSONObject retJSONObj = new JSONObject();
        JSONObject deleteObject;
        // Deletes the chosen scans, or all of them when the array is empty, in one transaction.
        dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
        db = dbHelper.getReadableDatabase();
        try {
            // 获取传入参数
            JSONArray deleteArrayAll;
            String s = array.getString(0);
            // The first element must be JSON text of an array of key objects; an empty array means
            // delete everything.
            deleteArrayAll = new JSONArray(s);
            //开启事务
            db.beginTransaction();

            try {
                //执行删除
                if (deleteArrayAll.length() > 0) {
                    //创建SQL
                    for(int i = 0;i < deleteArrayAll.length();i++){
                        // Rows are matched on eight keys that include SUPPLIER_PART_NO but not
                        // INVOICE_NO, unlike the lookups in SelectOneself and UpdateData, so one
                        // object may delete several rows.
                        deleteObject = deleteArrayAll.getJSONObject(i);
                        String sql = "";
                        sql += "DELETE FROM    ";
                        sql += "AppCollateResult ";
                        sql += "WHERE ";
                        sql += "DOCK_CODE=? ";
                        sql += "AND ORDER_NO=? ";
                        sql += "AND PART_NO=? ";
                        sql += "AND ORDER_KANBAN_NO=? ";
                        sql += "AND SUPPLIER_PART_NO=? ";
                        sql += "AND SUPPLIER_CODE=? ";
                        sql += "AND SUPPLIER_PLANT=? ";
                        sql += "AND SHIPPING_DOCK=? ";
                        db.execSQL(sql
                                , new String[] {deleteObject.getString("DOCK_CODE"),deleteObject.getString("ORDER_NO"),deleteObject.getString("PART_NO")
                                        ,deleteObject.getString("ORDER_KANBAN_NO") ,
                                        deleteObject.getString("SUPPLIER_PART_NO"),deleteObject.getString("SUPPLIER_CODE"),
                                        deleteObject.getString("SUPPLIER_PLANT"),deleteObject.getString("SHIPPING_DOCK")});
                    }
                }else{
                    //全部删除
                    db.execSQL("DELETE FROM AppCollateResult  ");
                }
                retJSONObj.putOpt("states", true);
                // 事务提交
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                // Example: with two objects where the second lacks SUPPLIER_PART_NO, getString
                // throws, this returns states false, and the finally block rolls back the first
                // delete as well.
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", ex.toString());
                return JSUtil.wrapJsVar(retJSONObj);
            }
        } catch (Exception ex) {
            try {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", ex.toString());
            } catch (JSONException e) {
            }
        } finally {
            // 事务结束
            db.endTransaction();
            // 关闭数据库
            dbHelper.close();
        }
        return JSUtil.wrapJsVar(retJSONObj);
    }
    //上传成功后清空表功能。
    public String DELETEData(IWebview pWebview, JSONArray array) {
        //数据库连接
        JSONObject retJSONObj = new JSONObject();
        // Empties AppCollateResult without any condition; the array parameter is not read.
        dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
        db = dbHelper.getReadableDatabase();
        try {
            //开启事务
            db.beginTransaction();

            try {
                //执行删除
                //创建SQL
                String sql = "";
                sql += "DELETE FROM AppCollateResult  ";
                //数据删除
                db.execSQL(sql);
                retJSONObj.putOpt("states", true);
                // 事务提交
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", ex.toString());
                return JSUtil.wrapJsVar(retJSONObj);
            }
        } catch (Exception ex) {
            try {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", ex.toString());
            } catch (JSONException e) {
            }
        } finally {
            // 事务结束
            db.endTransaction();
            // 关闭数据库
            dbHelper.close();
        }
        return JSUtil.wrapJsVar(retJSONObj);
    }
    //上传成功后清除表中有guid的功能
    public String DELETEDataHasGuid(IWebview pWebview, JSONArray array) {
        //数据库连接
        JSONObject retJSONObj = new JSONObject();
        // Removes only the rows whose KANBAN_GUID is not blank, the same set UpLoadData sends, so
        // rows stored with an empty GUID remain.
        dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
        db = dbHelper.getReadableDatabase();
        try {
            //开启事务
            db.beginTransaction();

            try {
                //执行删除
                //创建SQL
                String sql = "";
                sql += "DELETE FROM AppCollateResult WHERE LENGTH(RTRIM(LTRIM(KANBAN_GUID))) > 0 ";
                //数据删除
                db.execSQL(sql);
                retJSONObj.putOpt("states", true);
                // 事务提交
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", ex.toString());
                return JSUtil.wrapJsVar(retJSONObj);
            }
        } catch (Exception ex) {
            try {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", ex.toString());
            } catch (JSONException e) {
            }
        } finally {
            // 事务结束
            db.endTransaction();
            // 关闭数据库
            dbHelper.close();
        }
        return JSUtil.wrapJsVar(retJSONObj);
    }
    //上传成功后看板信息表中的更新
    public String UpdateKanbanInfo(IWebview pWebview, JSONArray array) {
        //数据库连接
        JSONObject retJSONObj = new JSONObject();
        // Sets COLLATE_FLAG to 1 on the kanban rows whose GUID appears among the non-blank GUIDs
        // in AppCollateResult, after which the login branch of SelectOneself answers 2 for those
        // kanbans.
        dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
        db = dbHelper.getReadableDatabase();
        try {
            //开启事务
            db.beginTransaction();

            try {
                //创建SQL
                String sql = "";
                sql +=  "UPDATE AppKanbanInfo ";
                sql += "SET COLLATE_FLAG = '1' ";
                sql += "WHERE ";
                sql += "KANBAN_GUID IN( ";
                sql += "SELECT KANBAN_GUID ";
                sql += "FROM ";
                sql += "AppCollateResult ";
                // The subquery reads AppCollateResult, so this must run before DELETEDataHasGuid
                // or DELETEData clear it, or no kanban row gets marked.
                sql += "WHERE LENGTH(RTRIM(LTRIM(KANBAN_GUID))) > 0 ) ";
                //数据修改
                db.execSQL(sql);
                retJSONObj.putOpt("states", true);
                // 事务提交
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", ex.toString());
                return JSUtil.wrapJsVar(retJSONObj);
            }
        } catch (Exception ex) {
            try {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", ex.toString());
            } catch (JSONException e) {
            }
        } finally {
            // 事务结束
            db.endTransaction();
            // 关闭数据库
            dbHelper.close();
        }
        return JSUtil.wrapJsVar(retJSONObj);
    }
    //查询表的数量，用于判断是否能够生成文件功能
    public String CheckCreateFile(IWebview pWebview, JSONArray array) {
        //数据库连接
        JSONObject retJSONObj = new JSONObject();
        // Counts every row in AppCollateResult, including rows with an empty GUID, which equals
        // the number of lines CreateFile would write to each file.
        dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
        db = dbHelper.getReadableDatabase();
        try {
            try {
                String[] arr = {"KANBAN_GUID"};
                Cursor cursor = db.query(false, "AppCollateResult", arr, null, null, null, null, null, null);
                // Only KANBAN_GUID is selected, since only the row count is used; an empty table
                // gives count 0 with states true.
                int count = cursor.getCount();
                // 关闭Cursor
                cursor.close();
                retJSONObj.putOpt("count", count);
            } catch (Exception ex) {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", ex.toString());
                return JSUtil.wrapJsVar(retJSONObj);
            }
            // 添加结果状态
            retJSONObj.putOpt("states", true);
        } catch (JSONException ex) {
            try {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", ex.toString());
            } catch (JSONException e1) {
            }
        } finally {
            // 关闭数据库
            dbHelper.close();
        }

        return JSUtil.wrapJsVar(retJSONObj);
    }

}
