/*
 * Serves a web page hosted in an IWebview with synchronous kanban shipment-scanning calls over a
 * local SQLite database. Each call takes a JSONArray argument and returns a JSONObject wrapped by
 * JSUtil.wrapJsVar, usually with "states" and "msg". InsertData loads the downloaded plan into
 * AppKanbanInfo and copies the chosen truck trip into AppShipResult. The scan calls then read and
 * change SCAN_FLAG there, showData summarizes it, and UpLoad, UpdateShipData or CreateFile export
 * and clear it. Every public method builds a new DatabaseHelper into the shared db and dbHelper
 * fields and closes it in finally; writers commit only after setTransactionSuccessful.
 */
package com.galletix.logistics;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShipmentScanningPlugin extends StandardFeature {
	/**
	 * Handle from whichever public method ran last. Every method reassigns it from a fresh
	 * DatabaseHelper, so it is only usable between that method's open and its finally block.
	 */
	SQLiteDatabase db;
	/**
	 * Set by CreateFile just before it calls WriteFile, which needs it to open the output file; no
	 * other method assigns it.
	 */
	Context context;
	/**
	 * Owner of db. Each method's finally closes it, so a helper kept here from an earlier call is
	 * already closed.
	 */
	DatabaseHelper dbHelper;
	/**
	 * Filled by WriteFile right before it encrypts, so its value only matters inside that method.
	 */
	String encryptKey = "";

	/**
	 * Reports how many rows AppSkidResult holds as "count", with "states" true; the array argument
	 * is not read. Both branches below store the same thing, so an empty table simply gives 0. On
	 * any error "states" is false and "msg" carries the exception text.
	 */
	public String SearchInitialize(IWebview pWebview, JSONArray array) {

		Activity activity = pWebview.getActivity();
		dbHelper = new DatabaseHelper(activity, Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();

		JSONObject retJSONObj = new JSONObject();

		try {

			// One column is enough because only the row count is used.
			String[] columns = { "KANBAN_GUID" };
			Cursor c = db.query(false, "AppSkidResult", columns, null, null,
					null, null, null, null);
			int recCount = c.getCount();
			c.close();

			if (recCount == 0) {
				retJSONObj.putOpt("count", 0);
				retJSONObj.putOpt("states", true);
			} else {

				retJSONObj.putOpt("count", recCount);
				retJSONObj.putOpt("states", true);
			}

			dbHelper.close();

		} catch (Exception ex) {
			try {

				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
			} catch (JSONException e) {

			}

		} finally {
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}

	// 插入数据
	public String InsertData(IWebview pWebview, JSONArray array) {

		// Expects array[0] to be a JSON array string holding, in order, the GZIP-compressed kanban
		// JSON, the arrival plan date as yyyyMMdd, the ship route, the ship sequence and the user
		// name. Everything from the two DELETEs to the last INSERT runs in one transaction, so an
		// early return or exception before setTransactionSuccessful leaves both tables as they
		// were before the call.
		Activity activity = pWebview.getActivity();
		dbHelper = new DatabaseHelper(activity, Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();

		JSONObject retJSONObj = new JSONObject();

		// 通过这句可以实现事务
		db.beginTransaction();

		try {

			// Both tables are emptied first, so a download replaces earlier data instead of adding
			// to it, and AppShipResult ends up holding only this trip.
			db.execSQL("DELETE FROM AppKanbanInfo");
			db.execSQL("DELETE FROM AppShipResult");

			String arrjsonarray = array.getString(0);
			JSONArray arrayall = new JSONArray(arrjsonarray);
			// Element 0 decompresses to a JSON array of objects, one per kanban.
			String jsondata = GZIP.unCompress(arrayall.getString(0));

			String new_arrival_plan_date = arrayall.getString(1);
			String new_ship_route = arrayall.getString(2);
			String new_ship_seq = arrayall.getString(3);

			String UserName = arrayall.getString(4);

			JSONArray dataInfoArray = new JSONArray(jsondata);

			// Each object must carry string keys A to Z. A missing key throws JSONException, which
			// the outer catch turns into the download-failure reply while the transaction rolls
			// back. The 26 values fill AppKanbanInfo by position, since the INSERT names no
			// columns.
			for (int c = 0; c < dataInfoArray.length(); c++) {
				JSONObject data = dataInfoArray.getJSONObject(c);

				// 写入数据库
				String sql = "INSERT INTO AppKanbanInfo  values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				db.execSQL(sql, new String[] { data.getString("A"),
						data.getString("B"), data.getString("C"),
						data.getString("D"), data.getString("E"),
						data.getString("F"), data.getString("G"),
						data.getString("H"), data.getString("I"),
						data.getString("J"), data.getString("K"),
						data.getString("L"), data.getString("M"),
						data.getString("N"), data.getString("O"),
						data.getString("P"), data.getString("Q"),
						data.getString("R"), data.getString("S"),
						data.getString("T"), data.getString("U"),
						data.getString("V"), data.getString("W"),
						data.getString("X"), data.getString("Y"),
						data.getString("Z"), });
			}

			// date_begin below uses the raw input string, while date_end comes from formatting the
			// parsed date. The two therefore agree in form only when the input is already exactly
			// yyyyMMdd.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");// 设置日期格式
			Calendar c1 = Calendar.getInstance();
			try {
				c1.setTime(sdf.parse(new_arrival_plan_date));
			} catch (ParseException e) {
				// A bad date returns here without marking the transaction successful, so
				// endTransaction in finally undoes the DELETEs and the kanban inserts above.
				retJSONObj.putOpt("states", "error");
				retJSONObj
						.putOpt(
								"msg",
								"便次数据下载失败，请检查网络或稍后重试，如仍旧失败请在TOMS系统中手动录入出荷。");
				return JSUtil.wrapJsVar(retJSONObj);
			}
			// The arrival window runs from 08:30 on the plan date (included) to 08:30 on the
			// following day (excluded), so a truck arriving at 08:30 sharp belongs to one day.
			// Calendar rolls the month and year, so a plan date ending in 0131 gives 0201 of the
			// same year.
			c1.add(Calendar.DAY_OF_YEAR, +1);// 到达计划日期加一天
			String next_arrival_plan_date = sdf.format(c1.getTime());

			// Both bounds take the form yyyyMMdd HH:mm, the same as the strftime pattern in the
			// queries, so plain string comparison orders them as times. A NEW_ARRIVAL_PLAN_DATE
			// that strftime cannot read gives NULL and falls outside the window.
			String date_end = next_arrival_plan_date + " 08:30";
			String date_begin = new_arrival_plan_date + " 08:30";

			// Copies the trip's own kanbans into AppShipResult: same route and sequence, arrival
			// inside the window, and MIXSKID_FLAG not '2'. The SELECT fills the table by position.
			// After the 16 copied columns, '0', the bound user name, null and '0' fill the next
			// four, ahead of the four NEW_ columns.
			String sql = "";
			sql += "insert ";
			sql += "into AppShipResult ";
			sql += "select ";
			sql += "        KANBAN_GUID ";
			sql += "        , SUPPLIER_CODE ";
			sql += "        , SUPPLIER_PLANT ";
			sql += "        , SHIPPING_DOCK ";
			sql += "        , DOCK_CODE ";
			sql += "        , PART_NO ";
			sql += "        , QTY_PER_CONTAINER ";
			sql += "        , KNBN_NO ";
			sql += "        , ORDER_KANBAN_NO ";
			sql += "        , INVOICE_NO ";
			sql += "        , ORDER_NO ";
			sql += "        , PALLET_CODE ";
			sql += "        , LIFE_CYCLE ";
			sql += "        , SKID_FLAG ";
			sql += "        , SKID_NO ";
			sql += "        , MIXSKID_FLAG ";
			sql += "        , '0' ";
			sql += "        , ? ";
			sql += "        , null ";
			sql += "        , '0' ";
			sql += "        , NEW_SHIP_PLAN_DATE ";
			sql += "        , NEW_SHIP_ROUTE ";
			sql += "        , NEW_SHIP_SEQ ";
			sql += "        , NEW_ARRIVAL_PLAN_DATE ";
			sql += "from ";
			sql += "        AppKanbanInfo ";
			sql += "where ";
			sql += "        NEW_SHIP_ROUTE = ? ";
			sql += "and NEW_SHIP_SEQ = ? ";
			sql += "and  strftime('%Y%m%d %H:%M',NEW_ARRIVAL_PLAN_DATE)>= ? ";
			sql += "and  strftime('%Y%m%d %H:%M',NEW_ARRIVAL_PLAN_DATE)< ? ";
			sql += "and MIXSKID_FLAG !='2' ";

			// Bind order follows the placeholders: the user name in the SELECT list comes before
			// the four WHERE values.
			db.execSQL(sql, new String[] { UserName, new_ship_route,
					new_ship_seq, date_begin, date_end });

			// Adds the MIXSKID_FLAG '2' kanbans whose SKID_NO already appears in AppShipResult,
			// with no route, sequence or time filter. This must run after the first insert.
			// AppShipResult was emptied above and now holds only that insert's rows, so this pulls
			// in the mixed-skid kanbans sharing the trip's skid numbers.
			sql = "";
			sql += "insert ";
			sql += "into AppShipResult ";
			sql += "select ";
			sql += "        KANBAN_GUID ";
			sql += "        , SUPPLIER_CODE ";
			sql += "        , SUPPLIER_PLANT ";
			sql += "        , SHIPPING_DOCK ";
			sql += "        , DOCK_CODE ";
			sql += "        , PART_NO ";
			sql += "        , QTY_PER_CONTAINER ";
			sql += "        , KNBN_NO ";
			sql += "        , ORDER_KANBAN_NO ";
			sql += "        , INVOICE_NO ";
			sql += "        , ORDER_NO ";
			sql += "        , PALLET_CODE ";
			sql += "        , LIFE_CYCLE ";
			sql += "        , SKID_FLAG ";
			sql += "        , SKID_NO ";
			sql += "        , MIXSKID_FLAG  ";
			sql += "        , '0' ";
			sql += "        , ? ";
			sql += "        , null ";
			sql += "        , '0' ";
			sql += "        , NEW_SHIP_PLAN_DATE ";
			sql += "        , NEW_SHIP_ROUTE ";
			sql += "        , NEW_SHIP_SEQ ";
			sql += "        , NEW_ARRIVAL_PLAN_DATE ";
			sql += "from ";
			sql += "        AppKanbanInfo ";
			sql += "where ";
			sql += "    AppKanbanInfo.MIXSKID_FLAG='2' ";
			sql += "    and AppKanbanInfo.SKID_NO in ( ";
			sql += "            select distinct SKID_NO ";
			sql += "    FROM AppShipResult ";
			sql += "    ) ";

			db.execSQL(sql, new String[] { UserName });

			// 在这里判断当前便次数据是否存在，如不存在则提示他并不继续执行下面的逻辑。

			String selectsql1 = "";
			selectsql1 += "SELECT ";
			selectsql1 += " KANBAN_GUID ";
			selectsql1 += "from ";
			selectsql1 += " AppKanbanInfo ";
			selectsql1 += "where ";
			selectsql1 += "NEW_SHIP_ROUTE = ? ";
			selectsql1 += "and NEW_SHIP_SEQ = ? ";
			selectsql1 += "and  strftime('%Y%m%d %H:%M',NEW_ARRIVAL_PLAN_DATE)>= ? ";
			selectsql1 += "and  strftime('%Y%m%d %H:%M',NEW_ARRIVAL_PLAN_DATE)< ? ";

			String[] range1 = { new_ship_route, new_ship_seq, date_begin,
					date_end };

			// Counts the trip's kanbans in AppKanbanInfo with the same filter as the first insert,
			// minus the MIXSKID_FLAG condition.
			Cursor cursor1_recheck = db.rawQuery(selectsql1, range1);
			int cursor1_recheck_int = cursor1_recheck.getCount();

			// When no kanban is found for the trip, the transaction is still committed, so the
			// cleared tables and the new AppKanbanInfo rows stay. The reply is "states" true with
			// a notice in "msg".
			if (cursor1_recheck_int <= 0) {
				db.setTransactionSuccessful();
				retJSONObj.putOpt("states", true);
				retJSONObj.putOpt("msg", "没有查询到该便次卡车的订单记录，请确认。");
				cursor1_recheck.close();
				return JSUtil.wrapJsVar(retJSONObj);
			}

			// 判断当前便次的到达时间之前是否有其他的便次存在。
			String sql_bangwei_view = "";
			// Looks for kanbans on the same route whose NEW_SHIP_PLAN_DATE is earlier than the
			// trip's. The subquery takes that date from one trip row picked by limit 0,1 with no
			// ORDER BY, so it relies on all rows of the trip sharing one plan date. The plan dates
			// are compared as stored, not through strftime.
			sql_bangwei_view += "SELECT ";
			sql_bangwei_view += "KANBAN_GUID ";
			sql_bangwei_view += "FROM AppKanbanInfo ";
			sql_bangwei_view += "WHERE NEW_SHIP_PLAN_DATE<( ";
			// 先找到该便次的出荷计划时间
			sql_bangwei_view += "        SELECT ";
			sql_bangwei_view += " NEW_SHIP_PLAN_DATE ";
			sql_bangwei_view += "FROM AppKanbanInfo ";
			sql_bangwei_view += "WHERE ";
			sql_bangwei_view += "        NEW_SHIP_ROUTE=? ";
			sql_bangwei_view += "AND NEW_SHIP_SEQ=? ";
			sql_bangwei_view += "AND  strftime('%Y%m%d %H:%M',NEW_ARRIVAL_PLAN_DATE)>= ? ";
			sql_bangwei_view += "AND  strftime('%Y%m%d %H:%M',NEW_ARRIVAL_PLAN_DATE)< ? ";
			sql_bangwei_view += " limit 0,1) ";
			sql_bangwei_view += "AND NEW_SHIP_ROUTE=? ";

			// Five bindings: route, sequence and the two window bounds for the subquery, then the
			// route again for the outer filter.
			String[] sql_bangwei_con = { new_ship_route, new_ship_seq,
					date_begin, date_end, new_ship_route };

			Cursor sql_bangwei_cursor = db
					.rawQuery(sql_bangwei_view, sql_bangwei_con);

			int sql_bangwei_cursor_int = sql_bangwei_cursor.getCount();

			// An earlier trip on the route still commits the loaded data but answers "states"
			// false, so the caller gets filled tables together with a warning.
			if (sql_bangwei_cursor_int > 0) {
				db.setTransactionSuccessful();
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", "检测到系统中存在计划在此便次之前到达的便次。");
				sql_bangwei_cursor.close();
				cursor1_recheck.close();
				return JSUtil.wrapJsVar(retJSONObj);
			}

			sql_bangwei_cursor.close();
			cursor1_recheck.close();

			// Reached when the trip has kanbans and no earlier trip exists on the route; "msg" is
			// left empty.
			db.setTransactionSuccessful();
			retJSONObj.putOpt("states", true);
			retJSONObj.putOpt("msg", "");

		} catch (Exception ex) {
			try {

				// Any failure, including bad JSON or a GZIP error, gives the same download-failure
				// text with "states" set to the string "error". The exception itself is not
				// returned, and endTransaction below discards every change.
				retJSONObj.putOpt("states", "error");
				retJSONObj
						.putOpt(
								"msg",
								"便次数据下载失败，请检查网络或稍后重试，如仍旧失败请在TOMS系统中手动录入出荷。");
			} catch (JSONException e) {

			}

		} finally {
			db.endTransaction();
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}

	/**
	 * Builds the on-screen summary of AppShipResult in three stages. A grouped SQL query comes
	 * first, then a Java pass that merges adjacent groups differing only in SKID_NO and
	 * MIXSKID_FLAG, then one query per merged group for the overflow flag. Returns "data" as an
	 * array of merged groups and "count" as the number of SCAN_FLAG '0' rows. The transaction
	 * wraps only reads.
	 */
	public String showData(IWebview pWebview, JSONArray array) {

		Activity activity = pWebview.getActivity();
		dbHelper = new DatabaseHelper(activity, Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();

		JSONObject retJSONObj = new JSONObject();

		JSONArray InfoArray = new JSONArray();

		// These are compared against the MIXSKID_FLAG and SCAN_NUM strings read from the cursor.
		String val_0 = "0";
		String val_2 = "2";

		// 通过这句可以实现事务
		db.beginTransaction();
		String sql_bangwei = "";
		try {

			sql_bangwei = "";
			sql_bangwei += "SELECT ";
			// The CASE is checked top-down. A SCAN_FLAG of '强制' or '3' gives '3' whatever the
			// order type. After that, order types '计划' and '重复' give '1', and everything else
			// gives '2', including rows with no AppKanbanInfo match, where the LEFT JOIN leaves
			// ORDER_TYPE NULL.
			sql_bangwei += "CASE ";
			sql_bangwei += "    WHEN AppShipResult.SCAN_FLAG = '强制' ";
			sql_bangwei += "    THEN '3' ";
			sql_bangwei += "    WHEN AppShipResult.SCAN_FLAG = '3' ";
			sql_bangwei += "    THEN '3' ";
			sql_bangwei += "    WHEN AppKanbanInfo.ORDER_TYPE = '计划' ";
			sql_bangwei += "    THEN '1' ";
			sql_bangwei += "    WHEN AppKanbanInfo.ORDER_TYPE = '重复' ";
			sql_bangwei += "    THEN '1' ";
			sql_bangwei += "    ELSE '2' ";
			sql_bangwei += "    END AS ORDER_TYPE ";
			sql_bangwei += ", AppShipResult.SUPPLIER_CODE ";
			sql_bangwei += ", AppShipResult.SUPPLIER_PLANT ";
			sql_bangwei += ", AppShipResult.DOCK_CODE ";
			sql_bangwei += ", AppShipResult.ORDER_NO ";
			sql_bangwei += ", AppShipResult.SHIPPING_DOCK ";
			sql_bangwei += ", AppShipResult.SKID_NO ";
			// PLAN_NUM is the number of AppShipResult rows in the group.
			sql_bangwei += ", COUNT(*) AS PLAN_NUM ";
			// The CASE yields the text '1' or '0', which sum() reads as numbers. STOCKUP_NUM is
			// therefore the count of rows whose kanban has STOCKUP_FLAG '1', and a row without a
			// kanban counts 0.
			sql_bangwei += ", sum( ";
			sql_bangwei += "        CASE ";
			sql_bangwei += "        WHEN AppKanbanInfo.STOCKUP_FLAG = '1' ";
			sql_bangwei += "        THEN '1' ";
			sql_bangwei += "        ELSE '0' ";
			sql_bangwei += " END ) AS STOCKUP_NUM ";
			// SCAN_NUM counts rows whose SCAN_FLAG is neither '0' nor '2'; a NULL SCAN_FLAG fails
			// both tests and counts 1.
			sql_bangwei += ", sum( ";
			sql_bangwei += "        CASE ";
			sql_bangwei += "        WHEN AppShipResult.SCAN_FLAG = '0' ";
			sql_bangwei += "        THEN '0' ";
			sql_bangwei += "        WHEN AppShipResult.SCAN_FLAG = '2' ";
			sql_bangwei += "        THEN '0' ";
			sql_bangwei += "        ELSE '1' ";
			sql_bangwei += "END ) AS SCAN_NUM ";
			sql_bangwei += ", AppShipResult.MIXSKID_FLAG ";
			sql_bangwei += "FROM ";
			sql_bangwei += "AppShipResult ";
			sql_bangwei += "LEFT JOIN AppKanbanInfo ";
			sql_bangwei += "ON AppShipResult.KANBAN_GUID = AppKanbanInfo.KANBAN_GUID ";
			// The GROUP BY and ORDER BY lists must stay identical and keep SKID_NO just before
			// MIXSKID_FLAG. The Java merge below depends on that adjacency. Both start with 1, the
			// first result column: the mapped ORDER_TYPE that the merge compares, not the raw one.
			sql_bangwei += "GROUP BY ";
			sql_bangwei += "1 ";
			sql_bangwei += "        , AppShipResult.SUPPLIER_CODE ";
			sql_bangwei += "        , AppShipResult.SUPPLIER_PLANT ";
			sql_bangwei += "        , AppShipResult.DOCK_CODE ";
			sql_bangwei += "        , AppShipResult.ORDER_NO ";
			sql_bangwei += "        , AppShipResult.SHIPPING_DOCK ";
			sql_bangwei += "        , AppShipResult.SKID_NO ";
			sql_bangwei += "        , AppShipResult.MIXSKID_FLAG ";
			sql_bangwei += "ORDER BY ";
			sql_bangwei += "1 ";
			sql_bangwei += "        , AppShipResult.SUPPLIER_CODE ";
			sql_bangwei += "        , AppShipResult.SUPPLIER_PLANT ";
			sql_bangwei += "        , AppShipResult.DOCK_CODE ";
			sql_bangwei += "        , AppShipResult.ORDER_NO ";
			sql_bangwei += "        , AppShipResult.SHIPPING_DOCK ";
			sql_bangwei += "        , AppShipResult.SKID_NO ";
			sql_bangwei += "        , AppShipResult.MIXSKID_FLAG ";

			// Every value, counts included, is read as a string; the merge parses the counts back
			// with Integer.valueOf.
			Cursor cursor = db.rawQuery(sql_bangwei, null);

			ArrayList<ShipResultShow> showList = new ArrayList<ShipResultShow>();

			while (cursor.moveToNext()) {
				ShipResultShow show = new ShipResultShow();
				show.setDOCK_CODE(cursor.getString(cursor
						.getColumnIndex("DOCK_CODE")));
				show.setORDER_NO(cursor.getString(cursor
						.getColumnIndex("ORDER_NO")));
				show.setORDER_TYPE(cursor.getString(cursor
						.getColumnIndex("ORDER_TYPE")));
				show.setPLAN_NUM(cursor.getString(cursor
						.getColumnIndex("PLAN_NUM")));
				show.setSCAN_NUM(cursor.getString(cursor
						.getColumnIndex("SCAN_NUM")));
				show.setSHIPPING_DOCK(cursor.getString(cursor
						.getColumnIndex("SHIPPING_DOCK")));
				show.setSKID_NO(cursor.getString(cursor
						.getColumnIndex("SKID_NO")));
				show.setSTOCKUP_NUM(cursor.getString(cursor
						.getColumnIndex("STOCKUP_NUM")));
				show.setSUPPLIER_CODE(cursor.getString(cursor
						.getColumnIndex("SUPPLIER_CODE")));
				show.setSUPPLIER_PLANT(cursor.getString(cursor
						.getColumnIndex("SUPPLIER_PLANT")));
				show.setMIXSKID_FLAG(cursor.getString(cursor
						.getColumnIndex("MIXSKID_FLAG")));
				showList.add(show);
			}

			cursor.close();

			// newShow accumulates the current merged group. It goes into newShowList when a row
			// with a different key arrives, and the last group is added after the loop.
			ArrayList<ShipResultShow> newShowList = new ArrayList<ShipResultShow>();
			ShipResultShow newShow = new ShipResultShow();

			int setcount = 0;

			for (ShipResultShow show : showList) {
				// The first row seeds the group. The same initialisation is repeated for every new
				// group further down, and the two blocks must stay identical.
				if (setcount == 0) {
					newShow.setDOCK_CODE(show.getDOCK_CODE());
					newShow.setORDER_NO(show.getORDER_NO());
					newShow.setORDER_TYPE(show.getORDER_TYPE());
					newShow.setPLAN_NUM(show.getPLAN_NUM());
					newShow.setSCAN_NUM(show.getSCAN_NUM());
					newShow.setSHIPPING_DOCK(show.getSHIPPING_DOCK());
					newShow.setSTOCKUP_NUM(show.getSTOCKUP_NUM());
					newShow.setSUPPLIER_CODE(show.getSUPPLIER_CODE());
					newShow.setSUPPLIER_PLANT(show.getSUPPLIER_PLANT());
					newShow.setMIXSKID_FLAG(val_0);
					// SKID_NO has to be non-null here: length() on null throws, and the whole call
					// ends in the catch block with "states" false.
					String this_SKID_NO = show.getSKID_NO();
					newShow.setSKID_NO(this_SKID_NO);
					// A kanban row with no skid number counts toward NO_SCAN_NUM by its full
					// PLAN_NUM; a row with a skid number adds nothing there.
					if (this_SKID_NO.length() > 0) {
						newShow.setNO_SCAN_NUM(0);
					} else {
						newShow.setNO_SCAN_NUM(Integer.valueOf(show
								.getPLAN_NUM()));
					}
					// A non-empty skid whose row is not mixed-skid '2' counts as one skid.
					if (this_SKID_NO.length() > 0
							&& !show.getMIXSKID_FLAG().equals(val_2)) {
						newShow.setSTOCKUP_SKID_NUM(1);
					} else {
						newShow.setSTOCKUP_SKID_NUM(0);
					}
					// The merged MIXSKID_FLAG starts at "0" and becomes "2" once any row in the
					// group is '2'; a '1' from the query is not carried over.
					String MIXSKID_FLAG_string = show.getMIXSKID_FLAG();
					if (MIXSKID_FLAG_string.equals(val_2)) {
						newShow.setMIXSKID_FLAG("2");
					}
					String this_SCAN_NUM = show.getSCAN_NUM();
					// A skid counts as scanned when its row has a SCAN_NUM other than "0", meaning
					// at least one kanban on it was counted as scanned.
					if (this_SKID_NO.length() > 0
							&& !this_SCAN_NUM.equals(val_0)
							&& !show.getMIXSKID_FLAG().equals(val_2)) {
						newShow.setSCAN_SKID_NUM(1);
					} else {
						newShow.setSCAN_SKID_NUM(0);
					}
					setcount += 1;
				} else {

					// 判断前一个消息是否和此时的这个一致
					String laststring = newShow.getORDER_TYPE()
							+ newShow.getSUPPLIER_CODE()
							+ newShow.getSUPPLIER_PLANT()
							+ newShow.getDOCK_CODE() + newShow.getORDER_NO()
							+ newShow.getSHIPPING_DOCK();
					// The key joins ORDER_TYPE and the next five fields and leaves out SKID_NO and
					// MIXSKID_FLAG, so rows that differ only by skid fold together. Such rows
					// arrive next to each other only because the ORDER BY sorts on these fields
					// first.
					String nextstring = show.getORDER_TYPE()
							+ show.getSUPPLIER_CODE()
							+ show.getSUPPLIER_PLANT() + show.getDOCK_CODE()
							+ show.getORDER_NO() + show.getSHIPPING_DOCK();

					if (laststring.equals(nextstring)) {
						// Counts are summed by parsing the strings; SQL returned them as integers
						// in text form, so Integer.valueOf accepts them.
						newShow.setPLAN_NUM(String.valueOf(Integer
								.valueOf(newShow.getPLAN_NUM())
								+ Integer.valueOf(show.getPLAN_NUM())));
						newShow.setSTOCKUP_NUM(String.valueOf(Integer
								.valueOf(newShow.getSTOCKUP_NUM())
								+ Integer.valueOf(show.getSTOCKUP_NUM())));
						newShow.setSCAN_NUM(String.valueOf(Integer
								.valueOf(newShow.getSCAN_NUM())
								+ Integer.valueOf(show.getSCAN_NUM())));

						// Skid counting relies on last_SKID_NO. Within one key, a SKID_NO can
						// arrive twice in a row with different MIXSKID_FLAG values, and only its
						// first occurrence counts. Example for one key with rows ("" plan 2 scan
						// "0"), ("S1" plan 3 scan "3") and ("S2" plan 4 scan "0"): the result is
						// PLAN_NUM 9, SCAN_NUM 3, NO_SCAN_NUM 2, STOCKUP_SKID_NUM 2 and
						// SCAN_SKID_NUM 1.
						String this_SKID_NO = show.getSKID_NO();
						// 上一条的垛号
						String last_SKID_NO = newShow.getSKID_NO();

						// 当此次循环的垛号不为空并且和上一次的垛号不一致时，累加。
						if (this_SKID_NO.length() > 0
								&& !this_SKID_NO.equals(last_SKID_NO)
								&& !show.getMIXSKID_FLAG().equals(val_2)) {
							newShow.setSTOCKUP_SKID_NUM(newShow
									.getSTOCKUP_SKID_NUM()
									+ 1);
						}
						// 只要垛号为空就累加
						if (this_SKID_NO.length() == 0) {
							newShow.setNO_SCAN_NUM(Integer.valueOf(newShow
									.getNO_SCAN_NUM())
									+ Integer.valueOf(show.getPLAN_NUM()));
						}

						String MIXSKID_FLAG_string = show.getMIXSKID_FLAG();
						if (MIXSKID_FLAG_string.equals(val_2)) {
							newShow.setMIXSKID_FLAG("2");
						}

						String this_SCAN_NUM = show.getSCAN_NUM();
						if (this_SKID_NO.length() > 0
								&& !this_SCAN_NUM.equals(val_0)
								&& !this_SKID_NO.equals(last_SKID_NO)
								&& !show.getMIXSKID_FLAG().equals(val_2)) {
							newShow.setSCAN_SKID_NUM(newShow
									.getSCAN_SKID_NUM() + 1);
						}

						// 记录本条的垛号，供下一条比较
						newShow.setSKID_NO(show.getSKID_NO());

					} else {
						// A key change closes the current group and starts a new object,
						// initialised exactly like the first row.
						newShowList.add(newShow);
						newShow = new ShipResultShow();
						newShow.setDOCK_CODE(show.getDOCK_CODE());
						newShow.setORDER_NO(show.getORDER_NO());
						newShow.setORDER_TYPE(show.getORDER_TYPE());
						newShow.setPLAN_NUM(show.getPLAN_NUM());
						newShow.setSCAN_NUM(show.getSCAN_NUM());
						newShow.setSHIPPING_DOCK(show.getSHIPPING_DOCK());
						newShow.setSTOCKUP_NUM(show.getSTOCKUP_NUM());
						newShow.setSUPPLIER_CODE(show.getSUPPLIER_CODE());
						newShow.setSUPPLIER_PLANT(show.getSUPPLIER_PLANT());
						newShow.setMIXSKID_FLAG(val_0);
						String this_SKID_NO = show.getSKID_NO();
						newShow.setSKID_NO(this_SKID_NO);
						if (this_SKID_NO.length() > 0) {
							newShow.setNO_SCAN_NUM(0);
						} else {
							newShow.setNO_SCAN_NUM(Integer.valueOf(show
									.getPLAN_NUM()));
						}
						if (this_SKID_NO.length() > 0
								&& !show.getMIXSKID_FLAG().equals(val_2)) {
							newShow.setSTOCKUP_SKID_NUM(1);
						} else {
							newShow.setSTOCKUP_SKID_NUM(0);
						}
						String MIXSKID_FLAG_string = show.getMIXSKID_FLAG();
						if (MIXSKID_FLAG_string.equals(val_2)) {
							newShow.setMIXSKID_FLAG("2");
						}
						String this_SCAN_NUM = show.getSCAN_NUM();
						if (this_SKID_NO.length() > 0
								&& !this_SCAN_NUM.equals(val_0)
								&& !show.getMIXSKID_FLAG().equals(val_2)) {
							newShow.setSCAN_SKID_NUM(1);
						} else {
							newShow.setSCAN_SKID_NUM(0);
						}
					}
				}
			}
			// 将以上的循环结果存入新的List
			if (showList.size() > 0) {
				newShowList.add(newShow);
			}

			for (ShipResultShow show : newShowList) {

				// 对异常数进行判断
				String val_YICHU_FLAG = "";
				// Sets YICHU_FLAG to "1" when any AppShipResult row with the same supplier, plant,
				// shipping dock, dock code and order number has SCAN_FLAG '2', the value
				// SearchOverflow_taptwo writes. ORDER_TYPE is not in the filter, so groups that
				// differ only by order type get the same flag.
				String val_YICHU_FLAG_sql_bangwei = "";
				val_YICHU_FLAG_sql_bangwei += "select ";
				val_YICHU_FLAG_sql_bangwei += "        KANBAN_GUID ";
				val_YICHU_FLAG_sql_bangwei += "from ";
				val_YICHU_FLAG_sql_bangwei += "        AppShipResult ";
				val_YICHU_FLAG_sql_bangwei += "where SUPPLIER_CODE=? ";
				val_YICHU_FLAG_sql_bangwei += "AND SUPPLIER_PLANT=? ";
				val_YICHU_FLAG_sql_bangwei += "AND SHIPPING_DOCK=? ";
				val_YICHU_FLAG_sql_bangwei += "AND DOCK_CODE=? ";
				val_YICHU_FLAG_sql_bangwei += "AND ORDER_NO=? ";
				val_YICHU_FLAG_sql_bangwei += "AND SCAN_FLAG='2' ";
				String[] con2 = { show.getSUPPLIER_CODE(),
						show.getSUPPLIER_PLANT(), show.getSHIPPING_DOCK(),
						show.getDOCK_CODE(), show.getORDER_NO() };

				Cursor c2 = db.rawQuery(val_YICHU_FLAG_sql_bangwei, con2);
				int recCount = c2.getCount();
				c2.close();

				if (recCount > 0) {
					val_YICHU_FLAG = "1";
				} else {
					val_YICHU_FLAG = "0";
				}

				// Counts that came from SQL go out as strings, and the three computed by the merge
				// go out as numbers.
				JSONObject dataObj = new JSONObject();

				// 装载异常数
				dataObj.put("YICHU_FLAG", val_YICHU_FLAG);

				dataObj.put("ORDER_TYPE", show.getORDER_TYPE());
				dataObj.put("SUPPLIER_CODE", show.getSUPPLIER_CODE());
				dataObj.put("SUPPLIER_PLANT", show.getSUPPLIER_PLANT());
				dataObj.put("DOCK_CODE", show.getDOCK_CODE());
				dataObj.put("ORDER_NO", show.getORDER_NO());
				dataObj.put("SHIPPING_DOCK", show.getSHIPPING_DOCK());
				dataObj.put("PLAN_NUM", show.getPLAN_NUM());
				dataObj.put("STOCKUP_NUM", show.getSTOCKUP_NUM());
				dataObj.put("SCAN_NUM", show.getSCAN_NUM());
				dataObj.put("STOCKUP_SKID_NUM", show.getSTOCKUP_SKID_NUM());
				dataObj.put("SCAN_SKID_NUM", show.getSCAN_SKID_NUM());
				dataObj.put("NO_SCAN_NUM", show.getNO_SCAN_NUM());

				dataObj.put("MIXSKID_FLAG", show.getMIXSKID_FLAG());

				InfoArray.put(dataObj);
			}

			cursor.close();

			retJSONObj.putOpt("states", true);
			retJSONObj.putOpt("data", InfoArray);

			// 未扫描看板数
			String signboardSelectSql = "";
			signboardSelectSql += "SELECT KANBAN_GUID ";
			signboardSelectSql += "FROM AppShipResult ";
			// 未扫描
			signboardSelectSql += "WHERE SCAN_FLAG='0' ";
			// count covers the whole table, not each group: every kanban still at SCAN_FLAG '0'.
			Cursor signboardSelectCursor = db.rawQuery(signboardSelectSql, null);
			// 获得未扫描看板数
			int signboardSelectCursorInt = signboardSelectCursor.getCount();
			signboardSelectCursor.close();
			retJSONObj.putOpt("count", signboardSelectCursorInt);

			db.setTransactionSuccessful();

		} catch (Exception ex) {
			try {

				// On failure "count" is the string "1", not a number.
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
				retJSONObj.putOpt("count", "1");
			} catch (JSONException e) {

			}

		} finally {
			db.endTransaction();
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}

	/**
	 * Checks whether one kanban, given by the eight key fields in the first object of array[0],
	 * may be marked as overflow; it only reads. "states" false with a non-empty "msg" means
	 * refused, and "states" false with a non-empty "msg2" carries a confirmation question.
	 * "states" true means allowed, possibly with warnings in "msg1" and "msg3".
	 * SearchOverflow_taptwo makes the change.
	 */
	public String SearchOverflow(IWebview pWebview, JSONArray array) {
		Activity activity = pWebview.getActivity();
		dbHelper = new DatabaseHelper(activity, Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();

		String val_1 = "1";
		String val_2 = "2";

		JSONObject retJSONObj = new JSONObject();

		try {
			String Search_data_jsonstr = array.getString(0);
			JSONArray Search_data_array = new JSONArray(Search_data_jsonstr);
			JSONObject Search_data_result = Search_data_array.getJSONObject(0);
			// 1.查询此看板是否存在于本次便次出荷，不存在的话直接提示他 并且返回false
			String sql_1 = "";
			sql_1 += "SELECT ";
			sql_1 += "        KANBAN_GUID ";
			sql_1 += "FROM ";
			sql_1 += "        AppShipResult ";
			sql_1 += "WHERE SUPPLIER_CODE=? ";
			sql_1 += "AND SUPPLIER_PLANT=? ";
			sql_1 += "AND SHIPPING_DOCK=? ";
			sql_1 += "AND DOCK_CODE=? ";
			sql_1 += "AND PART_NO=? ";
			sql_1 += "AND ORDER_KANBAN_NO=? ";
			sql_1 += "AND INVOICE_NO=? ";
			sql_1 += "AND ORDER_NO=? ";
			// Rows with SCAN_FLAG '3', the value PlanPart_4_insert writes, do not count as
			// belonging to this trip.
			sql_1 += "AND SCAN_FLAG != '3' ";
			String[] Query_Overflow_con1 = {
					Search_data_result.getString("SUPPLIER_CODE"),
					Search_data_result.getString("SUPPLIER_PLANT"),
					Search_data_result.getString("SHIPPING_DOCK"),
					Search_data_result.getString("DOCK_CODE"),
					Search_data_result.getString("PART_NO"),
					Search_data_result.getString("ORDER_KANBAN_NO"),
					Search_data_result.getString("INVOICE_NO"),
					Search_data_result.getString("ORDER_NO") };
			Cursor sql_1_data = db.rawQuery(sql_1, Query_Overflow_con1);
			int Sql_1_int = sql_1_data.getCount();
			// 关闭临时游标
			sql_1_data.close();
			// 判断查不到数据，则返回false
			if (Sql_1_int == 0) {
				// The refusal returns "msg1" and "msg2" as empty strings, so the caller can read
				// them without a missing key.
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", "该看板不是本便出荷，不能溢出");
				retJSONObj.putOpt("msg1", "");
				retJSONObj.putOpt("msg2", "");

				return JSUtil.wrapJsVar(retJSONObj);

			} else {
				// 存在数据，进入下一个步骤判断
				retJSONObj.putOpt("msg", "");

				// 判断此看板是否混垛
				String sql_2 = "";
				sql_2 += "SELECT ";
				sql_2 += "        MIXSKID_FLAG ";
				sql_2 += "FROM ";
				sql_2 += "        AppKanbanInfo ";
				sql_2 += "WHERE SUPPLIER_CODE=? ";
				sql_2 += "AND SUPPLIER_PLANT=? ";
				sql_2 += "AND SHIPPING_DOCK=? ";
				sql_2 += "AND DOCK_CODE=? ";
				sql_2 += "AND PART_NO=? ";
				sql_2 += "AND ORDER_KANBAN_NO=? ";
				sql_2 += "AND INVOICE_NO=? ";
				sql_2 += "AND ORDER_NO=? ";
				String[] Query_Overflow_con2 = {
						Search_data_result.getString("SUPPLIER_CODE"),
						Search_data_result.getString("SUPPLIER_PLANT"),
						Search_data_result.getString("SHIPPING_DOCK"),
						Search_data_result.getString("DOCK_CODE"),
						Search_data_result.getString("PART_NO"),
						Search_data_result.getString("ORDER_KANBAN_NO"),
						Search_data_result.getString("INVOICE_NO"),
						Search_data_result.getString("ORDER_NO") };
				// Reads the first matching kanban's MIXSKID_FLAG. With no AppKanbanInfo row,
				// moveToFirst fails, getString throws, and the generic catch returns "states"
				// false with the exception text.
				Cursor sql_2_data = db.rawQuery(sql_2, Query_Overflow_con2);
				sql_2_data.moveToFirst();
				String sql_2_int = sql_2_data.getString(sql_2_data
						.getColumnIndex("MIXSKID_FLAG"));
				// 如果混垛提示
				if (sql_2_int.equals(val_1)
						|| sql_2_int.equals(val_2)) {
					// Both '1' and '2' count as mixed skid here; they only add a warning and do
					// not stop the overflow.
					retJSONObj.putOpt("msg1", "该看板属于混垛，请确认。");
				} else {
					retJSONObj.putOpt("msg1", "");
				}
				// 关闭临时游标
				sql_2_data.close();

				// 1. 先查询出当前订单对应的供应商和入库工场和卸点
				String PlanPart_3_select_sql_xixiandiancheck = "";
				PlanPart_3_select_sql_xixiandiancheck += "select ";
				PlanPart_3_select_sql_xixiandiancheck += "        SUPPLIER_CODE,"
						+ "SUPPLIER_PLANT,SHIPPING_DOCK,DOCK_CODE ";
				PlanPart_3_select_sql_xixiandiancheck += "from ";
				PlanPart_3_select_sql_xixiandiancheck += "        AppShipResult ";
				PlanPart_3_select_sql_xixiandiancheck += "where ORDER_NO=? ";
				String[] PlanPart_3_select_con__xixiandiancheck_0 = { Search_data_result.getString("ORDER_NO") };
				// The supplier, plant, shipping dock and dock code come from the first
				// AppShipResult row with this ORDER_NO, not from the request, so the later queries
				// group by that row's values.
				Cursor PlanPart_3_select_cursor_xixiandiancheck = db.rawQuery(
						PlanPart_3_select_sql_xixiandiancheck,
						PlanPart_3_select_con__xixiandiancheck_0);
				PlanPart_3_select_cursor_xixiandiancheck.moveToFirst();
				// 供应商编码
				String SUPPLIER_CODE_here = PlanPart_3_select_cursor_xixiandiancheck
						.getString(PlanPart_3_select_cursor_xixiandiancheck
								.getColumnIndex("SUPPLIER_CODE"));
				// 入库工场
				String SUPPLIER_PLANT_here = PlanPart_3_select_cursor_xixiandiancheck
						.getString(PlanPart_3_select_cursor_xixiandiancheck
								.getColumnIndex("SUPPLIER_PLANT"));
				// 配送地点
				String SHIPPING_DOCK_here = PlanPart_3_select_cursor_xixiandiancheck
						.getString(PlanPart_3_select_cursor_xixiandiancheck
								.getColumnIndex("SHIPPING_DOCK"));
				// 卸点
				String DOCK_CODE_here = PlanPart_3_select_cursor_xixiandiancheck
						.getString(PlanPart_3_select_cursor_xixiandiancheck
								.getColumnIndex("DOCK_CODE"));
				PlanPart_3_select_cursor_xixiandiancheck.close();
				// 2. 查询同一供应商、工场、卸点下的订单
				String PlanPart_3_select_sql_xixiandiancheck_val = "";
				PlanPart_3_select_sql_xixiandiancheck_val += "select ";
				PlanPart_3_select_sql_xixiandiancheck_val += "distinct ORDER_NO ";
				PlanPart_3_select_sql_xixiandiancheck_val += "from ";
				PlanPart_3_select_sql_xixiandiancheck_val += "        AppShipResult ";
				PlanPart_3_select_sql_xixiandiancheck_val += "where SUPPLIER_CODE=? ";
				PlanPart_3_select_sql_xixiandiancheck_val += "AND SUPPLIER_PLANT=? ";
				PlanPart_3_select_sql_xixiandiancheck_val += "AND SHIPPING_DOCK=? ";
				PlanPart_3_select_sql_xixiandiancheck_val += "AND DOCK_CODE=? ";

				String[] PlanPart_3_select_con__xixiandiancheck_1_val = {
						SUPPLIER_CODE_here, SUPPLIER_PLANT_here,
						SHIPPING_DOCK_here, DOCK_CODE_here };

				// Counts distinct orders under those four values. The row matched in the first
				// step has this ORDER_NO, so the count is at least 1, and exactly 1 sets the
				// "msg3" warning.
				Cursor PlanPart_3_select_cursor_xixiandiancheck_val = db
						.rawQuery(
								PlanPart_3_select_sql_xixiandiancheck_val,
								PlanPart_3_select_con__xixiandiancheck_1_val);
				// 记数
				int PlanPart_3_select_cursor_xixiandiancheck_val_int = PlanPart_3_select_cursor_xixiandiancheck_val
						.getCount();
				PlanPart_3_select_cursor_xixiandiancheck_val.close();
				if (PlanPart_3_select_cursor_xixiandiancheck_val_int == 1) {
					retJSONObj.putOpt("msg3", "该品番在本便次内只有一个订单，是否溢出？");
				} else {
					retJSONObj.putOpt("msg3", "");
				}

				// 去判断是否是本次便次最后一个订单。
				// 如果不是则提示他 并且返回false
				String sql_3 = "";
				// Looks for still-open rows (SCAN_FLAG '0' or '1') with a larger ORDER_NO in the
				// same group; any such row means this order is not the trip's last. ORDER_NO > ?
				// follows SQLite's ordering of the stored values, so text order numbers compare
				// character by character.
				sql_3 += "SELECT ";
				sql_3 += "KANBAN_GUID ";
				sql_3 += "FROM ";
				sql_3 += "        AppShipResult ";
				sql_3 += "WHERE SCAN_FLAG in ('0','1') ";
				// 和当前展示的订单号进行对比，得出有几个订单
				sql_3 += "AND ORDER_NO>? ";
				sql_3 += "AND SUPPLIER_CODE=? ";
				sql_3 += "AND SUPPLIER_PLANT=? ";
				sql_3 += "AND SHIPPING_DOCK=? ";
				sql_3 += "AND DOCK_CODE=? ";
				String[] Query_Overflow_con3 = {
						Search_data_result.getString("ORDER_NO"),
						SUPPLIER_CODE_here,
						SUPPLIER_PLANT_here,
						SHIPPING_DOCK_here,
						DOCK_CODE_here };
				Cursor sql_3_data = db.rawQuery(sql_3, Query_Overflow_con3);
				int sql3_int = sql_3_data.getCount();
				// 关闭临时游标
				sql_3_data.close();

				// This return keeps "msg1" and "msg3" as already set, so the caller receives every
				// warning together.
				if (sql3_int > 0) {
					retJSONObj.putOpt("states", false);
					retJSONObj.putOpt("msg2",
							"该溢出订单不是本便次内最后的订单，是否确认溢出？");
					return JSUtil.wrapJsVar(retJSONObj);
				} else {
					retJSONObj.putOpt("msg2", "");
				}
			}

			// Reached only when the kanban belongs to the trip and no later open order exists in
			// its group.
			retJSONObj.putOpt("states", true);

		} catch (JSONException ex) {
			try {

				// JSON errors and other exceptions get the same reply; the two catch blocks differ
				// only in the type they catch.
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
			} catch (JSONException e) {

			}

		} catch (Exception ex) {
			try {

				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
			} catch (JSONException e) {

			}

		} finally {
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}

	// 溢出进行第二次确认
	public String SearchOverflow_taptwo(IWebview pWebview, JSONArray array) {
		// Applies a confirmed overflow to the kanban from the first object of array[0], in one
		// transaction. A kanban with SCAN_FLAG '3' is removed instead of flagged, and any other is
		// set to SCAN_FLAG '2' with the current time. A non-empty SKID_NO widens either change to
		// every AppShipResult row on that skid.
		Activity activity = pWebview.getActivity();
		dbHelper = new DatabaseHelper(activity, Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();

		JSONObject retJSONObj = new JSONObject();

		// 通过这句可以实现事务
		db.beginTransaction();

		try {
			String Search_data_jsonstr = array.getString(0);
			JSONArray Search_data_array = new JSONArray(Search_data_jsonstr);
			JSONObject Search_data_result = Search_data_array.getJSONObject(0);

			// 查询此看板的扫描状态和垛号
			String sql_one = "";
			sql_one += "SELECT ";
			sql_one += "        SCAN_FLAG,SKID_NO ";
			sql_one += "FROM ";
			sql_one += "        AppShipResult ";
			sql_one += "WHERE SUPPLIER_CODE=? ";
			sql_one += "AND SUPPLIER_PLANT=? ";
			sql_one += "AND SHIPPING_DOCK=? ";
			sql_one += "AND DOCK_CODE=? ";
			sql_one += "AND PART_NO=? ";
			sql_one += "AND ORDER_KANBAN_NO=? ";
			sql_one += "AND INVOICE_NO=? ";
			sql_one += "AND ORDER_NO=? ";

			String[] con = { Search_data_result.getString("SUPPLIER_CODE"),
					Search_data_result.getString("SUPPLIER_PLANT"),
					Search_data_result.getString("SHIPPING_DOCK"),
					Search_data_result.getString("DOCK_CODE"),
					Search_data_result.getString("PART_NO"),
					Search_data_result.getString("ORDER_KANBAN_NO"),
					Search_data_result.getString("INVOICE_NO"),
					Search_data_result.getString("ORDER_NO") };

			Cursor c = db.rawQuery(sql_one, con);

			// Only the first matching row decides the branch. With no match, getString throws and
			// the transaction rolls back with "states" false.
			c.moveToFirst();

			String val_SCAN_FLAG = c.getString(c
					.getColumnIndex("SCAN_FLAG"));
			String val_SKID_NO = c.getString(c.getColumnIndex("SKID_NO"));

			if (val_SCAN_FLAG.equals("3")) {
				// 先判断垛号是否是NULL
				if (val_SKID_NO.equals("") || val_SKID_NO == null) {
					// 没有垛号直接删除
					String log_sql = "";
					// Deleting by the eight fields removes every row that matches them, not only
					// the one read above.
					log_sql += "DELETE FROM AppShipResult  ";
					log_sql += "WHERE SUPPLIER_CODE=?  ";
					log_sql += "AND SUPPLIER_PLANT=?  ";
					log_sql += "AND SHIPPING_DOCK=?  ";
					log_sql += "AND DOCK_CODE=?  ";
					log_sql += "AND PART_NO=?  ";
					log_sql += "AND ORDER_KANBAN_NO=?  ";
					log_sql += "AND INVOICE_NO=?  ";
					log_sql += "AND ORDER_NO=?  ";

					String[] addScanData = {
							Search_data_result.getString("SUPPLIER_CODE"),
							Search_data_result.getString("SUPPLIER_PLANT"),
							Search_data_result.getString("SHIPPING_DOCK"),
							Search_data_result.getString("DOCK_CODE"),
							Search_data_result.getString("PART_NO"),
							Search_data_result.getString("ORDER_KANBAN_NO"),
							Search_data_result.getString("INVOICE_NO"),
							Search_data_result.getString("ORDER_NO") };

					db.execSQL(log_sql, addScanData);
				} else {

					// 有垛号根据垛号直接删除
					String log_sql = "";
					// Filters on SKID_NO alone, so kanbans of other orders or suppliers on the
					// same skid are removed too.
					log_sql += "DELETE FROM AppShipResult WHERE SKID_NO=? ";

					db.execSQL(log_sql, new String[] { val_SKID_NO });
				}

			} else {

				if (val_SKID_NO.equals("") || val_SKID_NO == null) {
					// 没有垛号根据看板修改
					String log_sql = "";
					log_sql += "UPDATE ";
					log_sql += "        AppShipResult ";
					log_sql += "SET ";
					log_sql += "        SCAN_FLAG='2' ";
					// The time is formatted in the device's default time zone and spliced into the
					// SQL text as a literal, while the key values are bound.
					log_sql += "        ,SCAN_TIME='"
							+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
									.format(new java.util.Date()) + "' ";
					log_sql += "WHERE SUPPLIER_CODE=? ";
					log_sql += "AND SUPPLIER_PLANT=? ";
					log_sql += "AND SHIPPING_DOCK=? ";
					log_sql += "AND DOCK_CODE=? ";
					log_sql += "AND PART_NO=? ";
					log_sql += "AND ORDER_KANBAN_NO=? ";
					log_sql += "AND INVOICE_NO=? ";
					log_sql += "AND ORDER_NO=? ";

					String[] addScanData = {
							Search_data_result.getString("SUPPLIER_CODE"),
							Search_data_result.getString("SUPPLIER_PLANT"),
							Search_data_result.getString("SHIPPING_DOCK"),
							Search_data_result.getString("DOCK_CODE"),
							Search_data_result.getString("PART_NO"),
							Search_data_result.getString("ORDER_KANBAN_NO"),
							Search_data_result.getString("INVOICE_NO"),
							Search_data_result.getString("ORDER_NO") };

					db.execSQL(log_sql, addScanData);
				} else {
					// 有垛号根据垛号修改

					String log_sql = "";
					// Same flag and time as the branch above, applied to every row on the skid
					// regardless of order or supplier.
					log_sql += "UPDATE AppShipResult SET SCAN_FLAG='2' ,SCAN_TIME='"
							+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
									.format(new java.util.Date())
							+ "'   WHERE SKID_NO=? ";
					db.execSQL(log_sql, new String[] { val_SKID_NO });

				}

			}
			c.close();

			// The commit comes only after the chosen statement ran; an exception before this point
			// leaves its changes undone by endTransaction.
			db.setTransactionSuccessful();

			retJSONObj.putOpt("states", true);

		} catch (JSONException ex) {
			try {

				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
			} catch (JSONException e) {

			}

		} catch (Exception ex) {
			try {

				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
			} catch (JSONException e) {

			}

		} finally {
			db.endTransaction();
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}

	/**
	 * Counts AppShipResult rows that match the eight key fields and have SCAN_FLAG '1' or '3', and
	 * returns the count as "val". With no match "val" is the string "0", otherwise it is a number,
	 * so callers must accept both types. This method only reads; lookup errors give "states" false
	 * with the exception text.
	 */
	public String PlanPart_1_search(IWebview pWebview, JSONArray array) {

		Activity activity = pWebview.getActivity();
		dbHelper = new DatabaseHelper(activity, Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();

		JSONObject retJSONObj = new JSONObject();

		try {

			String Search_data_jsonstr = array.getString(0);
			JSONArray Search_data_array = new JSONArray(Search_data_jsonstr);
			JSONObject Search_data_result = Search_data_array.getJSONObject(0);

			try {

				String sql_where = "";
				sql_where += "SELECT ";
				sql_where += "        KANBAN_GUID ";
				sql_where += "FROM ";
				sql_where += "        AppShipResult ";
				sql_where += "WHERE SUPPLIER_CODE=? ";
				sql_where += "AND SUPPLIER_PLANT=? ";
				sql_where += "AND SHIPPING_DOCK=? ";
				sql_where += "AND DOCK_CODE=? ";
				sql_where += "AND PART_NO=? ";
				sql_where += "AND ORDER_KANBAN_NO=? ";
				sql_where += "AND INVOICE_NO=? ";
				sql_where += "AND ORDER_NO=? ";
				sql_where += "AND SCAN_FLAG in ('1','3') ";

				String[] where_data = {
						Search_data_result.getString("SUPPLIER_CODE"),
						Search_data_result.getString("SUPPLIER_PLANT"),
						Search_data_result.getString("SHIPPING_DOCK"),
						Search_data_result.getString("DOCK_CODE"),
						Search_data_result.getString("PART_NO"),
						Search_data_result.getString("ORDER_KANBAN_NO"),
						Search_data_result.getString("INVOICE_NO"),
						Search_data_result.getString("ORDER_NO") };
				Cursor cursor_where = db.rawQuery(sql_where, where_data);

				int recCount = cursor_where.getCount();

				if (recCount == 0) {
					retJSONObj.putOpt("states", true);
					retJSONObj.putOpt("val", "0");
					cursor_where.close();
					dbHelper.close();
					return JSUtil.wrapJsVar(retJSONObj);
				}

				cursor_where.moveToFirst();

				cursor_where.close();

				// 便次符合条件的数据
				dbHelper.close();
				retJSONObj.putOpt("states", true);
				retJSONObj.putOpt("val", recCount);
			} catch (Exception ex) {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
				return JSUtil.wrapJsVar(retJSONObj);
			}

		} catch (JSONException ex) {
			try {

				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
			} catch (JSONException e) {
				return JSUtil.wrapJsVar(retJSONObj);
			}

		} finally {
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}

	// 扫描过的看板撤销扫描，其他的删除
	public String PlanPart_2_delete(IWebview pWebview, JSONArray array) {
		// Takes the kanban from the first object of array[0] and reads its SCAN_FLAG and SKID_NO
		// from the first matching AppShipResult row. With no matching row, getString throws, which
		// returns "states" false and rolls back. A non-empty SKID_NO applies the change to every
		// row on that skid.
		Activity activity = pWebview.getActivity();
		dbHelper = new DatabaseHelper(activity, Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();

		JSONObject retJSONObj = new JSONObject();

		// 通过这句可以实现事务
		db.beginTransaction();

		try {
			String jsondata = array.getString(0);
			JSONArray dataarray = new JSONArray(jsondata);
			JSONObject dataobj = dataarray.getJSONObject(0);
			try {

				String loop_where = "";
				loop_where += "SELECT ";
				loop_where += "        SCAN_FLAG,SKID_NO ";
				loop_where += "FROM ";
				loop_where += "        AppShipResult ";
				loop_where += "WHERE SUPPLIER_CODE=? ";
				loop_where += "AND SUPPLIER_PLANT=? ";
				loop_where += "AND SHIPPING_DOCK=? ";
				loop_where += "AND DOCK_CODE=? ";
				loop_where += "AND PART_NO=? ";
				loop_where += "AND ORDER_KANBAN_NO=? ";
				loop_where += "AND INVOICE_NO=? ";
				loop_where += "AND ORDER_NO=? ";

				String[] loop_data = { dataobj.getString("SUPPLIER_CODE"),
						dataobj.getString("SUPPLIER_PLANT"),
						dataobj.getString("SHIPPING_DOCK"),
						dataobj.getString("DOCK_CODE"),
						dataobj.getString("PART_NO"),
						dataobj.getString("ORDER_KANBAN_NO"),
						dataobj.getString("INVOICE_NO"),
						dataobj.getString("ORDER_NO") };

				Cursor loop_cursor = db.rawQuery(loop_where, loop_data);
				loop_cursor.moveToFirst();

				String loop_SCAN_FLAG = loop_cursor.getString(loop_cursor
						.getColumnIndex("SCAN_FLAG"));
				String loop_SKID_NO = loop_cursor.getString(loop_cursor
						.getColumnIndex("SKID_NO"));
				if (loop_SCAN_FLAG.equals("1")) {
					// 先判断垛号是否是NULL
					if ((loop_SKID_NO.equals("") || loop_SKID_NO == null)) {
						// 没有垛号根据看板修改
						String val_sql = "";
						val_sql += "UPDATE ";
						val_sql += "        AppShipResult ";
						val_sql += "SET ";
						// SCAN_TIME is set to the time of the undo, not cleared.
						val_sql += "        SCAN_FLAG='0', ";
						val_sql += "        SCAN_TIME='"
								+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
										.format(new java.util.Date()) + "' ";
						val_sql += "WHERE SUPPLIER_CODE=? ";
						val_sql += "AND SUPPLIER_PLANT=? ";
						val_sql += "AND SHIPPING_DOCK=? ";
						val_sql += "AND DOCK_CODE=? ";
						val_sql += "AND PART_NO=? ";
						val_sql += "AND ORDER_KANBAN_NO=? ";
						val_sql += "AND INVOICE_NO=? ";
						val_sql += "AND ORDER_NO=? ";

						String[] val_data = {
								dataobj.getString("SUPPLIER_CODE"),
								dataobj.getString("SUPPLIER_PLANT"),
								dataobj.getString("SHIPPING_DOCK"),
								dataobj.getString("DOCK_CODE"),
								dataobj.getString("PART_NO"),
								dataobj.getString("ORDER_KANBAN_NO"),
								dataobj.getString("INVOICE_NO"),
								dataobj.getString("ORDER_NO") };

						db.execSQL(val_sql, val_data);
					} else {
						// 有垛号根据垛号修改
						String val_sql = "";
						val_sql += "UPDATE AppShipResult SET SCAN_FLAG='0' ,SCAN_TIME='"
								+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
										.format(new java.util.Date())
								+ "'  WHERE SKID_NO=? ";

						db.execSQL(val_sql, new String[] { loop_SKID_NO });

					}

				} else {

					// 先判断垛号是否是NULL
					if ((loop_SKID_NO.equals("") || loop_SKID_NO == null)) {
						// 没有垛号根据看板删除
						String del_sql = "";
						// Any SCAN_FLAG other than '1' lands in this branch, so a '0', '2' or '3'
						// kanban is removed from the shipment, together with its whole skid when
						// it has one.
						del_sql += "DELETE FROM  AppShipResult ";
						del_sql += "WHERE SUPPLIER_CODE=? ";
						del_sql += "AND SUPPLIER_PLANT=? ";
						del_sql += "AND SHIPPING_DOCK=? ";
						del_sql += "AND DOCK_CODE=? ";
						del_sql += "AND PART_NO=? ";
						del_sql += "AND ORDER_KANBAN_NO=? ";
						del_sql += "AND INVOICE_NO=? ";
						del_sql += "AND ORDER_NO=? ";

						String[] update_val = {
								dataobj.getString("SUPPLIER_CODE"),
								dataobj.getString("SUPPLIER_PLANT"),
								dataobj.getString("SHIPPING_DOCK"),
								dataobj.getString("DOCK_CODE"),
								dataobj.getString("PART_NO"),
								dataobj.getString("ORDER_KANBAN_NO"),
								dataobj.getString("INVOICE_NO"),
								dataobj.getString("ORDER_NO") };

						db.execSQL(del_sql, update_val);
					} else {
						// 有垛号根据垛号直接删除
						String loop_del_sql = "";
						loop_del_sql += "DELETE FROM  AppShipResult   WHERE SKID_NO=? ";

						db.execSQL(loop_del_sql, new String[] { loop_SKID_NO });

					}

				}
				loop_cursor.close();

				db.setTransactionSuccessful();
				retJSONObj.putOpt("states", true);
			} catch (Exception ex) {
				// Returning from this catch still runs finally, where endTransaction without
				// setTransactionSuccessful discards any statement already run.
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
				return JSUtil.wrapJsVar(retJSONObj);
			}

		} catch (JSONException ex) {
			try {

				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
			} catch (JSONException e) {
				return JSUtil.wrapJsVar(retJSONObj);
			}

		} finally {
			db.endTransaction();
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}

	/**
	 * Finds the skid number for a scanned kanban. If the kanban is absent from AppKanbanInfo,
	 * "states" is true and "msg" asks for a fresh download, with no "val". If it has no non-'3'
	 * row in AppShipResult, "val" is the AppKanbanInfo SKID_NO and "confirm" is "confirm".
	 * Otherwise "val" is the AppShipResult SKID_NO and "confirm" is empty.
	 */
	public String PlanPart_3_select(IWebview pWebview, JSONArray array) {
		Activity activity = pWebview.getActivity();
		dbHelper = new DatabaseHelper(activity, Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();

		JSONObject retJSONObj = new JSONObject();

		try {
			String jsondata = array.getString(0);
			JSONArray dataarray = new JSONArray(jsondata);
			JSONObject dataobj = dataarray.getJSONObject(0);
			try {

				String loop_where = "";
				loop_where += "SELECT ";
				loop_where += "        SKID_NO ";
				loop_where += "FROM ";
				loop_where += "        AppKanbanInfo ";
				loop_where += "WHERE SUPPLIER_CODE=? ";
				loop_where += "AND SUPPLIER_PLANT=? ";
				loop_where += "AND SHIPPING_DOCK=? ";
				loop_where += "AND DOCK_CODE=? ";
				loop_where += "AND PART_NO=? ";
				loop_where += "AND ORDER_KANBAN_NO=? ";
				loop_where += "AND INVOICE_NO=? ";
				loop_where += "AND ORDER_NO=? ";

				String[] loop_data = { dataobj.getString("SUPPLIER_CODE"),
						dataobj.getString("SUPPLIER_PLANT"),
						dataobj.getString("SHIPPING_DOCK"),
						dataobj.getString("DOCK_CODE"),
						dataobj.getString("PART_NO"),
						dataobj.getString("ORDER_KANBAN_NO"),
						dataobj.getString("INVOICE_NO"),
						dataobj.getString("ORDER_NO") };
				Cursor loop_cursor = db.rawQuery(loop_where, loop_data);

				// Several kanban rows can share the eight keys; only the first one's SKID_NO is
				// used.
				int recCount = loop_cursor.getCount();

				if (recCount > 0) {
					loop_cursor.moveToFirst();
					String where_view = loop_cursor.getString(loop_cursor
							.getColumnIndex("SKID_NO"));
					loop_cursor.close();

					String sql_bangwei_view = "";
					sql_bangwei_view += "SELECT ";
					sql_bangwei_view += "        SKID_NO ";
					sql_bangwei_view += "FROM ";
					sql_bangwei_view += "        AppShipResult ";
					sql_bangwei_view += "WHERE SUPPLIER_CODE=? ";
					sql_bangwei_view += "AND SUPPLIER_PLANT=? ";
					sql_bangwei_view += "AND SHIPPING_DOCK=? ";
					sql_bangwei_view += "AND DOCK_CODE=? ";
					sql_bangwei_view += "AND PART_NO=? ";
					sql_bangwei_view += "AND ORDER_KANBAN_NO=? ";
					sql_bangwei_view += "AND INVOICE_NO=? ";
					sql_bangwei_view += "AND ORDER_NO=? ";
					sql_bangwei_view += "AND SCAN_FLAG != '3' ";

					String[] sql_bangwei_con = {
							dataobj.getString("SUPPLIER_CODE"),
							dataobj.getString("SUPPLIER_PLANT"),
							dataobj.getString("SHIPPING_DOCK"),
							dataobj.getString("DOCK_CODE"),
							dataobj.getString("PART_NO"),
							dataobj.getString("ORDER_KANBAN_NO"),
							dataobj.getString("INVOICE_NO"),
							dataobj.getString("ORDER_NO") };

					Cursor sql_bangwei_cursor = db.rawQuery(sql_bangwei_view,
							sql_bangwei_con);

					int sql_bangwei_cursor_int = sql_bangwei_cursor.getCount();

					if (sql_bangwei_cursor_int == 0) {
						retJSONObj.putOpt("states", true);
						retJSONObj.putOpt("val", where_view);
						retJSONObj.putOpt("msg", "");
						retJSONObj.putOpt("confirm", "confirm");
					} else {
						sql_bangwei_cursor.moveToFirst();
						String sql_bangwei_view_val = sql_bangwei_cursor
								.getString(sql_bangwei_cursor
										.getColumnIndex("SKID_NO"));

						retJSONObj.putOpt("states", true);
						retJSONObj.putOpt("val", sql_bangwei_view_val);
						retJSONObj.putOpt("msg", "");
						retJSONObj.putOpt("confirm", "");
					}
					sql_bangwei_cursor.close();

				} else {
					retJSONObj.putOpt("states", true);
					retJSONObj.putOpt("msg", "没有检测到该看板的最新信息，请重新下载信息后继续操作");
					loop_cursor.close();
					return JSUtil.wrapJsVar(retJSONObj);
				}

			} catch (Exception ex) {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
				return JSUtil.wrapJsVar(retJSONObj);
			}

		} catch (JSONException ex) {
			try {

				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
			} catch (JSONException e) {
				return JSUtil.wrapJsVar(retJSONObj);
			}

		} finally {
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}

	/**
	 * Adds kanbans from AppKanbanInfo to AppShipResult with SCAN_FLAG '3', the given loginUser and
	 * the current time, in one transaction. A non-empty SKID_NO copies every kanban with that
	 * supplier code, supplier plant, RCV_PLANT_CODE and skid number; otherwise the eight key
	 * fields pick the rows. Nothing here checks whether those rows are already in AppShipResult.
	 */
	public String PlanPart_4_insert(IWebview pWebview, JSONArray array) {
		Activity activity = pWebview.getActivity();
		dbHelper = new DatabaseHelper(activity, Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();

		JSONObject retJSONObj = new JSONObject();

		// 通过这句可以实现事务
		db.beginTransaction();
		try {

			String jsondata = array.getString(0);
			JSONArray dataarray = new JSONArray(jsondata);
			JSONObject dataobj = dataarray.getJSONObject(0);
			try {

				// Both keys must be present in the request object; a missing one throws and the
				// reply is "states" false.
				String where_val = dataobj.getString("SKID_NO");
				String insert_val = dataobj.getString("loginUser");
				if (!where_val.equals("") && where_val != null) {

					// Same positional SELECT as InsertData's copy, but with '3' where InsertData
					// puts '0', and two bound values where InsertData has the user name and null.
					// The order must match the AppShipResult column order.
					String insert_sql = "";
					insert_sql += "INSERT INTO AppShipResult ";
					insert_sql += "     SELECT ";
					insert_sql += "        KANBAN_GUID ";
					insert_sql += "        ,SUPPLIER_CODE ";
					insert_sql += "        ,SUPPLIER_PLANT ";
					insert_sql += "        ,SHIPPING_DOCK ";
					insert_sql += "        ,DOCK_CODE ";
					insert_sql += "        ,PART_NO ";
					insert_sql += "        ,QTY_PER_CONTAINER ";
					insert_sql += "        ,KNBN_NO ";
					insert_sql += "        ,ORDER_KANBAN_NO ";
					insert_sql += "        ,INVOICE_NO ";
					insert_sql += "        ,ORDER_NO ";
					insert_sql += "        ,PALLET_CODE ";
					insert_sql += "        ,LIFE_CYCLE ";
					insert_sql += "        ,SKID_FLAG ";
					insert_sql += "        ,SKID_NO ";
					insert_sql += "        ,MIXSKID_FLAG ";
					insert_sql += "        ,'3' ";
					insert_sql += "        ,? ";
					insert_sql += "        ,? ";
					insert_sql += "        ,'0' ";
					insert_sql += "        ,NEW_SHIP_PLAN_DATE ";
					insert_sql += "        ,NEW_SHIP_ROUTE ";
					insert_sql += "        ,NEW_SHIP_SEQ ";
					insert_sql += "        ,NEW_ARRIVAL_PLAN_DATE ";
					insert_sql += "FROM AppKanbanInfo ";
					insert_sql += "WHERE SUPPLIER_CODE=? ";
					insert_sql += "AND SUPPLIER_PLANT=? ";
					// RCV_PLANT_CODE is read only in this branch, so the request needs it only
					// when SKID_NO is set.
					insert_sql += "AND RCV_PLANT_CODE=? ";
					insert_sql += "AND SKID_NO=? ";

					// Bind order: the user, then the time, then the four WHERE values.
					String[] sql_data = { insert_val,
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
									.format(new java.util.Date()),
							dataobj.getString("SUPPLIER_CODE"),
							dataobj.getString("SUPPLIER_PLANT"),
							dataobj.getString("RCV_PLANT_CODE"), where_val };

					db.execSQL(insert_sql, sql_data);

				} else {

					String insert_sql = "";
					insert_sql += "INSERT INTO AppShipResult ";
					insert_sql += "SELECT ";
					insert_sql += " KANBAN_GUID ";
					insert_sql += "        ,SUPPLIER_CODE ";
					insert_sql += "        ,SUPPLIER_PLANT ";
					insert_sql += "        ,SHIPPING_DOCK ";
					insert_sql += "        ,DOCK_CODE ";
					insert_sql += "        ,PART_NO ";
					insert_sql += "        ,QTY_PER_CONTAINER ";
					insert_sql += "        ,KNBN_NO ";
					insert_sql += "        ,ORDER_KANBAN_NO ";
					insert_sql += "        ,INVOICE_NO ";
					insert_sql += "        ,ORDER_NO ";
					insert_sql += "        ,PALLET_CODE ";
					insert_sql += "        ,LIFE_CYCLE ";
					insert_sql += "        ,SKID_FLAG ";
					insert_sql += "        ,SKID_NO ";
					insert_sql += "        ,MIXSKID_FLAG ";
					insert_sql += "        ,'3' ";
					insert_sql += "        ,? ";
					insert_sql += "        ,? ";
					insert_sql += "        ,'0' ";
					insert_sql += "        ,NEW_SHIP_PLAN_DATE ";
					insert_sql += "        ,NEW_SHIP_ROUTE ";
					insert_sql += "        ,NEW_SHIP_SEQ ";
					insert_sql += "        ,NEW_ARRIVAL_PLAN_DATE ";
					insert_sql += "FROM AppKanbanInfo ";
					insert_sql += "WHERE SUPPLIER_CODE=? ";
					insert_sql += "AND SUPPLIER_PLANT=? ";
					insert_sql += "AND SHIPPING_DOCK=? ";
					insert_sql += "AND DOCK_CODE=? ";
					insert_sql += "AND PART_NO=? ";
					insert_sql += "AND ORDER_KANBAN_NO=? ";
					insert_sql += "AND INVOICE_NO=? ";
					insert_sql += "AND ORDER_NO=? ";

					String[] sql_data = { insert_val,
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
									.format(new java.util.Date()),
							dataobj.getString("SUPPLIER_CODE"),
							dataobj.getString("SUPPLIER_PLANT"),
							dataobj.getString("SHIPPING_DOCK"),
							dataobj.getString("DOCK_CODE"),
							dataobj.getString("PART_NO"),
							dataobj.getString("ORDER_KANBAN_NO"),
							dataobj.getString("INVOICE_NO"),
							dataobj.getString("ORDER_NO") };

					db.execSQL(insert_sql, sql_data);
				}

				db.setTransactionSuccessful();
				retJSONObj.putOpt("states", true);

			} catch (Exception ex) {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
				return JSUtil.wrapJsVar(retJSONObj);
			}

		} catch (JSONException ex) {
			try {

				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
			} catch (JSONException e) {
				return JSUtil.wrapJsVar(retJSONObj);
			}

		} finally {
			db.endTransaction();
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}

	// 查询混垛标记
	public String PlanPart_5_select(IWebview pWebview, JSONArray array) {
		// Returns in "msg" the MIXSKID_FLAG of the first AppShipResult row matching the eight key
		// fields, with "states" true. With no match getString throws, so "msg" holds exception
		// text and "states" is false. Callers must check "states" before reading "msg" as a flag.
		Activity activity = pWebview.getActivity();
		dbHelper = new DatabaseHelper(activity, Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();

		JSONObject retJSONObj = new JSONObject();

		try {
			String jsondata = array.getString(0);
			JSONArray dataarray = new JSONArray(jsondata);
			JSONObject dataobj = dataarray.getJSONObject(0);
			try {

				String mixskid_check_where = "";
				mixskid_check_where += "SELECT ";
				mixskid_check_where += "        MIXSKID_FLAG  ";
				mixskid_check_where += "FROM ";
				mixskid_check_where += "        AppShipResult ";
				mixskid_check_where += "WHERE SUPPLIER_CODE=? ";
				mixskid_check_where += "AND SUPPLIER_PLANT=? ";
				mixskid_check_where += "AND SHIPPING_DOCK=? ";
				mixskid_check_where += "AND DOCK_CODE=? ";
				mixskid_check_where += "AND PART_NO=? ";
				mixskid_check_where += "AND ORDER_KANBAN_NO=? ";
				mixskid_check_where += "AND INVOICE_NO=? ";
				mixskid_check_where += "AND ORDER_NO=? ";

				String[] mixskid_check_data = {
						dataobj.getString("SUPPLIER_CODE"),
						dataobj.getString("SUPPLIER_PLANT"),
						dataobj.getString("SHIPPING_DOCK"),
						dataobj.getString("DOCK_CODE"),
						dataobj.getString("PART_NO"),
						dataobj.getString("ORDER_KANBAN_NO"),
						dataobj.getString("INVOICE_NO"),
						dataobj.getString("ORDER_NO") };

				Cursor mixskid_check_cursor = db.rawQuery(mixskid_check_where,
						mixskid_check_data);

				mixskid_check_cursor.moveToFirst();

				String MIXSKID_FLAG = mixskid_check_cursor
						.getString(mixskid_check_cursor
								.getColumnIndex("MIXSKID_FLAG"));

				retJSONObj.putOpt("states", true);
				retJSONObj.putOpt("msg", MIXSKID_FLAG);

				mixskid_check_cursor.close();

			} catch (Exception ex) {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
				return JSUtil.wrapJsVar(retJSONObj);
			}

		} catch (JSONException ex) {
			try {

				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
			} catch (JSONException e) {
				return JSUtil.wrapJsVar(retJSONObj);
			}

		} finally {
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}

	// 将看板标记为已扫描
	public String PlanPart_6_updata(IWebview pWebview, JSONArray array) {

		// Marks the kanban from the first object of array[0] as scanned, setting SCAN_FLAG '1' and
		// SCAN_TIME to now in one transaction. A non-empty SKID_NO updates every AppShipResult row
		// on that skid; otherwise only rows matching all eight key fields change. An UPDATE that
		// matches no row still succeeds, so the reply is "states" true.
		Activity activity = pWebview.getActivity();
		dbHelper = new DatabaseHelper(activity, Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();

		JSONObject retJSONObj = new JSONObject();

		// 通过这句可以实现事务
		db.beginTransaction();

		try {
			String jsondata = array.getString(0);
			JSONArray dataarray = new JSONArray(jsondata);
			JSONObject dataobj = dataarray.getJSONObject(0);
			try {

				String val = "";
				String skid_no = dataobj.getString("SKID_NO");
				// The value is discarded, but the key is still required: without loginUser this
				// throws and the method answers "states" false.
				dataobj.getString("loginUser");
				if (!skid_no.equals("") && skid_no != null) {
					val += "UPDATE AppShipResult SET ";
					val += "        SCAN_FLAG='1' ";
					val += "        ,SCAN_TIME='"
							+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
									.format(new java.util.Date()) + "' ";
					val += "WHERE SKID_NO=? ";

					String[] update_val = { skid_no };

					db.execSQL(val, update_val);

				} else {

					val += "UPDATE ";
					val += "        AppShipResult ";
					val += "SET ";
					val += "        SCAN_FLAG='1' ";
					val += "        ,SCAN_TIME='"
							+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
									.format(new java.util.Date()) + "' ";
					val += "WHERE SUPPLIER_CODE=? ";
					val += "AND SUPPLIER_PLANT=? ";
					val += "AND SHIPPING_DOCK=? ";
					val += "AND DOCK_CODE=? ";
					val += "AND PART_NO=? ";
					val += "AND ORDER_KANBAN_NO=? ";
					val += "AND INVOICE_NO=? ";
					val += "AND ORDER_NO=? ";

					String[] update_val = {
							dataobj.getString("SUPPLIER_CODE"),
							dataobj.getString("SUPPLIER_PLANT"),
							dataobj.getString("SHIPPING_DOCK"),
							dataobj.getString("DOCK_CODE"),
							dataobj.getString("PART_NO"),
							dataobj.getString("ORDER_KANBAN_NO"),
							dataobj.getString("INVOICE_NO"),
							dataobj.getString("ORDER_NO") };

					db.execSQL(val, update_val);
				}

				db.setTransactionSuccessful();
				retJSONObj.putOpt("states", true);
			} catch (Exception ex) {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
				return JSUtil.wrapJsVar(retJSONObj);
			}

		} catch (JSONException ex) {
			try {

				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
			} catch (JSONException e) {
				return JSUtil.wrapJsVar(retJSONObj);
			}

		} finally {
			db.endTransaction();
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}

	// 生成文件
	public String CreateFile(IWebview pWebview, JSONArray array) {

		// Writes AppShipResult through WriteFile to the app's private file Constant.SHIP_FILENAME
		// and then deletes every row. Both steps share one transaction, so the rows survive if
		// writing fails. The request keys guid, time, route, seq, carno and state must all be
		// present; the first five are appended to each line and state decides which rows are
		// written.
		JSONObject retJSONObj = new JSONObject();

		Activity activity = pWebview.getActivity();
		dbHelper = new DatabaseHelper(activity, Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();

		// 通过这句可以实现事务
		db.beginTransaction();

		try {

			String jsondata = array.getString(0);
			JSONArray dataarray = new JSONArray(jsondata);
			JSONObject dataobj = dataarray.getJSONObject(0);

			try {

				String guid = dataobj.getString("guid");
				String time = dataobj.getString("time");
				String route = dataobj.getString("route");
				String seq = dataobj.getString("seq");
				String carno = dataobj.getString("carno");

				String state = dataobj.getString("state");

				// 判断当前是否存在数据，无则直接进行提示

				// 首先从数据库中查询数据，并存在游标
				String[] columns = { "KANBAN_GUID", "SUPPLIER_CODE",
						"SUPPLIER_PLANT", "SHIPPING_DOCK", "DOCK_CODE",
						"PART_NO", "QTY_PER_CONTAINER", "KNBN_NO",
						"ORDER_KANBAN_NO", "INVOICE_NO", "ORDER_NO",
						"PALLET_CODE", "LIFE_CYCLE", "SKID_FLAG", "SKID_NO",
						"MIXSKID_FLAG", "SCAN_FLAG", "SHIP_USER", "SCAN_TIME" };
				// Fetches all rows in the table's own order; WriteFile filters them by state.
				Cursor cursor = db.query(false, "AppShipResult", columns, null,
						null, null, null, null, null);

				int recCount = cursor.getCount();

				// An empty table is answered as success with a notice, and no file is written.
				if (recCount == 0) {
					retJSONObj.putOpt("states", true);
					retJSONObj.putOpt("msg", "没有可操作的内容。");

					cursor.close();
					return JSUtil.wrapJsVar(retJSONObj);
				}

				// 写入文件
				context = pWebview.getActivity();
				// WriteFile moves this cursor to its end, so it cannot be read again afterwards.
				boolean result_bool = WriteFile(cursor, Constant.SHIP_FILENAME, guid,
						time, route, seq, carno, state);
				// 关闭游标
				cursor.close();

				// A failed write returns before setTransactionSuccessful, so nothing is deleted.
				if (!result_bool) {
					retJSONObj.putOpt("states", false);
					retJSONObj.putOpt("msg", "生成文件失败。");
					return JSUtil.wrapJsVar(retJSONObj);
				}
				// 清空出荷结果表
				db.execSQL("DELETE FROM AppShipResult");

				// The DELETE above clears every row, including those that state "1" left out of
				// the file, and this commit makes it permanent.
				db.setTransactionSuccessful();

			} catch (Exception ex) {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
				return JSUtil.wrapJsVar(retJSONObj);
			}
			// Set only when the inner block finished without returning early.
			retJSONObj.putOpt("msg", "文件生成成功，请使用数据导出工具提取。");
			retJSONObj.putOpt("states", true);

		} catch (JSONException ex) {
			try {

				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
			} catch (JSONException e) {

			}
		} finally {
			db.endTransaction();
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}

	/**
	 * Writes one line per exported kanban: 19 table fields plus guid, time, route, seq and carno,
	 * joined by "|". Each line is encrypted with AesUtil before it is written. Returns false if
	 * anything throws or a write fails, after closing the stream.
	 */
	private boolean WriteFile(Cursor c, String strFileName, String guid,
			String time, String route, String seq, String carno, String state) {

		// state 为 0 时输出全部，为 1 时只输出已扫描的记录
		String val_0 = "0";
		// After trimming, a state other than "0" or "1" matches no row, so the file is created
		// empty and the method still returns true. With "1", a row is written when its trimmed
		// SCAN_FLAG is not "0".
		String val_1 = "1";
		// 密钥
		encryptKey = "ENCRYPT_KEY_HERE";
		PrintStream ps = null;
		try {

			// MODE_PRIVATE replaces any earlier file of the same name, so each export overwrites
			// the previous one.
			FileOutputStream fos = context.openFileOutput(strFileName,
					Context.MODE_PRIVATE);

			ps = new PrintStream(fos);

			while (c.moveToNext()) {
				// 提前获取扫描状态，
				String SCAN_FLAG_string = c.getString(c
						.getColumnIndex("SCAN_FLAG"));
				// The state is "0" check comes first, so SCAN_FLAG is only trimmed for other
				// states. In that case a NULL SCAN_FLAG makes trim throw, which ends in the catch
				// and a false result.
				if (state.trim().equals(val_0)
						|| (state.trim().equals(val_1) && !SCAN_FLAG_string
								.trim().equals(val_0))) {

					String v = "";
					// A NULL column is appended as the text "null" by string concatenation.
					v += c.getString(c.getColumnIndex("KANBAN_GUID"));
					v += "|";
					v += c.getString(c.getColumnIndex("SUPPLIER_CODE"));
					v += "|";
					v += c.getString(c.getColumnIndex("SUPPLIER_PLANT"));
					v += "|";
					v += c.getString(c.getColumnIndex("SHIPPING_DOCK"));
					v += "|";
					v += c.getString(c.getColumnIndex("DOCK_CODE"));
					v += "|";
					v += c.getString(c.getColumnIndex("PART_NO"));
					v += "|";
					v += c.getString(c.getColumnIndex("QTY_PER_CONTAINER"));
					v += "|";
					v += c.getString(c.getColumnIndex("KNBN_NO"));
					v += "|";
					v += c.getString(c.getColumnIndex("ORDER_KANBAN_NO"));
					v += "|";
					v += c.getString(c.getColumnIndex("INVOICE_NO"));
					v += "|";
					v += c.getString(c.getColumnIndex("ORDER_NO"));
					v += "|";
					v += c.getString(c.getColumnIndex("PALLET_CODE"));
					v += "|";
					v += c.getString(c.getColumnIndex("LIFE_CYCLE"));
					v += "|";
					v += c.getString(c.getColumnIndex("SKID_FLAG"));
					v += "|";
					v += c.getString(c.getColumnIndex("SKID_NO"));
					v += "|";
					v += c.getString(c.getColumnIndex("MIXSKID_FLAG"));
					v += "|";
					v += c.getString(c.getColumnIndex("SCAN_FLAG"));
					v += "|";
					v += c.getString(c.getColumnIndex("SHIP_USER"));
					v += "|";
					v += c.getString(c.getColumnIndex("SCAN_TIME"));
					v += "|";
					v += guid;
					v += "|";
					v += time;
					v += "|";
					v += route;
					v += "|";
					v += seq;
					v += "|";
					v += carno;
					// 加密
					v = AesUtil.AesEncrypt(v, encryptKey);
					// 写入数据
					ps.println(v);
				}
			}
			// PrintStream keeps write errors to itself, such as a full disk; a file cut short is a
			// failure, so the caller keeps the rows.
			if (ps.checkError()) {
				return false;
			}

		} catch (Exception e) {
			if (ps != null) {
				ps.close();
			}
			return false;
		} finally {
			if (ps != null) {
				ps.close();
			}
		}

		// Reached only when the loop finished and checkError reported no error.
		return true;

	}

	/**
	 * Prepares AppShipResult for sending, without writing to it. "msg1" states the unscanned
	 * count, "msg11" is "true" when every row is unscanned, and "msg2" is true when any row has
	 * SCAN_FLAG '3'. Every row goes into "data" as a GZIP-compressed JSON array string.
	 */
	public String UpLoad(IWebview pWebview, JSONArray array) {
		Activity activity = pWebview.getActivity();
		dbHelper = new DatabaseHelper(activity, Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();

		JSONObject retJSONObj = new JSONObject();

		JSONArray InfoArray = new JSONArray();

		try {

			String strSql = "";
			strSql += "SELECT ";
			strSql += "        KANBAN_GUID  ";
			strSql += "FROM ";
			strSql += "        AppShipResult ";
			strSql += "WHERE SCAN_FLAG='0' ";
			Cursor cursor = db.rawQuery(strSql, null);

			int recCount = cursor.getCount();
			cursor.close();

			if (recCount > 0) {
				retJSONObj.putOpt("msg1", "差异箱数(" + recCount + ")");
			} else {
				retJSONObj.putOpt("msg1", "");
			}

			// 判断数据库总数
			String strSql1 = "";
			strSql1 += "SELECT ";
			strSql1 += "        KANBAN_GUID  ";
			strSql1 += "FROM ";
			strSql1 += "        AppShipResult ";

			Cursor cursor1 = db.rawQuery(strSql1, null);
			int recCount1 = cursor1.getCount();
			cursor1.close();

			// Equal counts include an empty table, where 0 equals 0 and "msg11" is "true".
			if (recCount == recCount1) {
				retJSONObj.putOpt("msg11", "true");
			} else {
				retJSONObj.putOpt("msg11", "false");
			}

			// 判断漏出荷--异常箱数
			String sql_check = "";
			sql_check += "SELECT ";
			sql_check += "        KANBAN_GUID  ";
			sql_check += "FROM ";
			sql_check += "        AppShipResult ";
			sql_check += "WHERE SCAN_FLAG='3' ";

			Cursor sql_check_cursor = db.rawQuery(sql_check, null);
			int sql_check_int = sql_check_cursor.getCount();
			sql_check_cursor.close();

			if (sql_check_int > 0) {
				// "msg2" is stored as a boolean, while "msg1" and "msg11" are strings.
				retJSONObj.putOpt("msg2", true);
			} else {
				retJSONObj.putOpt("msg2", false);
			}

			String strWhere = "";
			strWhere += "SELECT ";
			strWhere += "        KANBAN_GUID,SUPPLIER_CODE,SUPPLIER_PLANT,SHIPPING_DOCK,DOCK_CODE,PART_NO,QTY_PER_CONTAINER,KNBN_NO,ORDER_KANBAN_NO,INVOICE_NO,ORDER_NO,PALLET_CODE,LIFE_CYCLE,SKID_FLAG,SKID_NO,MIXSKID_FLAG,SCAN_FLAG,SHIP_USER,SCAN_TIME,NEW_SHIP_PLAN_DATE,NEW_SHIP_ROUTE,NEW_SHIP_SEQ,NEW_ARRIVAL_PLAN_DATE ";
			strWhere += "FROM ";
			strWhere += "        AppShipResult ";
			// Sorting by SKID_NO first keeps the kanbans of one skid next to each other in the
			// upload.
			strWhere += "ORDER BY SKID_NO,MIXSKID_FLAG,SUPPLIER_CODE,SUPPLIER_PLANT,SHIPPING_DOCK,DOCK_CODE,ORDER_NO";

			Cursor cursors = db.rawQuery(strWhere, null);

			while (cursors.moveToNext()) {
				JSONObject dataObj = new JSONObject();
				// Keys A to W stand for the 23 selected columns in select-list order; whatever
				// reads "data" has to use the same letters.
				dataObj.put("A", cursors.getString(cursors
						.getColumnIndex("KANBAN_GUID")));
				dataObj.put("B", cursors.getString(cursors
						.getColumnIndex("SUPPLIER_CODE")));
				dataObj.put("C", cursors.getString(cursors
						.getColumnIndex("SUPPLIER_PLANT")));
				dataObj.put("D", cursors.getString(cursors
						.getColumnIndex("SHIPPING_DOCK")));
				dataObj.put("E", cursors.getString(cursors
						.getColumnIndex("DOCK_CODE")));
				dataObj.put("F", cursors.getString(cursors
						.getColumnIndex("PART_NO")));
				dataObj.put("G", cursors.getString(cursors
						.getColumnIndex("QTY_PER_CONTAINER")));
				dataObj.put("H", cursors.getString(cursors
						.getColumnIndex("KNBN_NO")));
				dataObj.put("I", cursors.getString(cursors
						.getColumnIndex("ORDER_KANBAN_NO")));
				dataObj.put("J", cursors.getString(cursors
						.getColumnIndex("INVOICE_NO")));
				dataObj.put("K", cursors.getString(cursors
						.getColumnIndex("ORDER_NO")));
				dataObj.put("L", cursors.getString(cursors
						.getColumnIndex("PALLET_CODE")));
				dataObj.put("M", cursors.getString(cursors
						.getColumnIndex("LIFE_CYCLE")));
				dataObj.put("N", cursors.getString(cursors
						.getColumnIndex("SKID_FLAG")));
				dataObj.put("O", cursors.getString(cursors
						.getColumnIndex("SKID_NO")));
				dataObj.put("P", cursors.getString(cursors
						.getColumnIndex("MIXSKID_FLAG")));
				dataObj.put("Q", cursors.getString(cursors
						.getColumnIndex("SCAN_FLAG")));
				dataObj.put("R", cursors.getString(cursors
						.getColumnIndex("SHIP_USER")));
				dataObj.put("S", cursors.getString(cursors
						.getColumnIndex("SCAN_TIME")));
				dataObj.put("T", cursors.getString(cursors
						.getColumnIndex("NEW_SHIP_PLAN_DATE")));
				dataObj.put("U", cursors.getString(cursors
						.getColumnIndex("NEW_SHIP_ROUTE")));
				dataObj.put("V", cursors.getString(cursors
						.getColumnIndex("NEW_SHIP_SEQ")));
				dataObj.put("W", cursors.getString(cursors
						.getColumnIndex("NEW_ARRIVAL_PLAN_DATE")));

				InfoArray.put(dataObj);
			}

			String InfoArray_pack = InfoArray.toString();

			// 压缩
			retJSONObj.putOpt("data", GZIP.compress(InfoArray_pack));
			retJSONObj.putOpt("states", true);

			cursors.close();

		} catch (Exception ex) {
			try {

				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());

			} catch (JSONException e) {

			}

		} finally {
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}

	/**
	 * Empties AppShipResult in a transaction. Any failure reports the same download-failure text
	 * InsertData uses, not the exception.
	 */
	public String UpdataDelete(IWebview pWebview, JSONArray array) {
		Activity activity = pWebview.getActivity();
		dbHelper = new DatabaseHelper(activity, Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();

		JSONObject retJSONObj = new JSONObject();

		// 通过这句可以实现事务
		db.beginTransaction();

		try {

			db.execSQL("DELETE FROM AppShipResult");
			db.setTransactionSuccessful();
			retJSONObj.putOpt("states", true);

		} catch (Exception ex) {
			try {

				retJSONObj.putOpt("states", false);
				retJSONObj
						.putOpt(
								"msg",
								"便次数据下载失败，请检查网络或稍后重试，如仍旧失败请在TOMS系统中手动录入出荷。");
			} catch (JSONException e) {

			}

		} finally {
			db.endTransaction();
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);

	}

	// 查询出荷结果记录数
	public String checkupload(IWebview pWebview, JSONArray array) {

		// Returns the total number of AppShipResult rows as "count". The transaction begins inside
		// try, ends in finally, and holds only a read.
		JSONObject retJSONObj = new JSONObject();

		dbHelper = new DatabaseHelper(pWebview.getActivity(), Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();

		try {

			// 通过这句可以实现事务
			db.beginTransaction();

			// 读取所有看板
			String select_number_sql = "";
			select_number_sql += "SELECT ";

			select_number_sql += "KANBAN_GUID ";

			select_number_sql += "FROM AppShipResult ";

			Cursor select_number_sql_cursor = db.rawQuery(select_number_sql,
					null);

			int select_number = select_number_sql_cursor.getCount();
			select_number_sql_cursor.close();

			retJSONObj.putOpt("count", select_number);

			retJSONObj.putOpt("states", true);

		} catch (Exception ex) {
			try {

				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
			} catch (JSONException e) {

			}

		} finally {
			db.endTransaction();
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}

	// 更新数据
	public String UpdateShipData(IWebview pWebview, JSONArray array) {
		// Applies the per-kanban ERROR_FLAG values from an upload reply, then deletes every row
		// whose ERROR_FLAG is '0', all in one transaction. array[0] is a GZIP-compressed JSON
		// array of objects with ERROR_FLAG and KANBAN_GUID. Example: [{g1, '0'}, {g2, '1'}]
		// deletes g1 and keeps g2. Rows whose GUID is not listed keep their earlier ERROR_FLAG and
		// are deleted too if it is '0'.
		Activity activity = pWebview.getActivity();
		dbHelper = new DatabaseHelper(activity, Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();

		JSONObject retJSONObj = new JSONObject();

		// 通过这句可以实现事务
		db.beginTransaction();

		try {

			String Jsondata = GZIP.unCompress(array.getString(0));

			JSONArray dataarray = new JSONArray(Jsondata);

			// A missing key in any element throws, and endTransaction then undoes every update
			// already made along with the delete.
			for (int c = 0; c < dataarray.length(); c++) {
				JSONObject data = dataarray.getJSONObject(c);

				// 写入数据库
				String sql = "";
				sql += "UPDATE ";
				sql += "        AppShipResult ";
				sql += "SET ";
				sql += "        ERROR_FLAG=? ";
				sql += "WHERE KANBAN_GUID=? ";

				db.execSQL(
						sql,
						new String[] { data.getString("ERROR_FLAG"),
								data.getString("KANBAN_GUID"), });
			}

			// Must follow the loop so that the flags just written decide what is deleted.
			db.execSQL("DELETE FROM AppShipResult WHERE ERROR_FLAG='0'");

			retJSONObj.putOpt("states", true);

			db.setTransactionSuccessful();

		} catch (Exception ex) {
			try {

				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
			} catch (JSONException e) {

			}

		} finally {
			db.endTransaction();
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}

	// 清空出荷结果
	public String deletezishe(IWebview pWebview, JSONArray array) {
		// Empties AppShipResult in a transaction and reports the exception text on failure; it
		// differs from UpdataDelete only in that message.
		Activity activity = pWebview.getActivity();
		dbHelper = new DatabaseHelper(activity, Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();

		JSONObject retJSONObj = new JSONObject();

		// 通过这句可以实现事务
		db.beginTransaction();

		try {

			db.execSQL("DELETE FROM AppShipResult");

			db.setTransactionSuccessful();

			retJSONObj.putOpt("states", true);
		} catch (Exception ex) {
			try {

				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
			} catch (JSONException e) {

			}

		} finally {
			db.endTransaction();
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}

	// 验证是否是采垛看板。
	public String SearchSKIDFLAG(IWebview pWebview, JSONArray array) {

		// Answers "true" or "false" in "msg" for the kanban given by the first object of array[0].
		// "false" comes only when the kanban's SKID_FLAG is "1" and the computed STOCKUP_FLAG is
		// not "1"; any other SKID_FLAG gives "true". If the kanban is absent from AppKanbanInfo,
		// "states" is true and "msg" holds a re-download notice instead.
		Activity activity = pWebview.getActivity();
		dbHelper = new DatabaseHelper(activity, Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();

		JSONObject retJSONObj = new JSONObject();

		String val_update = "1";

		try {
			String Search_data_jsonstr = array.getString(0);
			JSONArray Search_data_array = new JSONArray(Search_data_jsonstr);
			JSONObject Search_data_result = Search_data_array.getJSONObject(0);

			try {

				// 1.根据关键信息从零件信息中查询出当前的看板
				String step1_sql = "";
				step1_sql += "SELECT ";
				step1_sql += "AppKanbanInfo.SKID_FLAG, ";
				// STOCKUP_FLAG comes from the LEFT JOIN with AppSkidResult. It is '1' when the
				// kanban's own STOCKUP_FLAG is '1' and it has no AppSkidResult row (KANBAN_GUID
				// NULL), and '1' when its AppSkidResult row has a non-empty SKID_NO; otherwise it
				// is '0'. Example: STOCKUP_FLAG '1' with an AppSkidResult row whose SKID_NO is
				// empty matches neither branch and gives '0'.
				step1_sql += "        CASE ";
				step1_sql += "WHEN AppKanbanInfo.STOCKUP_FLAG ='1' AND (LENGTH(AppSkidResult.SKID_NO) =0 OR AppSkidResult.SKID_NO IS NULL)  AND AppSkidResult.KANBAN_GUID IS NULL THEN '1' ";
				step1_sql += "WHEN LENGTH(AppSkidResult.SKID_NO) >0 Then '1' ";
				step1_sql += "ELSE '0' ";
				step1_sql += "END AS STOCKUP_FLAG ";
				step1_sql += "        from ";
				step1_sql += "AppKanbanInfo ";
				step1_sql += "LEFT JOIN AppSkidResult ";
				step1_sql += "ON AppKanbanInfo.KANBAN_GUID=AppSkidResult.KANBAN_GUID ";
				step1_sql += "WHERE AppKanbanInfo.SUPPLIER_CODE=? ";
				step1_sql += "AND AppKanbanInfo.SUPPLIER_PLANT=? ";
				step1_sql += "AND AppKanbanInfo.SHIPPING_DOCK=? ";
				step1_sql += "AND AppKanbanInfo.DOCK_CODE=? ";
				step1_sql += "AND AppKanbanInfo.PART_NO=? ";
				step1_sql += "AND AppKanbanInfo.ORDER_KANBAN_NO=? ";
				step1_sql += "AND AppKanbanInfo.INVOICE_NO=? ";
				step1_sql += "AND AppKanbanInfo.ORDER_NO=? ";
				String[] step1_data = {
						Search_data_result.getString("SUPPLIER_CODE"),
						Search_data_result.getString("SUPPLIER_PLANT"),
						Search_data_result.getString("SHIPPING_DOCK"),
						Search_data_result.getString("DOCK_CODE"),
						Search_data_result.getString("PART_NO"),
						Search_data_result.getString("ORDER_KANBAN_NO"),
						Search_data_result.getString("INVOICE_NO"),
						Search_data_result.getString("ORDER_NO") };
				Cursor val_cursor = db.rawQuery(step1_sql, step1_data);
				// Several AppSkidResult rows for one kanban produce several result rows; only the
				// first is used.
				int recCount = val_cursor.getCount();

				if (recCount <= 0) {
					retJSONObj
							.putOpt("msg", "没有检测到该看板的最新信息，请重新下载信息后继续操作。");
					retJSONObj.putOpt("states", true);
					val_cursor.close();
					return JSUtil.wrapJsVar(retJSONObj);
				}
				// 判断看板是否属于采垛
				val_cursor.moveToFirst();
				String SKID_FLAG_string = val_cursor.getString(val_cursor
						.getColumnIndex("SKID_FLAG"));
				String STOCKUP_FLAG_string = val_cursor.getString(val_cursor
						.getColumnIndex("STOCKUP_FLAG"));
				// A NULL SKID_FLAG makes equals throw, and the reply is "states" false with the
				// exception text.
				if (SKID_FLAG_string.equals(val_update)) {
					if (STOCKUP_FLAG_string.equals(val_update)) {
						retJSONObj.putOpt("msg", "true");
					} else {
						retJSONObj.putOpt("msg", "false");
					}
				} else {
					retJSONObj.putOpt("msg", "true");
				}

				val_cursor.close();
				retJSONObj.putOpt("states", true);

			} catch (Exception ex) {
				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
				return JSUtil.wrapJsVar(retJSONObj);
			}

		} catch (JSONException ex) {
			try {

				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());
			} catch (JSONException e) {
				return JSUtil.wrapJsVar(retJSONObj);
			}

		} finally {
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}

	// 读数据库，进行未扫描数查询
	public String SeachWriteFile(IWebview pWebview, JSONArray array) {
		// Reports only the unscanned-count message "msg1", built the same way as in UpLoad's first
		// step, with "states" true.
		Activity activity = pWebview.getActivity();
		dbHelper = new DatabaseHelper(activity, Constant.DB_NAME, Constant.DB_VERSION);
		db = dbHelper.getReadableDatabase();

		JSONObject retJSONObj = new JSONObject();

		try {

			String strSql = "";
			strSql += "SELECT ";
			strSql += "        KANBAN_GUID  ";
			strSql += "FROM ";
			strSql += "        AppShipResult ";
			strSql += "WHERE SCAN_FLAG='0' ";
			Cursor cursor = db.rawQuery(strSql, null);

			int recCount = cursor.getCount();

			if (recCount > 0) {
				retJSONObj.putOpt("msg1", "差异箱数(" + recCount + ")");
			} else {
				retJSONObj.putOpt("msg1", "");
			}

			retJSONObj.putOpt("states", true);

			// 关闭游标
			cursor.close();

		} catch (Exception ex) {
			try {

				retJSONObj.putOpt("states", false);
				retJSONObj.putOpt("msg", ex.toString());

			} catch (JSONException e) {

			}

		} finally {
			dbHelper.close();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}

	/**
	 * Holds one row of showData's grouped query and, after merging, one summary group. Values
	 * taken from SQL stay strings, while the three counts computed in Java are ints. Its private
	 * accessors are reachable from the enclosing class, which is the only code shown using them.
	 */
	public class ShipResultShow {
		/**
		 * The mapped value '1', '2' or '3' from the CASE in showData, not AppKanbanInfo's raw
		 * ORDER_TYPE.
		 */
		private String ORDER_TYPE;
		private String SUPPLIER_CODE;
		private String SUPPLIER_PLANT;
		private String DOCK_CODE;
		private String ORDER_NO;
		private String SHIPPING_DOCK;
		/**
		 * During the merge this holds the SKID_NO of the latest row folded in, which the next row
		 * is compared against; showData does not export it.
		 */
		private String SKID_NO;

		/**
		 * PLAN_NUM, STOCKUP_NUM and SCAN_NUM hold integer text and are summed by parsing.
		 */
		private String PLAN_NUM;
		private String STOCKUP_NUM;
		private String SCAN_NUM;

		/**
		 * After merging this is "2" if any folded row was mixed-skid '2', otherwise "0".
		 */
		private String MIXSKID_FLAG;

		/**
		 * Number of distinct non-empty skid numbers in the group, mixed-skid '2' rows excluded.
		 */
		private int STOCKUP_SKID_NUM;
		/**
		 * Sum of PLAN_NUM over the group's rows that have an empty SKID_NO.
		 */
		private int NO_SCAN_NUM;
		/**
		 * Number of distinct non-empty, non-'2' skid numbers whose row had a SCAN_NUM other than
		 * "0".
		 */
		private int SCAN_SKID_NUM;

		private String getMIXSKID_FLAG() {
			return MIXSKID_FLAG;
		}

		private void setMIXSKID_FLAG(String oMIXSKID_FLAG) {
			this.MIXSKID_FLAG = oMIXSKID_FLAG;
		}

		private int getSTOCKUP_SKID_NUM() {
			return STOCKUP_SKID_NUM;
		}

		private void setSTOCKUP_SKID_NUM(int oSTOCKUP_SKID_NUM) {
			this.STOCKUP_SKID_NUM = oSTOCKUP_SKID_NUM;
		}

		private int getNO_SCAN_NUM() {
			return NO_SCAN_NUM;
		}

		private void setNO_SCAN_NUM(int oNO_SCAN_NUM) {
			this.NO_SCAN_NUM = oNO_SCAN_NUM;
		}

		private int getSCAN_SKID_NUM() {
			return SCAN_SKID_NUM;
		}

		private void setSCAN_SKID_NUM(int oSCAN_SKID_NUM) {
			this.SCAN_SKID_NUM = oSCAN_SKID_NUM;
		}

		private String getORDER_TYPE() {
			return ORDER_TYPE;
		}

		private void setORDER_TYPE(String oRDER_TYPE) {
			ORDER_TYPE = oRDER_TYPE;
		}

		private String getSUPPLIER_CODE() {
			return SUPPLIER_CODE;
		}

		private void setSUPPLIER_CODE(String sUPPLIER_CODE) {
			SUPPLIER_CODE = sUPPLIER_CODE;
		}

		private String getSUPPLIER_PLANT() {
			return SUPPLIER_PLANT;
		}

		private void setSUPPLIER_PLANT(String sUPPLIER_PLANT) {
			SUPPLIER_PLANT = sUPPLIER_PLANT;
		}

		private String getDOCK_CODE() {
			return DOCK_CODE;
		}

		private void setDOCK_CODE(String dOCK_CODE) {
			DOCK_CODE = dOCK_CODE;
		}

		private String getORDER_NO() {
			return ORDER_NO;
		}

		private void setORDER_NO(String oRDER_NO) {
			ORDER_NO = oRDER_NO;
		}

		private String getSHIPPING_DOCK() {
			return SHIPPING_DOCK;
		}

		private void setSHIPPING_DOCK(String sHIPPING_DOCK) {
			SHIPPING_DOCK = sHIPPING_DOCK;
		}

		private String getSKID_NO() {
			return SKID_NO;
		}

		private void setSKID_NO(String sKID_NO) {
			SKID_NO = sKID_NO;
		}

		private String getPLAN_NUM() {
			return PLAN_NUM;
		}

		private void setPLAN_NUM(String pLAN_NUM) {
			PLAN_NUM = pLAN_NUM;
		}

		private String getSTOCKUP_NUM() {
			return STOCKUP_NUM;
		}

		private void setSTOCKUP_NUM(String sTOCKUP_NUM) {
			STOCKUP_NUM = sTOCKUP_NUM;
		}

		private String getSCAN_NUM() {
			return SCAN_NUM;
		}

		private void setSCAN_NUM(String sCAN_NUM) {
			SCAN_NUM = sCAN_NUM;
		}

	}
}
