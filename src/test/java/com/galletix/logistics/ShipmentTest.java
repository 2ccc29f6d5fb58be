/*
 * Drives a truck's shipment through ShipmentScanningPlugin and ShipmentDetailedPlugin. InsertData
 * downloads the kanbans of one arrival date, route and sequence. The PlanPart_ calls scan, undo
 * and force-load kanbans, the SearchOverflow calls leave them behind, and CreateFile, UpLoad,
 * UpdateShipData and the delete calls hand the loading on and clear it. A fresh seven-kanban plan
 * is built before each test, and each test follows one sequence of calls, checking counts, flags
 * and messages after each step.
 */
package com.galletix.logistics;

import static com.galletix.logistics.Fixtures.*;
import static org.junit.Assert.*;

import io.dcloud.common.DHInterface.IWebview;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Shipping: the shipment plan, one truck's loading, scans, overflow, export and upload. */
@RunWith(RobolectricTestRunner.class)
public class ShipmentTest {
	private final IWebview webview = webview();
	private final ShipmentScanningPlugin scanning = new ShipmentScanningPlugin();
	/**
	 * Rebuilt before each test, because some tests change rows (Q, U) or add rows to the plan
	 * before loading.
	 */
	private JSONObject g1, g2, g3, g4, g5, g6, g7;
	private JSONArray plan;

	/**
	 * Truck R1/01 arriving on 2026-12-18: skid SKA (G1, G2, stocked up), G3 without a skid, and the
	 * mixed skid SKB (G4 here, G5 on another truck). G6 arrives the next day, G7 on truck 02.
	 */
	@Before
	public void makePlan() throws Exception {
		// O is the skid number, and P gives each kanban's place on the mixed skid SKB. Y=1 is set
		// on G1 and G2 only; G4 has a skid but no Y, and SearchSKIDFLAG refuses it.
		g1 = kanban("G1", "O=SKA", "W=1", "Y=1");
		g2 = kanban("G2", "H=PART-2", "K=2", "O=SKA", "W=1", "Y=1");
		g3 = kanban("G3", "H=PART-3", "K=3");
		g4 = kanban("G4", "H=PART-4", "K=4", "M=ORD2", "O=SKB", "P=1", "W=1");
		// G5 is on route R9 and arrives on 2026-12-10, yet it is downloaded because it shares skid
		// SKB with G4.
		g5 = kanban("G5", "H=PART-5", "K=5", "M=ORD2", "O=SKB", "P=2", "W=1", "R=R9", "T=2026-12-10 10:00:00");
		g6 = kanban("G6", "H=PART-6", "K=6", "T=2026-12-19 09:00:00");
		g7 = kanban("G7", "H=PART-7", "K=7", "S=02");
		plan = plan(g1, g2, g3, g4, g5, g6, g7);
	}

	private JSONObject download(JSONArray kanbans, String arrivalDate) throws Exception {
		// The argument is the JSON text of an array: the gzip plan, the arrival date as yyyyMMdd,
		// route, sequence and user.
		return result(scanning.InsertData(webview, args(args(gzip(kanbans), arrivalDate, "R1", "01", "u1").toString())));
	}

	private void loadTruck() throws Exception {
		assertEquals(true, download(plan, "20261218").get("states"));
	}

	/** A scanned kanban as the loading page passes it: the eight keys plus the given fields. */
	private static JSONArray shipKey(JSONObject kanban, String... fields) throws Exception {
		// stockUpKeys yields B C D G H K L M, the same order as names.
		JSONArray keys = stockUpKeys(kanban);
		JSONObject key = new JSONObject();
		String[] names = {"SUPPLIER_CODE", "SUPPLIER_PLANT", "SHIPPING_DOCK", "DOCK_CODE", "PART_NO", "ORDER_KANBAN_NO",
				"INVOICE_NO", "ORDER_NO"};
		for (int i = 0; i < names.length; i++) {
			key.put(names[i], keys.getString(i));
		}
		// Extra fields come as name, value pairs; an odd count would throw on the missing value.
		for (int i = 0; i < fields.length; i += 2) {
			key.put(fields[i], fields[i + 1]);
		}
		return args(new JSONArray().put(key).toString());
	}

	private void scanSkid(JSONObject kanban, String skidNo) throws Exception {
		// An empty skid number scans a kanban that has no skid.
		ok(scanning.PlanPart_6_updata(webview, shipKey(kanban, "SKID_NO", skidNo, "loginUser", "u1")));
	}

	private Object scannedCount(JSONObject kanban) throws Exception {
		// Returned as Object because "val" is the string "0" before any scan and a number after,
		// as the tests compare.
		return ok(scanning.PlanPart_1_search(webview, shipKey(kanban))).get("val");
	}

	/** The GUIDs loaded on the truck, as the upload payload lists them, sorted. */
	private String loaded() throws Exception {
		// Column A of each payload row is the GUID. Sorting makes the check independent of row
		// order.
		JSONArray rows = new JSONArray(GZIP.unCompress(ok(scanning.UpLoad(webview, args())).getString("data")));
		String[] guids = new String[rows.length()];
		for (int i = 0; i < rows.length(); i++) {
			guids[i] = rows.getJSONObject(i).getString("A");
		}
		Arrays.sort(guids);
		return String.join(" ", guids);
	}

	@Test
	public void listsTheShipmentPlanByGroupRouteAndKanban() throws Exception {
		ShipmentDetailedPlugin detailed = new ShipmentDetailedPlugin();
		ok(detailed.GetAllData(webview, args(gzip(plan))));

		JSONObject all = ok(detailed.SearchListData(webview, args()));
		// Groups are order plus route and sequence: ORD1 R1/01 (G1, G2, G3, G6) gives PLAN_SUM
		// "4", ORD2 R1/01 holds G4, ORD2 R9 holds G5, and ORD1 R1/02 holds G7, for a count of 4.
		assertEquals(4, all.getInt("count"));
		assertEquals("4", all.getJSONArray("data").getJSONObject(0).getString("PLAN_SUM"));
		JSONObject byRoute = ok(detailed.SearchListDataRoute(webview, route("R1", "02")));
		assertEquals(1, byRoute.getInt("count"));

		loadTruck();
		// ORD1 on R1/01 lists four kanbans. The first, stocked up and on the truck, is "欠" until
		// scanned, and the fourth is "否".
		JSONArray kanbans = ok(detailed.SearchKanbanData(webview, listRow("ORD1")))
				.getJSONArray("data");
		assertEquals(4, kanbans.length());
		assertEquals("是", kanbans.getJSONObject(0).getString("STOCKUP_FLAG"));
		assertEquals("欠", kanbans.getJSONObject(0).getString("SHIPPING_FLAG"));
		assertEquals("否", kanbans.getJSONObject(3).getString("SHIPPING_FLAG"));
	}

	@Test
	public void aDateOnlyPlanDateIsListedAsItIs() throws Exception {
		// Q is given without a time on G7; the first listed group must carry it unchanged.
		g7.put("Q", "2026-12-18");
		ShipmentDetailedPlugin detailed = new ShipmentDetailedPlugin();
		ok(detailed.GetAllData(webview, args(gzip(plan))));

		JSONObject first = ok(detailed.SearchListData(webview, args())).getJSONArray("data").getJSONObject(0);
		assertEquals("2026-12-18", first.getString("NEW_SHIP_PLAN_DATE"));
	}

	@Test
	public void shipmentListCountsUndoneAndLeftBehindKanbansAsNotShipped() throws Exception {
		// G1's scan also covers G2 on skid SKA, G3's scan is undone, and G4 is left behind. The
		// plan is then reloaded, and the first row counts 2 shipped while the second counts 0.
		loadTruck();
		scanSkid(g1, "SKA");
		scanSkid(g3, "");
		ok(scanning.PlanPart_2_delete(webview, shipKey(g3)));
		ok(scanning.SearchOverflow_taptwo(webview, shipKey(g4)));
		ShipmentDetailedPlugin detailed = new ShipmentDetailedPlugin();
		ok(detailed.GetAllData(webview, args(gzip(plan))));

		JSONArray orders = ok(detailed.SearchListDataRoute(webview, route("R1", "01"))).getJSONArray("data");
		assertEquals("2", orders.getJSONObject(0).getString("SHIPPING_SUM"));
		assertEquals("0", orders.getJSONObject(1).getString("SHIPPING_SUM"));
	}

	@Test
	public void downloadsOneTrucksLoadingWithItsWholeMixedSkid() throws Exception {
		JSONObject answer = download(plan, "20261218");
		assertEquals(true, answer.get("states"));
		// An empty msg means no warning. G6 arrives after the window and G7 is sequence 02, so
		// five rows are loaded.
		assertEquals("", answer.getString("msg"));
		assertEquals(5, ok(scanning.checkupload(webview, args())).getInt("count"));
		assertEquals("G1 G2 G3 G4 G5", loaded());
		assertEquals(0, ok(scanning.SearchInitialize(webview, args())).getInt("count"));

		StockUpPlugin stockUp = new StockUpPlugin();
		// Stocking G3 up after the download makes SearchInitialize report one row.
		stockUp.KanbanScanProcess(webview, stockUpScan(g3, "u1"));
		stockUp.StockUpToSkid(webview, args(args("u1")));
		assertEquals(1, ok(scanning.SearchInitialize(webview, args())).getInt("count"));
	}

	@Test
	public void arrivalWindowRunsFrom0830ToTheNextDays0830() throws Exception {
		// The 08:29 and 08:30 edges on both days. E1 is before the window and E4 starts the next
		// one, so the second download lists only E4: a download replaces the truck's earlier
		// loading.
		JSONArray edges = plan(kanban("E1", "T=2026-12-18 08:29:00"), kanban("E2", "K=2", "T=2026-12-18 08:30:00"),
				kanban("E3", "K=3", "T=2026-12-19 08:29:00"), kanban("E4", "K=4", "T=2026-12-19 08:30:00"));
		download(edges, "20261218");
		assertEquals("E2 E3", loaded());
		download(edges, "20261219");
		assertEquals("E4", loaded());
	}

	@Test
	public void downloadWarnsOfAnEarlierTruckAndOfAnEmptyOne() throws Exception {
		// G0 is the R1/00 truck, planned for 06:00 and arriving at 08:00, before the window. The
		// answer is states false with a warning, yet G1 and G3 are loaded.
		JSONObject earlier = kanban("G0", "H=PART-0", "K=10", "Q=2026-12-18 06:00:00", "S=00", "T=2026-12-18 08:00:00");
		JSONObject warned = download(plan(g1, g3, earlier), "20261218");
		assertEquals(false, warned.get("states"));
		assertEquals("检测到系统中存在计划在此便次之前到达的便次。", warned.getString("msg"));
		assertEquals(2, ok(scanning.checkupload(webview, args())).getInt("count"));

		// No row of the plan falls between 2026-12-17 08:30 and 2026-12-18 08:30, so the answer is
		// states true with a message.
		JSONObject empty = download(plan, "20261217");
		assertEquals(true, empty.get("states"));
		assertEquals("没有查询到该便次卡车的订单记录，请确认。", empty.getString("msg"));

		// A row with only column A makes states the string "error".
		assertEquals("error", download(new JSONArray().put(new JSONObject().put("A", "G9")), "20261218").get("states"));
	}

	@Test
	public void showDataCountsSkidsAndKanbansPerOrderGroup() throws Exception {
		loadTruck();
		JSONObject before = ok(scanning.showData(webview, args()));
		// Before any scan: ORD1 plans G1, G2, G3, with 2 stocked up on skid SKA and 1 without a
		// skid. ORD2's G4 and G5 share the mixed skid SKB, and U is "N" by default, giving
		// ORDER_TYPE "2".
		assertEquals(5, before.getInt("count"));
		JSONArray groups = before.getJSONArray("data");
		assertEquals(2, groups.length());
		JSONObject order1 = groups.getJSONObject(0);
		assertEquals("ORD1", order1.getString("ORDER_NO"));
		assertEquals("2", order1.getString("ORDER_TYPE"));
		assertEquals("3", order1.getString("PLAN_NUM"));
		assertEquals("2", order1.getString("STOCKUP_NUM"));
		assertEquals(1, order1.getInt("STOCKUP_SKID_NUM"));
		assertEquals(1, order1.getInt("NO_SCAN_NUM"));
		assertEquals(0, order1.getInt("SCAN_SKID_NUM"));
		JSONObject order2 = groups.getJSONObject(1);
		assertEquals("2", order2.getString("PLAN_NUM"));
		assertEquals("2", order2.getString("MIXSKID_FLAG"));
		assertEquals(1, order2.getInt("STOCKUP_SKID_NUM"));

		scanSkid(g1, "SKA");
		JSONObject after = ok(scanning.showData(webview, args()));
		// After SKA is scanned, count falls from 5 to 3, the two scanned kanbans, and ORD1 reports
		// 2 scanned on 1 skid.
		assertEquals(3, after.getInt("count"));
		assertEquals("2", after.getJSONArray("data").getJSONObject(0).getString("SCAN_NUM"));
		assertEquals(1, after.getJSONArray("data").getJSONObject(0).getInt("SCAN_SKID_NUM"));
		assertEquals("0", after.getJSONArray("data").getJSONObject(0).getString("YICHU_FLAG"));
	}

	@Test
	public void showDataFoldsPlannedAndRepeatOrdersIntoOneGroup() throws Exception {
		// U is the order type column; the planned and repeat kinds are expected to make ORDER_TYPE
		// "1".
		g1.put("U", "计划");
		g2.put("U", "计划");
		g3.put("U", "重复");
		g4.put("U", "追加");
		loadTruck();
		JSONArray groups = ok(scanning.showData(webview, args())).getJSONArray("data");
		assertEquals(2, groups.length());
		assertEquals("1", groups.getJSONObject(0).getString("ORDER_TYPE"));
		assertEquals("3", groups.getJSONObject(0).getString("PLAN_NUM"));
		assertEquals(1, groups.getJSONObject(0).getInt("STOCKUP_SKID_NUM"));
	}

	@Test
	public void scansASkidOntoTheTruck() throws Exception {
		loadTruck();
		assertEquals("0", scannedCount(g1));
		// G1's skid is SKA, with no confirm needed. PlanPart_5_select answers "0" and
		// SearchSKIDFLAG "true".
		JSONObject skid = ok(scanning.PlanPart_3_select(webview, shipKey(g1)));
		assertEquals("SKA", skid.getString("val"));
		assertEquals("", skid.getString("confirm"));
		assertEquals("0", ok(scanning.PlanPart_5_select(webview, shipKey(g1))).getString("msg"));
		assertEquals("true", ok(scanning.SearchSKIDFLAG(webview, shipKey(g1))).getString("msg"));

		scanSkid(g1, "SKA");
		// Scanning G1 on SKA also counts G2, its skid mate. G3 is scanned without a skid, and G4
		// stays at "0".
		assertEquals(1, scannedCount(g2));
		scanSkid(g3, "");
		assertEquals(1, scannedCount(g3));
		assertEquals("0", scannedCount(g4));
	}

	@Test
	public void searchSkidFlagAllowsSkidKanbansOnlyOnceStockedUp() throws Exception {
		loadTruck();
		assertEquals("false", ok(scanning.SearchSKIDFLAG(webview, shipKey(g4))).getString("msg"));
		assertEquals("true", ok(scanning.SearchSKIDFLAG(webview, shipKey(g3))).getString("msg"));
		// An unknown part answers states true, with the message in msg.
		assertEquals("没有检测到该看板的最新信息，请重新下载信息后继续操作。",
				ok(scanning.SearchSKIDFLAG(webview, shipKey(kanban("X", "H=PART-9")))).getString("msg"));
	}

	@Test
	public void undoingAScanResetsTheSkidAndDropsAnUnscannedKanban() throws Exception {
		loadTruck();
		scanSkid(g1, "SKA");

		// Undoing G1 resets the whole skid, G2 included, and all 5 rows stay loaded.
		ok(scanning.PlanPart_2_delete(webview, shipKey(g1)));
		assertEquals("0", scannedCount(g2));
		assertEquals(5, ok(scanning.checkupload(webview, args())).getInt("count"));

		// Undoing G3, which was never scanned, drops it from the truck, leaving 4 rows, and a
		// later lookup of G3 asks for a confirm.
		ok(scanning.PlanPart_2_delete(webview, shipKey(g3)));
		assertEquals(4, ok(scanning.checkupload(webview, args())).getInt("count"));
		assertEquals("confirm", ok(scanning.PlanPart_3_select(webview, shipKey(g3))).getString("confirm"));
	}

	@Test
	public void forceLoadsAnUnplannedKanbanOrAWholeSkid() throws Exception {
		// S1 and S2 share skid SKC on sequence 02, so the download leaves both out.
		JSONObject s1 = kanban("S1", "H=PART-8", "K=8", "O=SKC", "S=02");
		JSONObject s2 = kanban("S2", "H=PART-9", "K=9", "O=SKC", "S=02");
		plan.put(s1).put(s2);
		loadTruck();
		JSONObject notLoaded = ok(scanning.PlanPart_3_select(webview, shipKey(g7)));
		assertEquals("confirm", notLoaded.getString("confirm"));

		ok(scanning.PlanPart_4_insert(webview, shipKey(g7, "SKID_NO", "", "loginUser", "u1", "RCV_PLANT_CODE", "R")));
		assertEquals(1, scannedCount(g7));
		// Force-loading S1 with SKC brings S2 along.
		ok(scanning.PlanPart_4_insert(webview, shipKey(s1, "SKID_NO", "SKC", "loginUser", "u1", "RCV_PLANT_CODE", "R")));
		assertEquals(1, scannedCount(s2));
		JSONObject upload = ok(scanning.UpLoad(webview, args()));
		assertEquals(true, upload.get("msg2"));
		// Difference is loaded minus scanned: 5 planned plus 3 forced is 8 rows, with G7, S1 and
		// S2 scanned, so 8 − 3 = 5. msg2 is true here and false in the upload test, where nothing
		// was forced.
		assertEquals("差异箱数(5)", upload.getString("msg1"));
	}

	@Test
	public void overflowChecksTellWhyAKanbanMayNotBeLeftBehind() throws Exception {
		loadTruck();
		JSONObject notOnTruck = result(scanning.SearchOverflow(webview, shipKey(g7)));
		assertEquals(false, notOnTruck.get("states"));
		assertEquals("该看板不是本便出荷，不能溢出", notOnTruck.getString("msg"));

		// A kanban on a mixed skid may be left behind, but the answer carries a warning in msg1.
		JSONObject mixed = ok(scanning.SearchOverflow(webview, shipKey(g4)));
		assertEquals("该看板属于混垛，请确认。", mixed.getString("msg1"));
		assertEquals("", mixed.getString("msg3"));

		JSONObject notLast = result(scanning.SearchOverflow(webview, shipKey(g3)));
		assertEquals(false, notLast.get("states"));
		assertEquals("该溢出订单不是本便次内最后的订单，是否确认溢出？", notLast.getString("msg2"));

		// Once G4 is dropped from the loading, G3 passes, with only msg3 set.
		ok(scanning.PlanPart_2_delete(webview, shipKey(g4)));
		JSONObject onlyOrder = ok(scanning.SearchOverflow(webview, shipKey(g3)));
		assertEquals("该品番在本便次内只有一个订单，是否溢出？", onlyOrder.getString("msg3"));
		assertEquals("", onlyOrder.getString("msg2"));
	}

	@Test
	public void overflowLeavesTheKanbanOrItsSkidBehind() throws Exception {
		loadTruck();
		// Leaving G1 behind takes skid SKA with it, G2 included, so showData counts 5 − 3 = 2
		// rows.
		ok(scanning.SearchOverflow_taptwo(webview, shipKey(g3)));
		ok(scanning.SearchOverflow_taptwo(webview, shipKey(g1)));

		JSONObject board = ok(scanning.showData(webview, args()));
		assertEquals("1", board.getJSONArray("data").getJSONObject(0).getString("YICHU_FLAG"));
		assertEquals(2, board.getInt("count"));

		ok(scanning.PlanPart_4_insert(webview, shipKey(g7, "SKID_NO", "", "loginUser", "u1", "RCV_PLANT_CODE", "R")));
		// The force-loaded G7 is left behind as well, and checkupload reports 5 rows, not 6.
		ok(scanning.SearchOverflow_taptwo(webview, shipKey(g7)));
		assertEquals(5, ok(scanning.checkupload(webview, args())).getInt("count"));
	}

	@Test
	public void exportsTheScannedOrAllRowsAndClearsThem() throws Exception {
		loadTruck();
		scanSkid(g1, "SKA");
		// 5 loaded minus 2 scanned gives a difference of 3.
		assertEquals("差异箱数(3)", ok(scanning.SeachWriteFile(webview, args())).getString("msg1"));
		// The truck record for the export. State "1" writes only scanned rows, and "0" writes
		// every loaded row.
		JSONArray truck = args(new JSONArray().put(new JSONObject().put("guid", "T1").put("time", "2026-12-18 11:00")
				.put("route", "R1").put("seq", "01").put("carno", "CAR9").put("state", "1")).toString());

		ok(scanning.CreateFile(webview, truck));
		List<String> scanned = fileLines(webview, "ShipData.tftm");
		assertEquals(2, scanned.size());
		// The -1 limit keeps trailing empty fields, so all 24 count: 14 is the skid, 17 the user,
		// 19 the truck GUID, 23 the car number.
		String[] fields = decrypt(scanned.get(0), "ENCRYPT_KEY_HERE").split("\\|", -1);
		assertEquals(24, fields.length);
		assertEquals("G1", fields[0]);
		assertEquals("SKA", fields[14]);
		assertEquals("1", fields[16]);
		assertEquals("u1", fields[17]);
		assertEquals("T1", fields[19]);
		assertEquals("CAR9", fields[23]);
		assertEquals(0, ok(scanning.checkupload(webview, args())).getInt("count"));
		// With nothing left, a second export answers states true and a message.
		assertEquals("没有可操作的内容。", ok(scanning.CreateFile(webview, truck)).getString("msg"));

		loadTruck();
		// Edits the JSON text, because the argument holds the truck array as a string.
		truck.put(0, truck.getString(0).replace("\"state\":\"1\"", "\"state\":\"0\""));
		ok(scanning.CreateFile(webview, truck));
		assertEquals(5, fileLines(webview, "ShipData.tftm").size());

		loadTruck();
		// The full disk belongs to another activity, but webview still finds all 5 rows, so
		// nothing was cleared.
		JSONObject fullDisk = result(scanning.CreateFile(fullDisk(), truck));
		assertEquals("生成文件失败。", fullDisk.getString("msg"));
		assertEquals(5, ok(scanning.checkupload(webview, args())).getInt("count"));
	}

	@Test
	public void uploadHandsOnTheLoadingAndKeepsOnlyRowsWithAnError() throws Exception {
		loadTruck();
		// A new plug-in instance sees the same 5 rows, so the loading is not held in the
		// instance's fields.
		assertEquals(5, ok(new ShipmentScanningPlugin().checkupload(webview, args())).getInt("count"));
		scanSkid(g1, "SKA");
		JSONObject upload = ok(scanning.UpLoad(webview, args()));
		assertEquals("差异箱数(3)", upload.getString("msg1"));
		assertEquals("false", upload.getString("msg11"));
		assertEquals(false, upload.get("msg2"));
		// The first payload row is G3, with the user in R and the route in U.
		JSONObject first = new JSONArray(GZIP.unCompress(upload.getString("data"))).getJSONObject(0);
		assertEquals("G3", first.getString("A"));
		assertEquals("u1", first.getString("R"));
		assertEquals("R1", first.getString("U"));

		JSONArray answer = new JSONArray().put(new JSONObject().put("KANBAN_GUID", "G1").put("ERROR_FLAG", "0"))
				.put(new JSONObject().put("KANBAN_GUID", "G3").put("ERROR_FLAG", "2"));
		// UpdateShipData keeps only the row whose ERROR_FLAG is not "0": here G3.
		ok(scanning.UpdateShipData(webview, args(gzip(answer))));
		assertEquals("G3", loaded());

		ok(scanning.UpdataDelete(webview, args()));
		assertEquals(0, ok(scanning.checkupload(webview, args())).getInt("count"));
		loadTruck();
		// After a fresh download, deletezishe also clears all five rows.
		ok(scanning.deletezishe(webview, args()));
		assertEquals(0, ok(scanning.checkupload(webview, args())).getInt("count"));
	}
}
