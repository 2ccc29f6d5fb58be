/*
 * Exercises the stock-up flow of StockUpPlugin against a plan loaded through StockDetailedPlugin,
 * under Robolectric with a fixture webview. Before each test, loadPlan loads six kanbans: G1 and
 * G2 on the default order, G3 moved to order ORD2 on route R2, G4 and G5 carrying server skid SK1
 * in field O, and G6 with S002 in field B. The private helpers wrap the plugin calls: scanning as
 * user u1, reading the stock-up list, flattening closed skids from StockUploadPlugin.LoadPage,
 * cancelling, answering the mix-skid question and closing the skid. The tests chain these calls,
 * so the list and skid state left by earlier steps decides each asserted outcome.
 */
package com.galletix.logistics;

import static com.galletix.logistics.Fixtures.*;
import static org.junit.Assert.*;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stock-up: the plan lists, scans, the stock-up list, cancelling and closing skids. */
@RunWith(RobolectricTestRunner.class)
public class StockUpTest {
	private final IWebview webview = webview();
	private final StockUpPlugin stockUp = new StockUpPlugin();
	/**
	 * Rebuilt by loadPlan before every test, so a test that modifies one, such as g3.put at the
	 * route test, does not affect the others.
	 */
	private JSONObject g1, g2, g3, g4, g5, g6;

	@Before
	public void loadPlan() throws Exception {
		g1 = kanban("G1");
		g2 = kanban("G2", "H=PART-2", "K=2");
		g3 = kanban("G3", "H=PART-3", "K=3", "M=ORD2", "R=R2", "S=02");
		g4 = kanban("G4", "H=PART-4", "K=4", "O=SK1");
		g5 = kanban("G5", "H=PART-5", "K=5", "O=SK1");
		g6 = kanban("G6", "H=PART-6", "K=6", "B=S002");
		// Asserting the load's states here makes a failed plan load fail the setup rather than
		// surface later as a confusing scan result.
		assertEquals(true, result(new StockDetailedPlugin().GetAllData(webview, args(gzip(plan(g1, g2, g3, g4, g5, g6)))))
				.get("states"));
	}

	private JSONObject scan(JSONObject kanban) throws Exception {
		// Goes through the online scan path as user u1 and returns the whole answer, so tests can
		// check question flags as well as states.
		return result(stockUp.KanbanScanProcess(webview, stockUpScan(kanban, "u1")));
	}

	private JSONArray stockUpList() throws Exception {
		JSONObject list = ok(stockUp.GetStockUpData(webview, args()));
		// An answer without a data array is read as an empty list, so an emptied stock-up list
		// gives length 0 instead of throwing.
		return list.optJSONArray("data") == null ? new JSONArray() : list.getJSONArray("data");
	}

	/** The closed skids' rows, as the skid list shows them. */
	private JSONArray skidRows() throws Exception {
		JSONArray rows = new JSONArray();
		// Each skid holds its kanban rows under CONTENT; flattening them lets part() look up a
		// part regardless of which skid holds it.
		JSONArray skids = ok(new StockUploadPlugin().LoadPage(webview, args())).getJSONArray("data");
		for (int i = 0; i < skids.length(); i++) {
			JSONArray content = skids.getJSONObject(i).getJSONArray("CONTENT");
			for (int j = 0; j < content.length(); j++) {
				rows.put(content.getJSONObject(j));
			}
		}
		return rows;
	}

	/**
	 * Returns the first row with a matching PART_NO, or null when none matches, which is what
	 * assertNull relies on.
	 */
	private static JSONObject part(JSONArray rows, String partNo) throws Exception {
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getString("PART_NO").equals(partNo)) {
				return rows.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject cancel(JSONObject kanban, String how) throws Exception {
		// Sends a one-element JSON array string holding the kanban key plus SkidCancel, which
		// these tests set to "Update" or "Delete".
		return ok(stockUp.StockUpCancel(webview, args(new JSONArray().put(kanbanKey(kanban).put("SkidCancel", how)).toString())));
	}

	private void insertAfterMixQuestion(JSONObject kanban) throws Exception {
		// Appends user u1, the source "KanbanInfo" and the answer "MixSkid", standing for a user
		// who agreed to mix the kanban into the current skid.
		ok(stockUp.InsertStockUpData(webview, args(stockUpKeys(kanban).put("u1").put("KanbanInfo").put("MixSkid"))));
	}

	private void closeSkid() throws Exception {
		// Closes the current stock-up list into a skid on behalf of user u1; the user goes in a
		// nested argument array.
		ok(stockUp.StockUpToSkid(webview, args(args("u1"))));
	}

	@Test
	public void listsTheStockUpPlanByGroupRouteAndKanban() throws Exception {
		StockDetailedPlugin detailed = new StockDetailedPlugin();
		JSONObject all = ok(detailed.SearchListData(webview, args()));
		// The six kanbans form three groups; the first sums four kanbans, which matches the four
		// ORD1 kanbans listed further down.
		assertEquals(3, all.getInt("count"));
		assertEquals("4", all.getJSONArray("data").getJSONObject(0).getString("PLAN_SUM"));

		JSONObject byRoute = ok(detailed.SearchListDataRoute(webview, route("R2", "02")));
		assertEquals(1, byRoute.getInt("count"));
		assertEquals("ORD2", byRoute.getJSONArray("data").getJSONObject(0).getString("ORDER_NO"));

		JSONArray kanbans = ok(detailed.SearchKanbanData(webview, listRow("ORD1")))
				.getJSONArray("data");
		assertEquals(4, kanbans.length());
		assertEquals("PART-1", kanbans.getJSONObject(0).getString("PART_NO"));
		// Nothing has been scanned yet, so the first kanban's STOCKUP_FLAG carries the text the
		// list shows for an unscanned kanban.
		assertEquals("否", kanbans.getJSONObject(0).getString("STOCKUP_FLAG"));

		// Field Q holds a date with no time, and the route list then shows that bare date in
		// NEW_SHIP_PLAN_DATE.
		ok(detailed.GetAllData(webview, args(gzip(plan(g3.put("Q", "2026-12-18"))))));
		JSONObject dateOnly = ok(detailed.SearchListDataRoute(webview, route("R2", "02"))).getJSONArray("data").getJSONObject(0);
		assertEquals("2026-12-18", dateOnly.getString("NEW_SHIP_PLAN_DATE"));
	}

	@Test
	public void scanInsertsTheKanbanAndListsTheStockUp() throws Exception {
		// The first scan goes straight onto the empty list; the second, on the same order, asks no
		// mix-skid question, reports S001 as the deputy supplier and adds an unflagged row.
		assertEquals(1, scan(g1).getInt("count"));

		JSONObject answer = scan(g2);
		assertEquals(true, answer.get("states"));
		assertEquals("", answer.getString("AskMixSkid"));
		assertEquals("S001", answer.getString("deputySupplierCode"));
		assertEquals(2, answer.getInt("count"));
		JSONObject row = part(answer.getJSONArray("data"), "PART-2");
		assertEquals("G2", row.getString("KANBAN_GUID"));
		assertEquals("0", row.getString("SCAN_FLAG"));
		assertEquals("0", row.getString("MIXSKID_FLAG"));
	}

	@Test
	public void scanOutcomesBeforeAnySkidIsClosed() throws Exception {
		scan(g1);

		// A kanban missing from the plan is reported through inKanbanInfo false while states stays
		// true, so it is not treated as a call failure.
		JSONObject unplanned = scan(kanban("X", "H=PART-9", "K=9"));
		assertEquals(false, unplanned.get("inKanbanInfo"));
		assertEquals(true, unplanned.get("states"));

		// Scanning G1 again is flagged as a duplicate and offers deletion of the existing row.
		JSONObject again = scan(g1);
		assertEquals(true, again.get("DuplicateScan"));
		assertEquals("Delete", again.getString("SkidCancel"));

		// G3 is on another order, so the answer names the order field as the mix-skid question and
		// still allows mixing; G6 differs in field B and is refused with NoMixSkid.
		JSONObject otherOrder = scan(g3);
		assertEquals("订单号", otherOrder.getString("AskMixSkid"));
		assertEquals(false, otherOrder.get("NoMixSkid"));
		assertEquals(true, scan(g6).get("NoMixSkid"));

		// G4 already sits on server skid SK1, so the answer points to the plan data for adjusting
		// and names SK1.
		JSONObject onServerSkid = scan(g4);
		assertEquals(true, onServerSkid.get("isSkidOver"));
		assertEquals("KanbanInfo", onServerSkid.getString("SkidAdjust"));
		assertEquals("SK1", onServerSkid.getString("OriginalSkidNo"));

		// Only the first G1 scan was inserted; every later scan here stopped at a question.
		assertEquals(1, stockUpList().length());
	}

	@Test
	public void scanOutcomesOnClosedAndServerSkids() throws Exception {
		scan(g1);
		closeSkid();
		String skidNo = skidRows().getJSONObject(0).getString("SKID_NO");
		// After closing, a rescan of G1 points to the closed skid's result and its new number, and
		// the skid is not marked cancelled.
		JSONObject closed = scan(g1);
		assertEquals(false, closed.get("isSkidCancel"));
		assertEquals("SkidResult", closed.getString("SkidAdjust"));
		assertEquals(skidNo, closed.getString("OriginalSkidNo"));

		// Loading SK1 back onto the list makes a G4 scan a duplicate that offers Update, keeping
		// SK1 as the original skid.
		ok(stockUp.GetStockUpDataFromSkid(webview, args(args("KanbanInfo", "SK1", "u1"))));
		JSONObject loadedBack = scan(g4);
		assertEquals(true, loadedBack.get("DuplicateScan"));
		assertEquals("Update", loadedBack.getString("SkidCancel"));
		assertEquals("SK1", loadedBack.getString("OriginalSkidNo"));

		// G5 is marked cancelled and the skid closed; rescanning G5 then reports a cancelled skid,
		// not a duplicate, and offers Delete.
		cancel(g5, "Update");
		closeSkid();
		JSONObject cancelled = scan(g5);
		assertEquals(true, cancelled.get("isSkidCancel"));
		assertEquals(false, cancelled.get("DuplicateScan"));
		assertEquals("Delete", cancelled.getString("SkidCancel"));
		JSONArray list = stockUpList();
		// The single row left on the list is G5's, still carrying SK1.
		assertEquals(1, list.length());
		assertEquals("SK1", part(list, "PART-5").getString("SKID_NO"));
	}

	@Test
	public void deputyIsTheEarliestRowStillUnscanned() throws Exception {
		scan(g1);
		insertAfterMixQuestion(g3);
		// G1 is marked rather than deleted, so G3 becomes the earliest row still unscanned;
		// scanning G2 is then compared with ORD2, asks about the order and inserts nothing.
		cancel(g1, "Update");

		JSONObject answer = scan(g2);
		assertEquals("订单号", answer.getString("AskMixSkid"));
		assertNull(part(stockUpList(), "PART-2"));
	}

	@Test
	public void offlineScanInsertsTheScanAndListsTheStockUp() throws Exception {
		// Fifteen positional fields, from an empty kanban GUID to user u1; the inserted row keeps
		// the empty GUID and uses K7 as KNBN_NO.
		JSONArray offline = args("", "S001", "1", "D01", "C001", "R", "10", "PART-7", "10", "K7", "7", "INV1", "ORD1",
				"P01", "u1");
		JSONObject answer = ok(stockUp.KanbanScanProcessOffline(webview, args(offline)));
		assertEquals(false, answer.get("DuplicateScan"));
		assertEquals(1, answer.getInt("count"));
		JSONObject row = answer.getJSONArray("data").getJSONObject(0);
		assertEquals("", row.getString("KANBAN_GUID"));
		assertEquals("K7", row.getString("KNBN_NO"));

		// The same offline fields a second time are caught as a duplicate, offering Delete.
		JSONObject again = ok(stockUp.KanbanScanProcessOffline(webview, args(offline)));
		assertEquals(true, again.get("DuplicateScan"));
		assertEquals("Delete", again.getString("SkidCancel"));
	}

	@Test
	public void offlineScanOfASkidTellsWhetherTheSkidIsCancelled() throws Exception {
		ok(stockUp.GetStockUpDataFromSkid(webview, args(args("KanbanInfo", "SK1", "u1"))));
		cancel(g5, "Update");
		closeSkid();

		// Offline, G5 is found in a closed skid result and reported as cancelled, while G4 from
		// the same reloaded skid is not.
		JSONObject cancelled = ok(stockUp.KanbanScanProcessOffline(webview, offlineScan(g5)));
		assertEquals(true, cancelled.get("inSkidResult"));
		assertEquals(true, cancelled.get("isSkidCancel"));
		assertEquals("SkidResult", cancelled.getString("SkidAdjust"));
		assertEquals(false, ok(stockUp.KanbanScanProcessOffline(webview, offlineScan(g4))).get("isSkidCancel"));
	}

	private static JSONArray offlineScan(JSONObject kanban) throws Exception {
		JSONArray scan = new JSONArray();
		// Takes the kanban's fields A to N in order and appends user u1, giving the same fifteen
		// positions as the hand-built offline scans.
		for (char key : "ABCDEFGHIJKLMN".toCharArray()) {
			scan.put(kanban.getString(String.valueOf(key)));
		}
		return args(scan.put("u1"));
	}

	@Test
	public void listsTheStockUpAndLoadsSkidsBackForAdjusting() throws Exception {
		scan(g1);
		scan(g2);
		assertEquals(2, stockUpList().length());
		// Passing one kanban's stock-up keys narrows the list to that kanban's row.
		JSONObject one = ok(stockUp.GetStockUpData(webview, args(stockUpKeys(g2))));
		assertEquals(1, one.getInt("count"));
		assertEquals("PART-2", one.getJSONArray("data").getJSONObject(0).getString("PART_NO"));

		closeSkid();
		String skidNo = skidRows().getJSONObject(0).getString("SKID_NO");
		// Loading a closed skid back by its new number returns both rows with SKID_NO cleared and
		// removes that skid from the skid list.
		JSONObject fromSkid = ok(stockUp.GetStockUpDataFromSkid(webview, args(args("SkidResult", skidNo, "u1"))));
		assertEquals(2, fromSkid.getInt("count"));
		assertEquals("", fromSkid.getJSONArray("data").getJSONObject(0).getString("SKID_NO"));
		assertEquals(0, skidRows().length());

		// Loading server skid SK1 from the plan as user u2 keeps SK1 on its rows.
		JSONObject fromPlan = ok(stockUp.GetStockUpDataFromSkid(webview, args(args("KanbanInfo", "SK1", "u2"))));
		assertEquals(2, fromPlan.getInt("count"));
		assertEquals("SK1", part(fromPlan.getJSONArray("data"), "PART-5").getString("SKID_NO"));

		// With no arguments the call fails with a message instead of throwing.
		JSONObject noArgs = result(stockUp.GetStockUpDataFromSkid(webview, args()));
		assertEquals(false, noArgs.get("states"));
		assertEquals("未检测到参数信息", noArgs.getString("msg"));
	}

	@Test
	public void addsKanbansAfterTheMixSkidQuestion() throws Exception {
		scan(g1);
		insertAfterMixQuestion(g3);
		// Sixteen fields: the offline layout plus a trailing empty answer to the mix-skid
		// question.
		JSONArray fromScan = args("", "S001", "1", "D01", "C001", "R", "10", "PART-8", "10", "K8", "8", "INV1", "ORD1",
				"P01", "u1", "");
		JSONObject added = ok(stockUp.InsertStockUpDataFromScan(webview, args(fromScan)));
		// Three rows: G1, G3 flagged 2 because it was added after agreeing to mix, and PART-8
		// flagged 0.
		assertEquals(3, added.getInt("count"));
		assertEquals("2", part(added.getJSONArray("data"), "PART-3").getString("MIXSKID_FLAG"));
		assertEquals("0", part(added.getJSONArray("data"), "PART-8").getString("MIXSKID_FLAG"));

		closeSkid();
		// Reinserting G3 from the closed skid result with an empty answer leaves it as the only
		// row, with MIXSKID_FLAG 0.
		JSONObject fromSkid = ok(stockUp.InsertStockUpData(webview, args(stockUpKeys(g3).put("u1").put("SkidResult").put(""))));
		assertEquals(1, fromSkid.getInt("count"));
		assertEquals("0", fromSkid.getJSONArray("data").getJSONObject(0).getString("MIXSKID_FLAG"));
	}

	@Test
	public void cancelsStockUpRowsByMarkingOrDeleting() throws Exception {
		scan(g1);
		scan(g2);
		JSONObject cancelled = ok(stockUp.StockUpCancel(webview, args(new JSONArray()
				.put(kanbanKey(g1).put("SkidCancel", "Update")).put(kanbanKey(g2).put("SkidCancel", "Delete")).toString())));
		// Update keeps G1 on the list with SCAN_FLAG 1, while Delete removes G2, so one row
		// remains.
		assertEquals(1, cancelled.getInt("count"));
		assertEquals("1", part(cancelled.getJSONArray("data"), "PART-1").getString("SCAN_FLAG"));

		scan(g2);
		JSONObject deleted = ok(stockUp.DeleteStockUpResult(webview, args(new JSONArray()
				.put(kanbanKey(g1).put("SkidNo", "")).put(kanbanKey(g2).put("SkidNo", "SK")).toString())));
		// With an empty SkidNo the G1 row leaves the list, while G2, given a skid number, stays
		// with SCAN_FLAG 1.
		assertEquals(1, deleted.getInt("count"));
		assertEquals("1", part(deleted.getJSONArray("data"), "PART-2").getString("SCAN_FLAG"));
	}

	@Test
	public void clearingTheStockUpListDropsOnlyTheSkidsLinkedToIt() throws Exception {
		scan(g1);
		scan(g2);
		closeSkid();
		ok(stockUp.GetStockUpDataFromSkid(webview, args(args("KanbanInfo", "SK1", "u1"))));
		closeSkid();
		ok(stockUp.GetStockUpDataFromSkid(webview, args(args("KanbanInfo", "SK1", "u1"))));
		// At this point the first closed skid holds G1 and G2, a second closed skid came from SK1,
		// SK1 is loaded onto the list again, and an offline PART-7 row is added.
		ok(stockUp.KanbanScanProcessOffline(webview, offlineScan(kanban("", "H=PART-7", "K=7"))));

		// An empty array clears the whole list; only the skid not linked to the list, the one of
		// G1 and G2, survives.
		JSONObject cleared = ok(stockUp.DeleteStockUpResult(webview, args("[]")));
		assertEquals(0, cleared.getInt("count"));
		assertEquals(0, stockUpList().length());
		JSONArray left = skidRows();
		assertEquals(2, left.length());
		assertNotNull(part(left, "PART-1"));
		assertNotNull(part(left, "PART-2"));
	}

	@Test
	public void closingASkidMovesTheRowsUnderOneNewSkidNumber() throws Exception {
		scan(g1);
		scan(g2);
		closeSkid();

		assertEquals(0, stockUpList().length());
		JSONArray rows = skidRows();
		assertEquals(2, rows.length());
		String skidNo = rows.getJSONObject(0).getString("SKID_NO");
		// Both rows share one new skid number, whose tail here is C001R10INV1PART-11, built from
		// the first kanban's data.
		assertTrue(skidNo.endsWith("C001R10INV1PART-11"));
		assertEquals(skidNo, rows.getJSONObject(1).getString("SKID_NO"));
		assertEquals("0", rows.getJSONObject(0).getString("MIXSKID_FLAG"));
		assertEquals("0", rows.getJSONObject(0).getString("ERR_FLAG"));

		// Closing again with an empty list fails with a message instead of creating an empty skid.
		JSONObject empty = result(stockUp.StockUpToSkid(webview, args(args("u1"))));
		assertEquals(false, empty.get("states"));
		assertEquals("未取得备货一览信息。", empty.getString("msg"));
	}

	@Test
	public void closingASkidSetsMixedSkidFlags() throws Exception {
		scan(g1);
		insertAfterMixQuestion(g3);
		closeSkid();
		JSONArray mixed = skidRows();
		// Mixing G3 into G1's skid flags G1 with 1 and the added G3 with 2.
		assertEquals("1", part(mixed, "PART-1").getString("MIXSKID_FLAG"));
		assertEquals("2", part(mixed, "PART-3").getString("MIXSKID_FLAG"));

		ok(stockUp.GetStockUpDataFromSkid(webview, args(args("KanbanInfo", "SK1", "u1"))));
		insertAfterMixQuestion(g6);
		cancel(g6, "Update");
		closeSkid();
		JSONArray rows = skidRows();
		// G6 was mixed into reloaded SK1 and then cancelled, so G4 and G5 keep flag 0 while G6
		// keeps flag 2 with no skid number.
		assertEquals("0", part(rows, "PART-4").getString("MIXSKID_FLAG"));
		assertEquals("0", part(rows, "PART-5").getString("MIXSKID_FLAG"));
		assertEquals("2", part(rows, "PART-6").getString("MIXSKID_FLAG"));
		assertEquals("", part(rows, "PART-6").getString("SKID_NO"));
	}
}
