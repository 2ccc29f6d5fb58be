/*
 * Drives the collating plug-ins the way the page does. CompareDetailedPlugin takes the gzip-Base64
 * plan and lists progress, CompareScanningPlugin records scans through SelectOneself or UpdateData
 * and then lists, undoes, uploads or exports them, and CollateMasterPlugin holds the barcode rules
 * that SearchTFTM reads. Most tests call loadPlan first, collate some of the three kanbans, and
 * then read the JSON answers' "states", "count", "data", "resultflag" and "msg" fields. JUnit
 * builds a new instance for each test method, so each test gets its own activity.
 */
package com.galletix.logistics;

import static com.galletix.logistics.Fixtures.*;
import static org.junit.Assert.*;

import io.dcloud.common.DHInterface.IWebview;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Collating: barcode rules, the collate plan and its lists, scans, undo, upload and export. */
@RunWith(RobolectricTestRunner.class)
public class CollateTest {
	/**
	 * Each test instance gets a fresh Robolectric activity.
	 */
	private final IWebview webview = webview();
	private final CompareDetailedPlugin detailed = new CompareDetailedPlugin();
	private final CompareScanningPlugin scanning = new CompareScanningPlugin();
	/**
	 * The plan rows: g1 is PART-1, order kanban 1 of ORD1 on route R1/01, all from the fixture
	 * defaults. g2 is PART-2, order kanban 2 of the same ORD1. g3 is PART-3, order kanban 3 of
	 * ORD2 on route R2/02, so ORD1 plans 2 kanbans and ORD2 plans 1.
	 */
	private final JSONObject g1;
	private final JSONObject g2;
	private final JSONObject g3;

	public CollateTest() throws Exception {
		g1 = kanban("G1");
		g2 = kanban("G2", "H=PART-2", "K=2");
		g3 = kanban("G3", "H=PART-3", "K=3", "M=ORD2", "R=R2", "S=02");
	}

	/** A collate scan of a plan row, as the page passes it to SelectOneself and UpdateData. */
	static JSONArray collateScan(JSONObject kanban, String loginState, String supplierPartNo) throws Exception {
		// LOGINSTATE is passed as the text "true" or "false", never as a JSON boolean; the
		// supplier part number is both ONESELF and, with "BAR-" in front, the scanned text.
		JSONObject scan = new JSONObject().put("LOGINSTATE", loginState).put("ONESELF", supplierPartNo)
				.put("TEXTVAL", "BAR-" + supplierPartNo).put("USER", "u1");
		// Each pair maps a column name to the plan letter it is copied from. E, F and the columns
		// after N are not sent.
		String[][] keys = {{"SUPPLIER_CODE", "B"}, {"SUPPLIER_PLANT", "C"}, {"SHIPPING_DOCK", "D"},
				{"DOCK_CODE", "G"}, {"PART_NO", "H"}, {"QTY_PER_CONTAINER", "I"}, {"KNBN_NO", "J"},
				{"ORDER_KANBAN_NO", "K"}, {"INVOICE_NO", "L"}, {"ORDER_NO", "M"}, {"PALLET_CODE", "N"}};
		for (String[] key : keys) {
			scan.put(key[0], kanban.getString(key[1]));
		}
		return new JSONArray().put(scan);
	}

	private JSONObject collate(String method, JSONObject kanban, String loginState, String supplierPartNo) throws Exception {
		JSONArray arguments = args(collateScan(kanban, loginState, supplierPartNo).toString());
		// Any method name other than "UpdateData" goes to SelectOneself.
		return result(method.equals("UpdateData") ? scanning.UpdateData(webview, arguments)
				: scanning.SelectOneself(webview, arguments));
	}

	private void loadPlan() throws Exception {
		// The plan goes over in the wire format, gzip then Base64. Calling this again loads the
		// plan anew, and the route test relies on that.
		assertEquals(true, result(detailed.GetAllData(webview, args(gzip(plan(g1, g2, g3))))).get("states"));
	}

	private static JSONObject rule(String part, String supplierPart) throws Exception {
		return new JSONObject().put("A", "S001").put("B", "1").put("C", "D01").put("D", "10").put("E", part)
				.put("F", supplierPart).put("G", "1").put("H", "-").put("I", 3).put("J", 8);
	}

	@Test
	public void loadsBarcodeRulesAndTellsTheirUpdateTime() throws Exception {
		CollateMasterPlugin master = new CollateMasterPlugin();
		JSONObject loaded = result(master.InsertData(webview, args(gzip(new JSONArray()
				.put(rule("PART-1", "SP-1")).put(rule("PART-2", "SP-2"))))));
		assertEquals(true, loaded.get("states"));
		// Only the length of the update time is checked: 16 characters.
		assertEquals(16, loaded.getString("UpdateTime").length());

		JSONObject time = result(master.SearchData(webview, args()));
		// The count is the number of rules loaded, and UPDATE_TIME equals the time InsertData
		// returned.
		assertEquals(2, time.getInt("count"));
		assertEquals(loaded.getString("UpdateTime"), time.getJSONObject("data").getString("UPDATE_TIME"));
	}

	@Test
	public void emptyRuleListKeepsTheOldRules() throws Exception {
		CollateMasterPlugin master = new CollateMasterPlugin();
		master.InsertData(webview, args(gzip(new JSONArray().put(rule("PART-1", "SP-1")))));

		// An empty rule list is refused with states "0", a string rather than false, and the one
		// earlier rule stays.
		assertEquals("0", result(master.InsertData(webview, args(gzip(new JSONArray())))).get("states"));
		assertEquals(1, result(master.SearchData(webview, args())).getInt("count"));
	}

	@Test
	public void searchTftmGivesThePartsRuleOrNone() throws Exception {
		new CollateMasterPlugin().InsertData(webview, args(gzip(new JSONArray()
				.put(rule("PART-1", "SP-1")).put(rule("PART-2", "SP-2")))));
		JSONObject key = new JSONObject().put("TFTM_PART_NO", "PART-2").put("SUPPLIER_CODE", "S001")
				.put("SUPPLIER_PLANT", "1").put("DOCK_CODE", "10");

		// SearchTFTM takes the JSON text of an array holding one key object, not gzip.
		JSONObject found = result(scanning.SearchTFTM(webview, args(new JSONArray().put(key).toString())));
		assertEquals(true, found.get("states"));
		JSONObject data = found.getJSONArray("data").getJSONObject(0);
		assertEquals("SP-2", data.getString("SUPPLIER_PART_NO"));
		assertEquals("3", data.getString("START_POSITION"));
		assertEquals("8", data.getString("END_POSITION"));

		key.put("TFTM_PART_NO", "PART-9");
		JSONObject none = result(scanning.SearchTFTM(webview, args(new JSONArray().put(key).toString())));
		assertEquals(true, none.get("states"));
		// A part without a rule still answers states true, with count 0 and no data key.
		assertEquals(0, none.getInt("count"));
		assertFalse(none.has("data"));
	}

	@Test
	public void listsCollateProgressByGroupAndByRoute() throws Exception {
		loadPlan();

		// Rows are grouped by order: ORD1 (g1, g2) and ORD2 (g3) give count 2, and the first row
		// is expected to be ORD1 with PLAN_SUM "2".
		JSONObject all = result(detailed.SearchListData(webview, args()));
		assertEquals(2, all.getInt("count"));
		assertEquals("2", all.getJSONArray("data").getJSONObject(0).getString("PLAN_SUM"));

		// Route R2/02 selects only g3, so the single row is ORD2 with PLAN_SUM "1".
		JSONObject byRoute = result(detailed.SearchListDataRoute(webview, route("R2", "02")));
		assertEquals(true, byRoute.get("states"));
		assertEquals(1, byRoute.getInt("count"));
		assertEquals("ORD2", byRoute.getJSONArray("data").getJSONObject(0).getString("ORDER_NO"));
		assertEquals("1", byRoute.getJSONArray("data").getJSONObject(0).getString("PLAN_SUM"));

		// Q is the plan date column. With a date-only value the reloaded plan lists "2026-12-18"
		// as it stands.
		g3.put("Q", "2026-12-18");
		loadPlan();
		JSONObject dateOnly = ok(detailed.SearchListDataRoute(webview, route("R2", "02"))).getJSONArray("data").getJSONObject(0);
		assertEquals("2026-12-18", dateOnly.getString("NEW_SHIP_PLAN_DATE"));
	}

	@Test
	public void listsTheKanbansOfOneGroupWithTheirCollateState() throws Exception {
		loadPlan();
		// Only g2 is collated; listRow selects ORD1 on R1/01 from supplier S001-1 at dock 10.
		collate("SelectOneself", g2, "true", "SP-2");

		JSONArray data = result(detailed.SearchKanbanData(webview, listRow("ORD1")))
				.getJSONArray("data");
		// ORD1's two kanbans: PART-1 first, not collated, then g2, collated and not uploaded.
		assertEquals(2, data.length());
		assertEquals("PART-1", data.getJSONObject(0).getString("PART_NO"));
		assertEquals("否", data.getJSONObject(0).getString("COLLATE_FLAG"));
		assertEquals("是", data.getJSONObject(1).getString("COLLATE_FLAG"));
		assertEquals("否", data.getJSONObject(1).getString("UP_FLAG"));
	}

	@Test
	public void collatesAScannedKanbanAndListsIt() throws Exception {
		loadPlan();

		// The first scan of a planned kanban answers resultflag "3".
		JSONObject answer = collate("SelectOneself", g1, "true", "SP-1");
		assertEquals(true, answer.get("states"));
		assertEquals("3", answer.getString("resultflag"));
		collate("SelectOneself", g3, "true", "SP-3");

		JSONObject list = result(scanning.SearchData(webview, args()));
		assertEquals(2, list.getInt("count"));
		JSONArray rows = list.getJSONArray("data");
		// SearchData gives its rows in no fixed order, so both orders are accepted, and ORD2 is
		// looked up on whichever row holds PART-3.
		String parts = rows.getJSONObject(0).getString("PART_NO") + rows.getJSONObject(1).getString("PART_NO");
		assertTrue(parts.equals("PART-1PART-3") || parts.equals("PART-3PART-1"));
		assertEquals("ORD2", rows.getJSONObject(parts.startsWith("PART-3") ? 0 : 1).getString("ORDER_NO"));
		// CheckCreateFile counts the results not yet exported or cleared.
		assertEquals(2, result(scanning.CheckCreateFile(webview, args())).getInt("count"));
	}

	@Test
	public void selectOneselfAnswersByWhatIsKnownOfTheKanban() throws Exception {
		loadPlan();
		// Empty GUID, PART-9 and order kanban 9: a kanban that is not in the plan.
		JSONObject unplanned = kanban("", "H=PART-9", "K=9");
		collate("SelectOneself", g1, "true", "SP-1");

		// Scanning an already collated kanban again answers "2".
		assertEquals("2", collate("SelectOneself", g1, "true", "SP-1").getString("resultflag"));
		// With LOGINSTATE "true", an unplanned kanban is refused with states false and a message.
		JSONObject unknown = collate("SelectOneself", unplanned, "true", "SP-9");
		assertEquals(false, unknown.get("states"));
		assertEquals("没有检测到该看板的最新信息，请重新下载信息后继续操作。", unknown.getString("msg"));

		// With LOGINSTATE "false" the same kanban is accepted ("3"), then counted as a repeat
		// ("2"). Once it is recorded, LOGINSTATE "true" answers "1" instead of refusing. Only g1
		// and this kanban are stored, hence the count of 2.
		assertEquals("3", collate("SelectOneself", unplanned, "false", "SP-9").getString("resultflag"));
		assertEquals("2", collate("SelectOneself", unplanned, "false", "SP-9").getString("resultflag"));
		assertEquals("1", collate("SelectOneself", unplanned, "true", "SP-9").getString("resultflag"));
		assertEquals(2, result(scanning.CheckCreateFile(webview, args())).getInt("count"));
	}

	@Test
	public void updateDataRewritesAnExistingResultOrAddsOne() throws Exception {
		loadPlan();

		// On a kanban with no result, UpdateData answers count 0 and adds one; a second call
		// answers count 1 and rewrites that row, so the list holds one row with SP-2b.
		JSONObject added = collate("UpdateData", g2, "true", "SP-2");
		assertEquals(true, added.get("states"));
		assertEquals(0, added.getInt("count"));
		assertEquals(1, collate("UpdateData", g2, "true", "SP-2b").getInt("count"));

		JSONObject list = result(scanning.SearchData(webview, args()));
		assertEquals(1, list.getInt("count"));
		assertEquals("SP-2b", list.getJSONArray("data").getJSONObject(0).getString("SUPPLIER_PART_NO"));
	}

	@Test
	public void deleteResultUndoesChosenScansOrAll() throws Exception {
		// A fresh plug-in with nothing stored still answers states true for the empty list.
		assertEquals(true, result(new CompareScanningPlugin().DeleteResult(webview, args("[]"))).get("states"));
		loadPlan();
		collate("SelectOneself", g1, "true", "SP-1");
		collate("SelectOneself", g2, "true", "SP-2");
		collate("SelectOneself", g3, "true", "SP-3");

		// The eight fields that pick out g2's result.
		JSONObject chosen = new JSONObject().put("DOCK_CODE", "10").put("ORDER_NO", "ORD1").put("PART_NO", "PART-2")
				.put("ORDER_KANBAN_NO", "2").put("SUPPLIER_PART_NO", "SP-2").put("SUPPLIER_CODE", "S001")
				.put("SUPPLIER_PLANT", "1").put("SHIPPING_DOCK", "D01");
		assertEquals(true, result(scanning.DeleteResult(webview, args(new JSONArray().put(chosen).toString()))).get("states"));
		JSONArray left = result(scanning.SearchData(webview, args())).getJSONArray("data");
		assertEquals(2, left.length());
		assertNotEquals("PART-2", left.getJSONObject(0).getString("PART_NO"));
		assertNotEquals("PART-2", left.getJSONObject(1).getString("PART_NO"));

		// An empty list undoes every scan, so nothing is left to export.
		assertEquals(true, result(scanning.DeleteResult(webview, args("[]"))).get("states"));
		assertEquals(0, result(scanning.CheckCreateFile(webview, args())).getInt("count"));
	}

	@Test
	public void uploadSendsPlannedResultsThenMarksAndClearsThem() throws Exception {
		loadPlan();
		collate("SelectOneself", g1, "true", "SP-1");
		collate("SelectOneself", g2, "true", "SP-2");
		// An offline scan of an unplanned kanban: it is stored but not in the plan.
		collate("SelectOneself", kanban("", "H=PART-9", "K=9"), "false", "SP-9");

		JSONObject upload = result(scanning.UpLoadData(webview, args()));
		assertEquals(true, upload.get("states"));
		// Only the 2 planned results are sent; the unplanned one stays out of the gzip-Base64
		// payload.
		assertEquals(2, upload.getInt("count"));
		JSONArray payload = new JSONArray(GZIP.unCompress(upload.getString("data")));
		assertEquals("G1", payload.getJSONObject(0).getString("KANBAN_GUID"));
		assertEquals("u1", payload.getJSONObject(1).getString("COLLATE_USER"));

		// Run in this order, the calls leave only the GUID-less result (count 1), and g1 still
		// rescans as "2".
		assertEquals(true, result(scanning.UpdateKanbanInfo(webview, args())).get("states"));
		assertEquals(true, result(scanning.DELETEDataHasGuid(webview, args())).get("states"));
		assertEquals(1, result(scanning.CheckCreateFile(webview, args())).getInt("count"));
		assertEquals("2", collate("SelectOneself", g1, "true", "SP-1").getString("resultflag"));

		// DELETEData then clears the rest, the unplanned result included.
		assertEquals(true, result(scanning.DELETEData(webview, args())).get("states"));
		assertEquals(0, result(scanning.CheckCreateFile(webview, args())).getInt("count"));
	}

	@Test
	public void exportsSupplierFileOnlyOrBothFilesAndClears() throws Exception {
		loadPlan();
		collate("SelectOneself", g1, "true", "SP-1");
		collate("SelectOneself", g3, "true", "SP-3");

		// Status "0" writes only the supplier file and keeps both results.
		JSONObject supplierOnly = result(scanning.CreateFile(webview, args("[{\"status\":\"0\"}]")));
		assertEquals(true, supplierOnly.get("states"));
		assertEquals(2, fileLines(webview, "CollateData.supplier").size());
		assertFalse(webview.getActivity().getFileStreamPath("CollateData.tftm").exists());
		assertEquals(2, result(scanning.CheckCreateFile(webview, args())).getInt("count"));

		// On a full disk the answer is the failure message, and both results stay for a later
		// export.
		assertEquals("生成文件失败。", result(scanning.CreateFile(fullDisk(), args("[{\"status\":\"1\"}]"))).getString("msg"));
		assertEquals(2, result(scanning.CheckCreateFile(webview, args())).getInt("count"));

		// Status "1" writes both files and then clears the results.
		assertEquals(true, result(scanning.CreateFile(webview, args("[{\"status\":\"1\"}]"))).get("states"));
		List<String> supplier = fileLines(webview, "CollateData.supplier");
		List<String> tftm = fileLines(webview, "CollateData.tftm");
		assertEquals(2, tftm.size());
		// Each tftm line is the supplier line of the same index, AES-encrypted with the key the
		// test passes.
		assertEquals(supplier.get(0), decrypt(tftm.get(0), "YOUR_AES_KEY_16B"));
		// split drops trailing empty strings, so the 16 fields are counted up to the last
		// non-empty one: 0 is the GUID, 10 the order and 12 the supplier part.
		String[] fields = decrypt(tftm.get(1), "YOUR_AES_KEY_16B").split("\\|");
		assertEquals(16, fields.length);
		assertEquals("G3", fields[0]);
		assertEquals("ORD2", fields[10]);
		assertEquals("SP-3", fields[12]);
		assertEquals(0, result(scanning.CheckCreateFile(webview, args())).getInt("count"));
	}
}
