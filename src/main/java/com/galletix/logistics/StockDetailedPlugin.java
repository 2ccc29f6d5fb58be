/*
 * Replaces the local kanban table with an imported batch, derives a per-shipment summary from it,
 * and serves both back to a web view as JSON. GetAllData runs the import inside one transaction:
 * it clears AppKanbanInfo and AppStockUpList, inserts a gzip-compressed JSON array into
 * AppKanbanInfo, then fills AppStockUpList with grouped plan and stock-up counts that take
 * AppSkidResult into account. SearchListData and SearchListDataRoute sum those summary rows per
 * shipment group, and SearchKanbanData lists the kanban rows of one group with yes/no status
 * columns. The search methods read the tables GetAllData fills. Every method returns an object
 * whose "states" key is true on success, or false with the exception text under "msg".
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

/**
 * Each public method takes the calling web view and an argument array from script, and returns the
 * result of JSUtil.wrapJsVar, so script always receives an object rather than an exception.
 */
public class StockDetailedPlugin extends StandardFeature {
    /**
     * Shared by all four methods: each call builds a fresh helper here and overwrites the previous
     * one, so the field only refers to the latest call's helper.
     */
    DatabaseHelper dbHelper;
    /**
     * Reassigned from dbHelper at the start of each method and used until that helper is closed in
     * the method's finally block.
     */
    SQLiteDatabase db;

    /**
     * Nothing is prepared at start-up; every method opens and closes its own database helper per
     * call.
     */
    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState,
                        String[] pRuntimeArgs) {
    }

    /*
     * 保存看板明细数据
     *
     * @param IWebview pWebview 当前窗口对象
     *
     * @param JSONArray array 传递的参数
     * @return 返回状态 true 或既 false
     * */

    public String GetAllData(IWebview pWebview, JSONArray array) {
        // Opened per call and closed in the finally block below, so no connection is kept between
        // script calls.
        dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
        db = dbHelper.getReadableDatabase();
        JSONObject retJSONObj = new JSONObject();
        // The two deletes, every kanban insert and the summary insert commit together. If any step
        // throws, setTransactionSuccessful is skipped and endTransaction rolls back, leaving the
        // previous import in both tables.
        db.beginTransaction(); //开始事务
        try {
            // Both tables are emptied so that an import replaces the data instead of appending to
            // it. AppSkidResult is not cleared and is still joined by the summary query below.
            db.execSQL("DELETE FROM AppKanbanInfo");
            db.execSQL("DELETE FROM AppStockUpList");

            // The first argument must be a string. getString throws JSONException if it is
            // missing, which lands in the catch block and rolls the transaction back.
            String kanban = array.getString(0);
            kanban = GZIP.unCompress(kanban); //解压字符串
            // After decompression the text must be a JSON array of objects, one object per
            // AppKanbanInfo row.
            JSONArray jsonArray = new JSONArray(kanban);
            //访问数据并获取
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject d = jsonArray.getJSONObject(i);
                // The 26 placeholders bind by position, so the table's column order must match
                // keys A to Z. For example, key "A" fills the first column and "Z" the
                // twenty-sixth.
                String sql =
                        "INSERT INTO AppKanbanInfo  values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                // Sized to the 26 placeholders. A missing key makes getString throw, aborting the
                // whole import, while a numeric value is stored in its string form.
                String[] content = new String[26];
                content[0] = d.getString("A");
                content[1] = d.getString("B");
                content[2] = d.getString("C");
                content[3] = d.getString("D");
                content[4] = d.getString("E");
                content[5] = d.getString("F");
                content[6] = d.getString("G");
                content[7] = d.getString("H");
                content[8] = d.getString("I");
                content[9] = d.getString("J");
                content[10] = d.getString("K");
                content[11] = d.getString("L");
                content[12] = d.getString("M");
                content[13] = d.getString("N");
                content[14] = d.getString("O");
                content[15] = d.getString("P");
                content[16] = d.getString("Q");
                content[17] = d.getString("R");
                content[18] = d.getString("S");
                content[19] = d.getString("T");
                content[20] = d.getString("U");
                content[21] = d.getString("V");
                content[22] = d.getString("W");
                content[23] = d.getString("X");
                content[24] = d.getString("Y");
                content[25] = d.getString("Z");
                db.execSQL(sql, content);
            }

            // Stays false unless every statement up to the summary insert succeeds. The catch
            // block reports false on its own.
            Boolean result = false;
            String upsql = "";
            //装车列表表数据保存
            upsql = upsql + "INSERT INTO AppStockUpList ";
            upsql = upsql + "SELECT AppKanbanInfo.NEW_SHIP_PLAN_DATE";
            upsql = upsql + "      ,AppKanbanInfo.NEW_SHIP_ROUTE";
            upsql = upsql + "      ,AppKanbanInfo.NEW_SHIP_SEQ";
            upsql = upsql + "      ,AppKanbanInfo.SUPPLIER_CODE";
            upsql = upsql + "      ,AppKanbanInfo.SUPPLIER_PLANT";
            upsql = upsql + "      ,AppKanbanInfo.DOCK_CODE";
            upsql = upsql + "      ,AppKanbanInfo.ORDER_NO ";
            // COUNT(*) is at least 1 for every group. The first branch's row therefore always
            // differs from the second branch's (PLAN_SUM 0) and survives the duplicate removal
            // UNION performs.
            upsql = upsql + "      ,COUNT(*) AS PLAN_SUM";
            upsql = upsql + "      ,0 AS STOCKUP_SUM";
            upsql = upsql + "  FROM AppKanbanInfo";
            upsql = upsql + " GROUP BY AppKanbanInfo.NEW_SHIP_PLAN_DATE";
            upsql = upsql + "         ,AppKanbanInfo.NEW_SHIP_ROUTE";
            upsql = upsql + "         ,AppKanbanInfo.NEW_SHIP_SEQ";
            upsql = upsql + "         ,AppKanbanInfo.SUPPLIER_CODE";
            upsql = upsql + "         ,AppKanbanInfo.SUPPLIER_PLANT";
            upsql = upsql + "         ,AppKanbanInfo.DOCK_CODE";
            upsql = upsql + "         ,AppKanbanInfo.ORDER_NO ";
            upsql = upsql + " UNION ";
            upsql = upsql + "SELECT AppKanbanInfo.NEW_SHIP_PLAN_DATE";
            upsql = upsql + "      ,AppKanbanInfo.NEW_SHIP_ROUTE";
            upsql = upsql + "      ,AppKanbanInfo.NEW_SHIP_SEQ";
            upsql = upsql + "      ,AppKanbanInfo.SUPPLIER_CODE";
            upsql = upsql + "      ,AppKanbanInfo.SUPPLIER_PLANT";
            upsql = upsql + "      ,AppKanbanInfo.DOCK_CODE";
            upsql = upsql + "      ,AppKanbanInfo.ORDER_NO ";
            upsql = upsql + "      ,0 AS PLAN_SUM";
            // A joined row counts 1 when its skid row has a non-empty SKID_NO, or when the
            // kanban's STOCKUP_FLAG is '1' and it matched no skid row at all. A flagged kanban
            // whose matching skid row has an empty SKID_NO counts 0. The '1'/'0' text is summed
            // numerically by SQLite.
            upsql = upsql + "      ,SUM(CASE WHEN LENGTH(AppSkidResult.SKID_NO) > 0 THEN '1'";
            upsql = upsql + "                WHEN AppKanbanInfo.STOCKUP_FLAG = '1' AND (LENGTH(AppSkidResult.SKID_NO) =0 OR AppSkidResult.SKID_NO IS NULL)  AND AppSkidResult.KANBAN_GUID IS NULL THEN '1' ELSE '0' END) AS STOCKUP_SUM";
            // LEFT JOIN keeps kanbans without a skid row, which is what the KANBAN_GUID IS NULL
            // test above relies on. A kanban with several matching skid rows contributes one
            // joined row per match.
            upsql = upsql + "  FROM AppKanbanInfo LEFT JOIN AppSkidResult ON AppKanbanInfo.KANBAN_GUID=AppSkidResult.KANBAN_GUID";
            upsql = upsql + " GROUP BY AppKanbanInfo.NEW_SHIP_PLAN_DATE";
            upsql = upsql + "         ,AppKanbanInfo.NEW_SHIP_ROUTE";
            upsql = upsql + "         ,AppKanbanInfo.NEW_SHIP_SEQ";
            upsql = upsql + "         ,AppKanbanInfo.SUPPLIER_CODE";
            upsql = upsql + "         ,AppKanbanInfo.SUPPLIER_PLANT";
            upsql = upsql + "         ,AppKanbanInfo.DOCK_CODE";
            upsql = upsql + "         ,AppKanbanInfo.ORDER_NO ";
            // Runs in the same transaction, so it reads the kanban rows inserted just above.
            // Example: a group of 3 kanbans where one has a SKID_NO stores (…,3,0) and (…,0,1).
            db.execSQL(upsql);
            result = true;

            retJSONObj.putOpt("states", result);
            // Must come after the last statement and before endTransaction in the finally block.
            db.setTransactionSuccessful(); //设置事务处理成功，不设置会自动回滚不提交
        } catch (Exception e) {
            try {
                // Reached for any failure: bad JSON, a decompression error or a SQL error. The
                // exception text is returned so script can show it.
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", e.toString());
            } catch (JSONException e1) {
            }
        } finally {
            // Commits if the transaction was marked successful above, otherwise rolls back. The
            // helper is closed on both paths.
            db.endTransaction(); //处理完成
            dbHelper.close();

        }
        return JSUtil.wrapJsVar(retJSONObj);

    }

    //画面表示取得装车列表信息
    public String SearchListData(IWebview pWebview, JSONArray array) {
        // Same per-call open/close pattern as GetAllData. Only reads are made, and no transaction
        // is used.
        dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
        db = dbHelper.getReadableDatabase();
        JSONObject retJSONObj = new JSONObject();
        JSONArray dataArray = new JSONArray();

        try {
            // The two sums merge the pair of rows GetAllData writes per group. Example: (…,3,0)
            // and (…,0,1) come out as PLAN_SUM 3 and STOCKUP_SUM 1.
            String[] columns = {"NEW_SHIP_PLAN_DATE", "NEW_SHIP_ROUTE", "NEW_SHIP_SEQ", "SUPPLIER_CODE", "SUPPLIER_PLANT", "DOCK_CODE", "ORDER_NO", "SUM(PLAN_SUM) AS PLAN_SUM", "SUM(STOCKUP_SUM) AS STOCKUP_SUM"};

            //去重后的Cursor
            String groupBy = "NEW_SHIP_PLAN_DATE,NEW_SHIP_ROUTE,NEW_SHIP_SEQ,SUPPLIER_CODE,SUPPLIER_PLANT,DOCK_CODE,ORDER_NO";
            String orderBy = "NEW_SHIP_PLAN_DATE,NEW_SHIP_ROUTE,NEW_SHIP_SEQ,SUPPLIER_CODE,SUPPLIER_PLANT,DOCK_CODE,ORDER_NO";
            // No selection and no having clause, so every group in AppStockUpList is returned,
            // ordered by the same seven keys it is grouped by.
            Cursor cursor = db.query(false, "AppStockUpList", columns, null, null, groupBy, null, orderBy, null);

            // Counted before iteration; this equals the number of groups and is returned under
            // "count".
            int intcount = cursor.getCount();
            while (cursor.moveToNext()) {
                JSONObject dataObj = new JSONObject();
                // A date shorter than 16 characters, such as an empty or a date-only value, is
                // passed through unchanged. A null date would throw here.
                if (cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).length() < 16 || cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).equals("")) {
                    dataObj.put("NEW_SHIP_PLAN_DATE", cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")));
                } else {
                    // Only the first 16 characters of a longer date are shown, for example
                    // "yyyy-MM-dd HH:mm".
                    dataObj.put("NEW_SHIP_PLAN_DATE", cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).substring(0, 16));
                }

                // Every column is read through getString, so numbers such as the sums arrive in
                // script as text.
                dataObj.put("NEW_SHIP_ROUTE", cursor.getString(cursor.getColumnIndex("NEW_SHIP_ROUTE")));
                dataObj.put("NEW_SHIP_SEQ", cursor.getString(cursor.getColumnIndex("NEW_SHIP_SEQ")));
                dataObj.put("SUPPLIER_CODE", cursor.getString(cursor.getColumnIndex("SUPPLIER_CODE")));
                dataObj.put("SUPPLIER_PLANT", cursor.getString(cursor.getColumnIndex("SUPPLIER_PLANT")));
                dataObj.put("DOCK_CODE", cursor.getString(cursor.getColumnIndex("DOCK_CODE")));
                dataObj.put("ORDER_NO", cursor.getString(cursor.getColumnIndex("ORDER_NO")));
                dataObj.put("PLAN_SUM", cursor.getString(cursor.getColumnIndex("PLAN_SUM")));
                dataObj.put("STOCKUP_SUM", cursor.getString(cursor.getColumnIndex("STOCKUP_SUM")));

                dataArray.put(dataObj);
            }

            // Response shape: "data" is the row array, "count" the group count and "states" true.
            retJSONObj.putOpt("data", dataArray);
            retJSONObj.putOpt("count", intcount);
            retJSONObj.putOpt("states", true);
            // The helper is closed again in finally; this early close also covers the success
            // path.
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            try {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", e.toString());
            } catch (JSONException e1) {

            }
        } finally {
            // Runs on both the success and the failure path, after any close above.
            dbHelper.close();
        }

        return JSUtil.wrapJsVar(retJSONObj);
    }

    //画面表示取得送货路线列表信息
    public String SearchListDataRoute(IWebview pWebview, JSONArray array) {
        // Same open/close pattern as SearchListData, with the result narrowed to one route and
        // sequence.
        dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
        db = dbHelper.getReadableDatabase();
        JSONObject retJSONObj = new JSONObject();
        JSONArray dataArray = new JSONArray();
        JSONArray searchArrayAll;
        String[] selectionArgs = null;

        try {
            // The first argument is a JSON array string of objects, each carrying "Route" and
            // "Seq".
            searchArrayAll = new JSONArray(array.getString(0));
            if (searchArrayAll.length() > 0) {
                // selectionArgs is replaced on every pass, so only the last object's values reach
                // the query. Example: with two objects, the second one's Route and Seq are used.
                // With an empty array, selectionArgs stays null.
                for (int inx = 0; inx < searchArrayAll.length(); inx++) {
                    JSONObject d1 = searchArrayAll.getJSONObject(inx);

                    // The order matters: Route binds to the first placeholder (NEW_SHIP_ROUTE) and
                    // Seq to the second (NEW_SHIP_SEQ).
                    selectionArgs = new String[]{d1.getString("Route"), d1.getString("Seq")
                    };
                }
            }

            String sql = "";
            sql = sql + "SELECT ";
            sql = sql + "AppStockUpList.NEW_SHIP_PLAN_DATE,";
            sql = sql + "AppStockUpList.NEW_SHIP_ROUTE,";
            sql = sql + "AppStockUpList.NEW_SHIP_SEQ,";
            sql = sql + "AppStockUpList.SUPPLIER_CODE,";
            sql = sql + "AppStockUpList.SUPPLIER_PLANT,";
            sql = sql + "AppStockUpList.DOCK_CODE,";
            sql = sql + "AppStockUpList.ORDER_NO,";
            // Sums the two summary rows per group, as in SearchListData, but only for groups on
            // the given route and sequence.
            sql = sql + "SUM(PLAN_SUM) AS PLAN_SUM,";
            sql = sql + "SUM(STOCKUP_SUM) AS STOCKUP_SUM ";
            sql = sql + "FROM ";
            sql = sql + "AppStockUpList ";
            sql = sql + "WHERE ";
            sql = sql + "AppStockUpList.NEW_SHIP_ROUTE =?  ";
            sql = sql + "AND AppStockUpList.NEW_SHIP_SEQ =?  ";
            sql = sql + "GROUP BY ";
            sql = sql + "AppStockUpList.NEW_SHIP_PLAN_DATE,";
            sql = sql + "AppStockUpList.NEW_SHIP_ROUTE,";
            sql = sql + "AppStockUpList.NEW_SHIP_SEQ,";
            sql = sql + "AppStockUpList.SUPPLIER_CODE,";
            sql = sql + "AppStockUpList.SUPPLIER_PLANT,";
            sql = sql + "AppStockUpList.DOCK_CODE,";
            sql = sql + "AppStockUpList.ORDER_NO ";
            sql = sql + "ORDER BY ";
            sql = sql + "AppStockUpList.NEW_SHIP_PLAN_DATE,";
            sql = sql + "AppStockUpList.NEW_SHIP_ROUTE,";
            sql = sql + "AppStockUpList.NEW_SHIP_SEQ,";
            sql = sql + "AppStockUpList.SUPPLIER_CODE,";
            sql = sql + "AppStockUpList.SUPPLIER_PLANT,";
            sql = sql + "AppStockUpList.DOCK_CODE,";
            sql = sql + "AppStockUpList.ORDER_NO ";

            // Binds the two filter values positionally into the hand-built SQL.
            Cursor cursor = db.rawQuery(sql, selectionArgs);
            int intcount = cursor.getCount();

            while (cursor.moveToNext()) {
                JSONObject dataObj = new JSONObject();
                // The same trimming as in SearchListData: values of 16 or more characters are cut
                // to their first 16 characters, and shorter ones pass through unchanged.
                if (cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).length() < 16 || cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).equals("")) {
                    dataObj.put("NEW_SHIP_PLAN_DATE", cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")));
                } else {
                    dataObj.put("NEW_SHIP_PLAN_DATE", cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).substring(0, 16));
                }

                dataObj.put("NEW_SHIP_ROUTE", cursor.getString(cursor.getColumnIndex("NEW_SHIP_ROUTE")));
                dataObj.put("NEW_SHIP_SEQ", cursor.getString(cursor.getColumnIndex("NEW_SHIP_SEQ")));
                dataObj.put("SUPPLIER_CODE", cursor.getString(cursor.getColumnIndex("SUPPLIER_CODE")));
                dataObj.put("SUPPLIER_PLANT", cursor.getString(cursor.getColumnIndex("SUPPLIER_PLANT")));
                dataObj.put("DOCK_CODE", cursor.getString(cursor.getColumnIndex("DOCK_CODE")));
                dataObj.put("ORDER_NO", cursor.getString(cursor.getColumnIndex("ORDER_NO")));
                dataObj.put("PLAN_SUM", cursor.getString(cursor.getColumnIndex("PLAN_SUM")));
                dataObj.put("STOCKUP_SUM", cursor.getString(cursor.getColumnIndex("STOCKUP_SUM")));

                dataArray.put(dataObj);
            }

            retJSONObj.putOpt("data", dataArray);
            // The count is again taken from the cursor before iterating, giving the number of
            // matching groups.
            retJSONObj.putOpt("count", intcount);
            retJSONObj.putOpt("states", true);
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            try {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", e.toString());
            } catch (JSONException e1) {

            }
        } finally {
            dbHelper.close();
        }

        return JSUtil.wrapJsVar(retJSONObj);
    }


    //装车明细画面表示数据取得
    public String SearchKanbanData(IWebview pWebview, JSONArray array) {
        // Same open/close pattern. This method reads individual kanban rows, not the summary
        // table.
        dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
        db = dbHelper.getReadableDatabase();
        JSONObject retJSONObj = new JSONObject();
        JSONArray dataArray = new JSONArray();
        JSONArray searchArrayAll;
        String[] selectionArgs = null;

        try {
            // Expects a JSON array string of objects with the seven keys read below. As in
            // SearchListDataRoute, only the last object's values are kept.
            searchArrayAll = new JSONArray(array.getString(0));
            if (searchArrayAll.length() > 0) {
                for (int inx = 0; inx < searchArrayAll.length(); inx++) {
                    JSONObject d1 = searchArrayAll.getJSONObject(inx);

                    // The value order must match the seven WHERE placeholders: ShipDate, Route,
                    // Seq, SupplierCode, SupplierPlant, DockCode, OrderNo.
                    selectionArgs = new String[]{d1.getString("ShipDate")
                            , d1.getString("Route")
                            , d1.getString("Seq")
                            , d1.getString("SupplierCode")
                            , d1.getString("SupplierPlant")
                            , d1.getString("DockCode")
                            , d1.getString("OrderNo")
                    };
                }
            }

            String sql = "";
            sql = sql + "SELECT ";
            sql = sql + "AppKanbanInfo.NEW_SHIP_PLAN_DATE,";
            sql = sql + "AppKanbanInfo.NEW_SHIP_ROUTE,";
            sql = sql + "AppKanbanInfo.NEW_SHIP_SEQ,";
            sql = sql + "AppKanbanInfo.SUPPLIER_CODE,";
            sql = sql + "AppKanbanInfo.SUPPLIER_PLANT,";
            sql = sql + "AppKanbanInfo.DOCK_CODE,";
            sql = sql + "AppKanbanInfo.ORDER_NO,";
            sql = sql + "AppKanbanInfo.SHIPPING_DOCK,";
            sql = sql + "AppKanbanInfo.PALLET_CODE,";
            sql = sql + "AppKanbanInfo.PART_NO,";
            sql = sql + "AppKanbanInfo.KNBN_NO,";
            sql = sql + "AppKanbanInfo.ORDER_KANBAN_NO, ";
            sql = sql + "CASE ";
            // A row reads '是' (yes) when the kanban's own COLLATE_FLAG is '1', or when a joined
            // AppCollateResult row has a COLLATE_TIME. Otherwise it reads '否' (no).
            sql = sql + "WHEN AppKanbanInfo.COLLATE_FLAG ='1' THEN '是' ";
            sql = sql + "WHEN AppCollateResult.COLLATE_TIME IS NOT NULL THEN '是' ";
            sql = sql + "ELSE '否' ";
            sql = sql + "END AS COLLATE_FLAG,";
            sql = sql + "CASE ";
            // Uses the same rule as the STOCKUP_SUM case in GetAllData, so each row's yes/no
            // agrees with how it was counted in the summary.
            sql = sql + "WHEN AppKanbanInfo.STOCKUP_FLAG ='1' AND (LENGTH(AppSkidResult.SKID_NO) =0 OR AppSkidResult.SKID_NO IS NULL)  AND AppSkidResult.KANBAN_GUID IS NULL THEN '是' ";
            sql = sql + "WHEN LENGTH(AppSkidResult.SKID_NO) >0 Then '是' ";
            sql = sql + "ELSE '否'";
            sql = sql + "END AS STOCKUP_FLAG,";
            sql = sql + "CASE ";
            // UP_FLAG reflects only the stored STOCKUP_FLAG. A flagged kanban whose skid row has
            // an empty SKID_NO shows UP_FLAG yes but STOCKUP_FLAG no.
            sql = sql + "WHEN AppKanbanInfo.STOCKUP_FLAG ='1' THEN '是' ";
            sql = sql + "ELSE '否'";
            sql = sql + "END AS UP_FLAG ";
            sql = sql + "FROM AppKanbanInfo ";
            // Both joins are LEFT joins, so kanbans without collate or skid rows still appear. A
            // kanban matching several rows in either table appears once per combination.
            sql = sql + "LEFT JOIN AppCollateResult ";
            sql = sql + "ON AppKanbanInfo.KANBAN_GUID=AppCollateResult.KANBAN_GUID ";
            sql = sql + "LEFT JOIN AppSkidResult ";
            sql = sql + "ON AppKanbanInfo.KANBAN_GUID=AppSkidResult.KANBAN_GUID ";
            sql = sql + "WHERE ";
            // In SQLite, SUBSTR from position 0 with length 17 yields the first 16 characters.
            // This matches the trimmed date the list searches return, so a displayed date such as
            // "yyyy-MM-dd HH:mm" can be passed back as ShipDate unchanged.
            sql = sql + "SUBSTR(AppKanbanInfo.NEW_SHIP_PLAN_DATE,0,17) =? ";
            sql = sql + "AND AppKanbanInfo.NEW_SHIP_ROUTE =? ";
            sql = sql + "AND AppKanbanInfo.NEW_SHIP_SEQ =? ";
            sql = sql + "AND AppKanbanInfo.SUPPLIER_CODE =? ";
            sql = sql + "AND AppKanbanInfo.SUPPLIER_PLANT =? ";
            sql = sql + "AND AppKanbanInfo.DOCK_CODE =? ";
            sql = sql + "AND AppKanbanInfo.ORDER_NO =? ";
            sql = sql + "ORDER BY ";
            sql = sql + "AppKanbanInfo.NEW_SHIP_PLAN_DATE,";
            sql = sql + "AppKanbanInfo.NEW_SHIP_ROUTE,";
            sql = sql + "AppKanbanInfo.NEW_SHIP_SEQ,";
            sql = sql + "AppKanbanInfo.SUPPLIER_CODE,";
            sql = sql + "AppKanbanInfo.SUPPLIER_PLANT,";
            sql = sql + "AppKanbanInfo.DOCK_CODE,";
            sql = sql + "AppKanbanInfo.ORDER_NO,";
            sql = sql + "AppKanbanInfo.SHIPPING_DOCK,";
            sql = sql + "AppKanbanInfo.PART_NO,";
            sql = sql + "AppKanbanInfo.KNBN_NO,";
            sql = sql + "AppKanbanInfo.ORDER_KANBAN_NO";

            // No count is taken here, so the success response carries only "data" and "states".
            Cursor cursor = db.rawQuery(sql, selectionArgs);

            while (cursor.moveToNext()) {
                JSONObject dataObj = new JSONObject();
                if (cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).length() < 16 || cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).equals("")) {
                    dataObj.put("NEW_SHIP_PLAN_DATE", cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")));
                } else {
                    dataObj.put("NEW_SHIP_PLAN_DATE", cursor.getString(cursor.getColumnIndex("NEW_SHIP_PLAN_DATE")).substring(0, 16));
                }

                dataObj.put("NEW_SHIP_ROUTE", cursor.getString(cursor.getColumnIndex("NEW_SHIP_ROUTE")));
                dataObj.put("NEW_SHIP_SEQ", cursor.getString(cursor.getColumnIndex("NEW_SHIP_SEQ")));
                dataObj.put("SUPPLIER_CODE", cursor.getString(cursor.getColumnIndex("SUPPLIER_CODE")));
                dataObj.put("SUPPLIER_PLANT", cursor.getString(cursor.getColumnIndex("SUPPLIER_PLANT")));
                dataObj.put("DOCK_CODE", cursor.getString(cursor.getColumnIndex("DOCK_CODE")));
                dataObj.put("ORDER_NO", cursor.getString(cursor.getColumnIndex("ORDER_NO")));
                dataObj.put("SHIPPING_DOCK", cursor.getString(cursor.getColumnIndex("SHIPPING_DOCK")));
                dataObj.put("PART_NO", cursor.getString(cursor.getColumnIndex("PART_NO")));
                dataObj.put("KNBN_NO", cursor.getString(cursor.getColumnIndex("KNBN_NO")));
                dataObj.put("ORDER_KANBAN_NO", cursor.getString(cursor.getColumnIndex("ORDER_KANBAN_NO")));

                // PALLET_CODE is selected but is not part of the ORDER BY, so it does not affect
                // row order.
                dataObj.put("PALLET_CODE", cursor.getString(cursor.getColumnIndex("PALLET_CODE")));

                // These three values are the computed yes/no strings from the CASE expressions,
                // not the stored flag values.
                dataObj.put("COLLATE_FLAG", cursor.getString(cursor.getColumnIndex("COLLATE_FLAG")));
                dataObj.put("STOCKUP_FLAG", cursor.getString(cursor.getColumnIndex("STOCKUP_FLAG")));
                dataObj.put("UP_FLAG", cursor.getString(cursor.getColumnIndex("UP_FLAG")));

                dataArray.put(dataObj);
            }

            // Unlike the list searches, the success response has no "count" key; script can use
            // the length of "data".
            retJSONObj.putOpt("data", dataArray);
            retJSONObj.putOpt("states", true);
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            try {
                retJSONObj.putOpt("states", false);
                retJSONObj.putOpt("msg", e.toString());
            } catch (JSONException e1) {

            }
        } finally {
            // Closes the helper whether the query succeeded or threw.
            dbHelper.close();
        }

        return JSUtil.wrapJsVar(retJSONObj);
    }
}
