/*
 * Serves shipment progress data from a local SQLite database to a JavaScript caller. Each public
 * method takes the caller's webview and a JSON argument array, and returns a JSON object wrapped
 * by JSUtil.wrapJsVar that carries a boolean "states" and, after a caught failure, a "msg" with
 * the exception text. GetAllData replaces the Kanban rows with a decompressed payload, then
 * rebuilds the AppShipList summary from those rows and AppShipResult. SearchListData and
 * SearchListDataRoute read that summary totalled per shipment key. SearchKanbanData lists the
 * single Kanbans behind one key with their collate, stock-up and shipping states, so the searches
 * find nothing until GetAllData has filled the tables.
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

public class ShipmentDetailedPlugin extends StandardFeature{
    /**
     * Database of the current call; every method assigns it before first use, so a value left from
     * an earlier call is never read.
     */
    SQLiteDatabase db;
    /**
     * Helper of the current call, built from Constant.DB_NAME and Constant.DB_VERSION at the start
     * of each method and closed in its finally block.
     */
    DatabaseHelper dbHelper;
    @Override
    public void onStart(Context context, Bundle bundle, String[] strings) {}

    /**
     * Expects array.getString(0) to be compressed text that GZIP.unCompress turns into a JSON
     * array of Kanban objects, each with the 26 keys "A" to "Z". Returns states true only when the
     * deletes, every insert and the summary rebuild all succeed; any exception rolls all of them
     * back, so the previous Kanban and summary rows stay in place.
     */
    public String GetAllData(IWebview pWebview, JSONArray array){

        // These two lines and beginTransaction run before the try block, so a failure to open the
        // database propagates to the caller instead of coming back as states false.
        dbHelper = new DatabaseHelper(pWebview.getActivity(),Constant.DB_NAME,Constant.DB_VERSION);
        db = dbHelper.getReadableDatabase();

        JSONObject retJSONObj = new JSONObject();

        // The commit happens only if setTransactionSuccessful is reached; otherwise endTransaction
        // in finally rolls back, which also undoes the two DELETE statements below.
        db.beginTransaction();
        try{
            //初始化资料(Kanban和Ship资料)
            String dataStr = "";
            // Only these two tables are emptied; AppShipResult keeps its rows, so earlier scan
            // results are joined to the newly loaded Kanbans by KANBAN_GUID when the summary is
            // rebuilt.
            db.execSQL("DELETE FROM AppKanbanInfo");
            db.execSQL("DELETE FROM AppShipList");

            //--1. Kanban
            //进行解压缩
            dataStr = array.getString(0);
            dataStr = GZIP.unCompress(dataStr);

            //解析成JSONArray
            JSONArray dataArray1 = new JSONArray(dataStr);
            JSONObject dataObj;

            // The length is read once before looping. An empty array inserts no Kanbans, and the
            // grouped summary insert then adds no rows either.
            for(int iNum = 0,dataArrayLen = dataArray1.length();iNum < dataArrayLen;iNum++) {
                dataObj = dataArray1.getJSONObject(iNum);
                // The insert names no columns, so the 26 values fill the table by position, "A"
                // into the first column through "Z" into the 26th, and the table must have exactly
                // 26 columns. A key missing from any object makes getString throw, rolling back
                // the whole load. Every value is bound as text.
                db.execSQL("INSERT INTO AppKanbanInfo" +
                                "  values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
                        ,new String[]{
                                dataObj.getString("A"),
                                dataObj.getString("B"),
                                dataObj.getString("C"),
                                dataObj.getString("D"),
                                dataObj.getString("E"),
                                dataObj.getString("F"),
                                dataObj.getString("G"),
                                dataObj.getString("H"),
                                dataObj.getString("I"),
                                dataObj.getString("J"),
                                dataObj.getString("K"),
                                dataObj.getString("L"),
                                dataObj.getString("M"),
                                dataObj.getString("N"),
                                dataObj.getString("O"),
                                dataObj.getString("P"),
                                dataObj.getString("Q"),
                                dataObj.getString("R"),
                                dataObj.getString("S"),
                                dataObj.getString("T"),
                                dataObj.getString("U"),
                                dataObj.getString("V"),
                                dataObj.getString("W"),
                                dataObj.getString("X"),
                                dataObj.getString("Y"),
                                dataObj.getString("Z")
                        });
            }

            //--2. Ship
            String sqlStr = "";
            // AppShipList gets two rows per shipment key (plan date, route, sequence, supplier
            // code, supplier plant, dock code, order number): one with the planned count and a
            // zero shipped count, one with the shipped count and a zero planned count. The readers
            // add the pair back together with SUM.
            sqlStr += "INSERT INTO AppShipList ";
            sqlStr += "SELECT AppKanbanInfo.NEW_SHIP_PLAN_DATE";
            sqlStr += "      ,AppKanbanInfo.NEW_SHIP_ROUTE";
            sqlStr += "      ,AppKanbanInfo.NEW_SHIP_SEQ";
            sqlStr += "      ,AppKanbanInfo.SUPPLIER_CODE";
            sqlStr += "      ,AppKanbanInfo.SUPPLIER_PLANT";
            sqlStr += "      ,AppKanbanInfo.DOCK_CODE";
            sqlStr += "      ,AppKanbanInfo.ORDER_NO ";  //订单号
            // COUNT(*) here runs on AppKanbanInfo alone, with no join, so PLAN_SUM is exactly the
            // number of Kanbans per key however many result rows they have.
            sqlStr += "      ,COUNT(*) AS PLAN_SUM";
            sqlStr += "      ,0 AS SHIPPING_SUM";   //已发货量
            sqlStr += "  FROM AppKanbanInfo";
            sqlStr += " GROUP BY AppKanbanInfo.NEW_SHIP_PLAN_DATE";
            sqlStr += "         ,AppKanbanInfo.NEW_SHIP_ROUTE";
            sqlStr += "         ,AppKanbanInfo.NEW_SHIP_SEQ";
            sqlStr += "         ,AppKanbanInfo.SUPPLIER_CODE";
            sqlStr += "         ,AppKanbanInfo.SUPPLIER_PLANT";
            sqlStr += "         ,AppKanbanInfo.DOCK_CODE";
            sqlStr += "         ,AppKanbanInfo.ORDER_NO ";

            // UNION drops duplicate rows, but a row from the first branch never equals one from
            // the second, because the first always has PLAN_SUM of at least 1 and the second has
            // 0, so both rows of every key are kept. For example, a key with 5 Kanbans of which 2
            // are scanned stores (…,5,0) and (…,0,2), read back as 5 planned and 2 shipped.
            sqlStr += " UNION ";

            sqlStr += "SELECT AppKanbanInfo.NEW_SHIP_PLAN_DATE";
            sqlStr += "      ,AppKanbanInfo.NEW_SHIP_ROUTE";
            sqlStr += "      ,AppKanbanInfo.NEW_SHIP_SEQ";
            sqlStr += "      ,AppKanbanInfo.SUPPLIER_CODE";
            sqlStr += "      ,AppKanbanInfo.SUPPLIER_PLANT";
            sqlStr += "      ,AppKanbanInfo.DOCK_CODE";
            sqlStr += "      ,AppKanbanInfo.ORDER_NO ";
            sqlStr += "      ,0 AS PLAN_SUM";
            // A Kanban counts as shipped if its AppShipResult SCAN_FLAG is '1' or '3' (an undone
            // or left-behind scan also has a scan time), or its own SHIP_FLAG is '1'. Because of
            // the LEFT JOIN, a Kanban with several result rows is counted once per row. For
            // example, a Kanban with 3 result rows that are all scanned adds 3.
            sqlStr += "      ,SUM(CASE WHEN (AppShipResult.SCAN_FLAG = '1' OR AppShipResult.SCAN_FLAG = '3') THEN '1'";
            sqlStr += "                WHEN AppKanbanInfo.SHIP_FLAG = '1' THEN '1' ELSE '0' END) AS SHIPPING_SUM";
            // A Kanban with no AppShipResult row still yields one joined row whose SCAN_FLAG is
            // NULL, so only its own SHIP_FLAG decides whether it adds 1.
            sqlStr += "  FROM AppKanbanInfo LEFT JOIN AppShipResult ON AppKanbanInfo.KANBAN_GUID=AppShipResult.KANBAN_GUID";
            sqlStr += " GROUP BY AppKanbanInfo.NEW_SHIP_PLAN_DATE";
            sqlStr += "         ,AppKanbanInfo.NEW_SHIP_ROUTE";
            sqlStr += "         ,AppKanbanInfo.NEW_SHIP_SEQ";
            sqlStr += "         ,AppKanbanInfo.SUPPLIER_CODE";
            sqlStr += "         ,AppKanbanInfo.SUPPLIER_PLANT";
            sqlStr += "         ,AppKanbanInfo.DOCK_CODE";
            sqlStr += "         ,AppKanbanInfo.ORDER_NO ";
            // This insert also names no columns, so AppShipList must have exactly these nine
            // columns in this order.
            db.execSQL(sqlStr);

            retJSONObj.putOpt("states",true);
            db.setTransactionSuccessful();

        }catch (Exception ex){
            // Any exception ends here, including a bad payload, a missing key or an SQL error; its
            // text is returned to the caller in "msg".
            try {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg",ex.toString());
            }catch(JSONException jex){}
        }finally {
            // dbHelper.close closes the database obtained from it, so endTransaction has to run
            // first.
            db.endTransaction();
            dbHelper.close();
        }

        return JSUtil.wrapJsVar(retJSONObj);
    }


    /**
     * Returns every shipment key in AppShipList, ordered by the seven key columns, in "data", and
     * the number of keys in "count". Grouping again and summing merges the two stored rows per
     * key, so (…,5,0) and (…,0,2) come out as one row with PLAN_SUM 5 and SHIPPING_SUM 2.
     */
    public String SearchListData(IWebview pWebview, JSONArray array){

        dbHelper = new DatabaseHelper(pWebview.getActivity(),Constant.DB_NAME,Constant.DB_VERSION);
        db = dbHelper.getReadableDatabase();

        JSONObject retJSONObj = new JSONObject();
        JSONArray dataArray = new JSONArray();

        try{
            //查询数据
            int totCount;
            JSONObject dataObj = new JSONObject();
            Cursor cursor = db.query(
                    false,  										//boolean distinct
                    "AppShipList", 					//String table
                    new String[] {"NEW_SHIP_PLAN_DATE"
                            ,"NEW_SHIP_ROUTE"
                            ,"NEW_SHIP_SEQ"
                            ,"SUPPLIER_CODE"
                            ,"SUPPLIER_PLANT"
                            ,"DOCK_CODE"
                            ,"ORDER_NO"
                            ,"SUM(PLAN_SUM) AS PLAN_SUM"
                            ,"SUM(SHIPPING_SUM) AS SHIPPING_SUM"
                    },								//String[] columns
                    null,										//String selection
                    null,										//String[] selectionArgs
                    "NEW_SHIP_PLAN_DATE,"
                            + "NEW_SHIP_ROUTE,"
                            + "NEW_SHIP_SEQ,"
                            + "SUPPLIER_CODE,"
                            + "SUPPLIER_PLANT,"
                            + "DOCK_CODE,"
                            + "ORDER_NO",									//String groupBy
                    null,										//String having
                    "NEW_SHIP_PLAN_DATE,"
                            + "NEW_SHIP_ROUTE,"
                            + "NEW_SHIP_SEQ,"
                            + "SUPPLIER_CODE,"
                            + "SUPPLIER_PLANT,"
                            + "DOCK_CODE,"
                            + "ORDER_NO",									//String orderBy
                    null										//String limit
            );
            // getCount gives the number of grouped rows, so "count" equals the length of "data"
            // whenever the loop completes.
            totCount = cursor.getCount();
            while(cursor.moveToNext()){
                dataObj = new JSONObject();
                // A date shorter than 16 characters, such as an empty or a date-only value, is
                // passed through unchanged. Any other value is cut to its first 16 characters, for
                // example "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-dd HH:mm". A null throws, and the
                // whole call then returns states false.
                if(cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).length()<16
                        ||cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).equals("")){
                    dataObj.put("NEW_SHIP_PLAN_DATE",cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")));
                }else{
                    dataObj.put("NEW_SHIP_PLAN_DATE",cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).substring(0,16));
                }
                dataObj.put("NEW_SHIP_ROUTE",cursor.getString(cursor.getColumnIndex("NEW_SHIP_ROUTE")));
                dataObj.put("NEW_SHIP_SEQ",cursor.getString(cursor.getColumnIndex("NEW_SHIP_SEQ")));
                dataObj.put("SUPPLIER_CODE",cursor.getString(cursor.getColumnIndex("SUPPLIER_CODE")));
                dataObj.put("SUPPLIER_PLANT",cursor.getString(cursor.getColumnIndex("SUPPLIER_PLANT")));
                dataObj.put("DOCK_CODE",cursor.getString(cursor.getColumnIndex("DOCK_CODE")));
                dataObj.put("ORDER_NO",cursor.getString(cursor.getColumnIndex("ORDER_NO")));
                // The sums are read with getString, so the caller receives both totals as strings
                // rather than JSON numbers.
                dataObj.put("PLAN_SUM",cursor.getString(cursor.getColumnIndex("PLAN_SUM")));
                dataObj.put("SHIPPING_SUM",cursor.getString(cursor.getColumnIndex("SHIPPING_SUM")));
                dataArray.put(dataObj);
            }

            retJSONObj.putOpt("data",dataArray);   //数据
            retJSONObj.putOpt("count",totCount);   //数量(实际查询后的数量)
            retJSONObj.putOpt("states",true);

            cursor.close(); //释放对象
            dbHelper.close();
        }catch (Exception ex){
            try {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg",ex.toString());
            }catch(JSONException jex){}
        }finally {
            dbHelper.close();
        }
        return JSUtil.wrapJsVar(retJSONObj);
    }


    /**
     * Returns the same shape as SearchListData, restricted to one route and sequence.
     * array.getString(0) must be JSON array text of objects with "Route" and "Seq" keys;
     * unparsable text or a missing key returns states false.
     */
    public String SearchListDataRoute(IWebview pWebview, JSONArray array){

        dbHelper = new DatabaseHelper(pWebview.getActivity(),Constant.DB_NAME,Constant.DB_VERSION);
        db = dbHelper.getReadableDatabase();

        JSONObject retJSONObj = new JSONObject();
        JSONArray dataArray = new JSONArray();

        try{
            String[] searchAry = null;

            //解析查询条件(取最后一组)
            JSONArray searchArrayAll = new JSONArray(array.getString(0));
            JSONObject searchArray;
            // Each pass overwrites searchAry, so only the last object is used: for
            // [{Route:"R1",Seq:"1"},{Route:"R2",Seq:"2"}] the query looks for route R2, sequence
            // 2. An empty array leaves searchAry null, and the two placeholders then get no
            // arguments.
            if(searchArrayAll.length() > 0) {
                for (int iNum = 0, arrayLen = searchArrayAll.length(); iNum < arrayLen; iNum++) {
                    searchArray = searchArrayAll.getJSONObject(iNum);
                    searchAry = new String[]{
                            searchArray.getString("Route"),
                            searchArray.getString("Seq")
                    };
                }
            }

            String sqlStr = "";
            sqlStr += "SELECT ";
            sqlStr += "AppShipList.NEW_SHIP_PLAN_DATE,";
            sqlStr += "AppShipList.NEW_SHIP_ROUTE,";
            sqlStr += "AppShipList.NEW_SHIP_SEQ,";
            sqlStr += "AppShipList.SUPPLIER_CODE,";
            sqlStr += "AppShipList.SUPPLIER_PLANT,";
            sqlStr += "AppShipList.DOCK_CODE,";
            sqlStr += "AppShipList.ORDER_NO,";
            sqlStr += "SUM(PLAN_SUM) AS PLAN_SUM,";
            sqlStr += "SUM(SHIPPING_SUM) AS SHIPPING_SUM ";
            sqlStr += "FROM ";
            sqlStr += "AppShipList ";
            sqlStr += "WHERE ";
            // searchAry[0] binds to the route placeholder and searchAry[1] to the sequence
            // placeholder, and both need an exact match.
            sqlStr += "AppShipList.NEW_SHIP_ROUTE =? ";
            sqlStr += "AND AppShipList.NEW_SHIP_SEQ =?  ";
            sqlStr += "GROUP BY ";
            sqlStr += "AppShipList.NEW_SHIP_PLAN_DATE,";
            sqlStr += "AppShipList.NEW_SHIP_ROUTE,";
            sqlStr += "AppShipList.NEW_SHIP_SEQ,";
            sqlStr += "AppShipList.SUPPLIER_CODE,";
            sqlStr += "AppShipList.SUPPLIER_PLANT,";
            sqlStr += "AppShipList.DOCK_CODE,";
            sqlStr += "AppShipList.ORDER_NO ";
            sqlStr += "ORDER BY ";
            sqlStr += "AppShipList.NEW_SHIP_PLAN_DATE,";
            sqlStr += "AppShipList.NEW_SHIP_ROUTE,";
            sqlStr += "AppShipList.NEW_SHIP_SEQ,";
            sqlStr += "AppShipList.SUPPLIER_CODE,";
            sqlStr += "AppShipList.SUPPLIER_PLANT,";
            sqlStr += "AppShipList.DOCK_CODE,";
            sqlStr += "AppShipList.ORDER_NO ";

            // Filtering on route and sequence keeps both stored rows of each matching key, so the
            // SUMs still combine the planned and shipped counts as in SearchListData.
            Cursor cursor = db.rawQuery(sqlStr,searchAry);

            //查询数据
            int totCount;
            JSONObject dataObj = new JSONObject();
            totCount = cursor.getCount();
            while(cursor.moveToNext()){
                dataObj = new JSONObject();
                // NEW_SHIP_PLAN_DATE is shortened to 16 characters by the same rule as in
                // SearchListData.
                if(cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).length()<16
                        ||cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).equals("")){
                    dataObj.put("NEW_SHIP_PLAN_DATE",cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")));
                }else{
                    dataObj.put("NEW_SHIP_PLAN_DATE",cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).substring(0,16));
                }
                dataObj.put("NEW_SHIP_ROUTE",cursor.getString(cursor.getColumnIndex("NEW_SHIP_ROUTE")));
                dataObj.put("NEW_SHIP_SEQ",cursor.getString(cursor.getColumnIndex("NEW_SHIP_SEQ")));
                dataObj.put("SUPPLIER_CODE",cursor.getString(cursor.getColumnIndex("SUPPLIER_CODE")));
                dataObj.put("SUPPLIER_PLANT",cursor.getString(cursor.getColumnIndex("SUPPLIER_PLANT")));
                dataObj.put("DOCK_CODE",cursor.getString(cursor.getColumnIndex("DOCK_CODE")));
                dataObj.put("ORDER_NO",cursor.getString(cursor.getColumnIndex("ORDER_NO")));
                dataObj.put("PLAN_SUM",cursor.getString(cursor.getColumnIndex("PLAN_SUM")));
                dataObj.put("SHIPPING_SUM",cursor.getString(cursor.getColumnIndex("SHIPPING_SUM")));
                dataArray.put(dataObj);
            }

            retJSONObj.putOpt("data",dataArray);   //数据
            retJSONObj.putOpt("count", totCount);   //数量(实际查询后的数量)
            retJSONObj.putOpt("states", true);

            cursor.close(); //释放对象
            dbHelper.close();

        }catch (Exception ex){
            try {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", ex.toString());
            }catch(JSONException jex){}
        }finally {
            dbHelper.close();
        }
        return JSUtil.wrapJsVar(retJSONObj);
    }


    /**
     * Lists the single Kanbans behind one shipment key, with collate, stock-up and shipping states
     * taken from three result tables. array.getString(0) must be JSON array text of objects with
     * the keys "ShipDate", "Route", "Seq", "SupplierCode", "SupplierPlant", "DockCode" and
     * "OrderNo". Unlike the two list methods, the result has no "count".
     */
    public String SearchKanbanData(IWebview pWebview, JSONArray array){

        dbHelper = new DatabaseHelper(pWebview.getActivity(),Constant.DB_NAME,Constant.DB_VERSION);
        db = dbHelper.getReadableDatabase();

        JSONObject retJSONObj = new JSONObject();
        JSONArray dataArray = new JSONArray();

        try{
            String[] searchAry = null;

            //解析查询条件(取最后一组)
            JSONArray searchArrayAll = new JSONArray(array.getString(0));
            JSONObject searchArray;
            // As in SearchListDataRoute, only the last object is used; its seven values bind to
            // the seven WHERE placeholders in this order.
            if(searchArrayAll.length() > 0) {
                for (int iNum = 0, arrayLen = searchArrayAll.length(); iNum < arrayLen; iNum++) {
                    searchArray = searchArrayAll.getJSONObject(iNum);
                    searchAry = new String[]{
                            searchArray.getString("ShipDate"),
                            searchArray.getString("Route"),
                            searchArray.getString("Seq"),
                            searchArray.getString("SupplierCode"),
                            searchArray.getString("SupplierPlant"),
                            searchArray.getString("DockCode"),
                            searchArray.getString("OrderNo")
                    };
                }
            }

            String sqlStr = "";
            sqlStr += "SELECT ";
            sqlStr += "AppKanbanInfo.NEW_SHIP_PLAN_DATE,";
            sqlStr += "AppKanbanInfo.NEW_SHIP_ROUTE,";
            sqlStr += "AppKanbanInfo.NEW_SHIP_SEQ,";
            sqlStr += "AppKanbanInfo.SUPPLIER_CODE,";
            sqlStr += "AppKanbanInfo.SUPPLIER_PLANT,";
            sqlStr += "AppKanbanInfo.DOCK_CODE,";
            sqlStr += "AppKanbanInfo.ORDER_NO,";
            sqlStr += "AppKanbanInfo.SHIPPING_DOCK,";
            sqlStr += "AppKanbanInfo.PART_NO,";
            sqlStr += "AppKanbanInfo.KNBN_NO,";
            sqlStr += "AppKanbanInfo.ORDER_KANBAN_NO, ";
            // COLLATE_FLAG is '是' (yes) when the Kanban row itself is flagged '1' or a joined
            // collate result has a COLLATE_TIME; every other case, including no collate row at
            // all, gives '否' (no).
            sqlStr += "CASE ";
            sqlStr += "WHEN AppKanbanInfo.COLLATE_FLAG ='1' THEN '是' ";
            sqlStr += "WHEN AppCollateResult.COLLATE_TIME IS NOT NULL THEN '是' ";
            sqlStr += "ELSE '否' ";
            sqlStr += "END AS COLLATE_FLAG,";
            // A flagged Kanban counts as stocked up only while no skid result row exists for it;
            // once a row exists, only a non-empty SKID_NO gives '是'. For example, STOCKUP_FLAG '1'
            // with a skid row whose SKID_NO is '' yields '否', and STOCKUP_FLAG '0' with SKID_NO
            // 'S1' yields '是'.
            sqlStr += "CASE ";
            sqlStr += "WHEN AppKanbanInfo.STOCKUP_FLAG ='1' AND (LENGTH(AppSkidResult.SKID_NO) =0 OR AppSkidResult.SKID_NO IS NULL)  AND AppSkidResult.KANBAN_GUID IS NULL THEN '是' ";
            sqlStr += "WHEN LENGTH(AppSkidResult.SKID_NO) >0 Then '是' ";
            sqlStr += "ELSE '否'";
            sqlStr += "END AS STOCKUP_FLAG,";
            // ERROR_FLAG values '1' to '5' take precedence, so a row with ERROR_FLAG '2' shows
            // '错2' whatever its SCAN_FLAG. Only when ERROR_FLAG is none of these does the nested
            // CASE map SCAN_FLAG '0' to '3' to its text; a missing ship result row or any other
            // flag gives '否'.
            sqlStr += "CASE ";
            sqlStr += "WHEN AppShipResult.ERROR_FLAG ='1' THEN '错1' ";
            sqlStr += "WHEN AppShipResult.ERROR_FLAG ='2' THEN '错2' ";
            sqlStr += "WHEN AppShipResult.ERROR_FLAG ='3' THEN '错3' ";
            sqlStr += "WHEN AppShipResult.ERROR_FLAG ='4' THEN '错4' ";
            sqlStr += "WHEN AppShipResult.ERROR_FLAG ='5' THEN '错5' ";

            sqlStr += "ELSE ";
            sqlStr += "CASE ";
            sqlStr += "WHEN AppShipResult.SCAN_FLAG ='0' THEN '欠' ";
            sqlStr += "WHEN AppShipResult.SCAN_FLAG ='1' THEN '是' ";
            sqlStr += "WHEN AppShipResult.SCAN_FLAG ='2' THEN '溢' ";
            sqlStr += "WHEN AppShipResult.SCAN_FLAG ='3' THEN '强' ";
            sqlStr += "ELSE '否' ";
            sqlStr += "END END AS SHIPPING_FLAG ";
            // Each LEFT JOIN keeps Kanbans that have no result row, but repeats a Kanban once per
            // matching row, multiplied across tables: 2 collate rows and 3 ship rows give 6 output
            // rows for that Kanban, and their flags can differ.
            sqlStr += "FROM AppKanbanInfo ";
            sqlStr += "LEFT JOIN AppCollateResult ";
            sqlStr += "ON AppKanbanInfo.KANBAN_GUID=AppCollateResult.KANBAN_GUID ";
            sqlStr += "LEFT JOIN AppSkidResult ";
            sqlStr += "ON AppKanbanInfo.KANBAN_GUID=AppSkidResult.KANBAN_GUID ";
            sqlStr += "LEFT JOIN AppShipResult ";
            sqlStr += "ON AppKanbanInfo.KANBAN_GUID=AppShipResult.KANBAN_GUID ";
            sqlStr += "WHERE ";
            // SQLite's SUBSTR with a start of 0 returns one character fewer than the length asked
            // for, so this compares the first 16 characters, the same prefix the list methods
            // return. A ShipDate copied from their output therefore matches, and a stored date
            // shorter than 16 characters is compared whole.
            sqlStr += "SUBSTR(AppKanbanInfo.NEW_SHIP_PLAN_DATE,0,17) =? ";
            sqlStr += "AND AppKanbanInfo.NEW_SHIP_ROUTE =? ";
            sqlStr += "AND AppKanbanInfo.NEW_SHIP_SEQ =? ";
            sqlStr += "AND AppKanbanInfo.SUPPLIER_CODE =? ";
            sqlStr += "AND AppKanbanInfo.SUPPLIER_PLANT =? ";
            sqlStr += "AND AppKanbanInfo.DOCK_CODE =? ";
            sqlStr += "AND AppKanbanInfo.ORDER_NO =? ";
            sqlStr += "ORDER BY ";
            sqlStr += "AppKanbanInfo.NEW_SHIP_PLAN_DATE,";
            sqlStr += "AppKanbanInfo.NEW_SHIP_ROUTE,";
            sqlStr += "AppKanbanInfo.NEW_SHIP_SEQ,";
            sqlStr += "AppKanbanInfo.SUPPLIER_CODE,";
            sqlStr += "AppKanbanInfo.SUPPLIER_PLANT,";
            sqlStr += "AppKanbanInfo.DOCK_CODE,";
            sqlStr += "AppKanbanInfo.ORDER_NO,";
            sqlStr += "AppKanbanInfo.SHIPPING_DOCK,";
            sqlStr += "AppKanbanInfo.PART_NO,";
            sqlStr += "AppKanbanInfo.KNBN_NO,";
            sqlStr += "AppKanbanInfo.ORDER_KANBAN_NO";

            // searchAry binds in order to the seven placeholders, and a Kanban is listed only when
            // all seven key values match exactly.
            Cursor cursor = db.rawQuery(sqlStr,searchAry);

            //查询数据
            JSONObject dataObj = new JSONObject();
            // No row count is kept here. NEW_SHIP_PLAN_DATE follows the same 16-character rule as
            // the list methods, and a NULL date throws, which returns states false for the whole
            // call.
            while(cursor.moveToNext()){
                dataObj = new JSONObject();
                if(cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).length()<16
                        ||cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).equals("")){
                    dataObj.put("NEW_SHIP_PLAN_DATE",cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")));
                }else{
                    dataObj.put("NEW_SHIP_PLAN_DATE",cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).substring(0,16));
                }
                dataObj.put("NEW_SHIP_ROUTE",cursor.getString(cursor.getColumnIndex("NEW_SHIP_ROUTE")));
                dataObj.put("NEW_SHIP_SEQ",cursor.getString(cursor.getColumnIndex("NEW_SHIP_SEQ")));
                dataObj.put("SUPPLIER_CODE",cursor.getString(cursor.getColumnIndex("SUPPLIER_CODE")));
                dataObj.put("SUPPLIER_PLANT",cursor.getString(cursor.getColumnIndex("SUPPLIER_PLANT")));
                dataObj.put("DOCK_CODE",cursor.getString(cursor.getColumnIndex("DOCK_CODE")));
                dataObj.put("ORDER_NO",cursor.getString(cursor.getColumnIndex("ORDER_NO")));
                dataObj.put("SHIPPING_DOCK",cursor.getString(cursor.getColumnIndex("SHIPPING_DOCK")));
                dataObj.put("PART_NO",cursor.getString(cursor.getColumnIndex("PART_NO")));
                dataObj.put("KNBN_NO",cursor.getString(cursor.getColumnIndex("KNBN_NO")));
                dataObj.put("ORDER_KANBAN_NO",cursor.getString(cursor.getColumnIndex("ORDER_KANBAN_NO")));
                dataObj.put("COLLATE_FLAG",cursor.getString(cursor.getColumnIndex("COLLATE_FLAG")));
                dataObj.put("STOCKUP_FLAG",cursor.getString(cursor.getColumnIndex("STOCKUP_FLAG")));
                dataObj.put("SHIPPING_FLAG",cursor.getString(cursor.getColumnIndex("SHIPPING_FLAG")));
                dataArray.put(dataObj);
            }

            retJSONObj.putOpt("data",dataArray);   //数据
            retJSONObj.putOpt("states",true);

            cursor.close(); //释放对象
            dbHelper.close();

        }catch (Exception ex){
            try {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", ex.toString());
            }catch(JSONException jex){}
        }finally {
            dbHelper.close();
        }
        return JSUtil.wrapJsVar(retJSONObj);
    }


}
