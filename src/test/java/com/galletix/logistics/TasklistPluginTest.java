/*
 * Exercises TasklistPlugin: loading a gzip plan, summing each order group, keeping the previous
 * plan when a load fails, and SearchWorkData's report of which kinds of results are still unsent.
 * Each test builds its kanbans with the fixture helpers and reads results back through the same
 * plugin, using the compare plugins only to create a collate scan.
 */
package com.galletix.logistics;

import static com.galletix.logistics.Fixtures.*;
import static org.junit.Assert.*;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TasklistPluginTest {
	private final IWebview webview = webview();
	private final TasklistPlugin tasklist = new TasklistPlugin();

	@Test
	public void loadsPlanAndSumsEachOrderGroup() throws Exception {
		// G2 sets Y and G3 sets X, which show up as the stock-up sum of ORD1 and the collate sum
		// of ORD2.
		JSONObject loaded = result(tasklist.InsertData(webview, args(gzip(plan(
				kanban("G1"), kanban("G2", "K=2", "Y=1"), kanban("G3", "M=ORD2", "X=1"))))));
		assertEquals(true, loaded.get("states"));

		JSONObject summary = result(tasklist.SearchData(webview, args()));
		assertEquals(true, summary.get("states"));
		assertEquals(2, summary.getInt("count"));
		JSONArray data = summary.getJSONArray("data");
		JSONObject first = data.getJSONObject(0);
		assertEquals("ORD1", first.getString("ORDER_NO"));
		// A full ship date and time is shown as date plus hours and minutes.
		assertEquals("2026-12-18 09:00", first.getString("NEW_SHIP_PLAN_DATE"));
		assertEquals("2", first.getString("PLAN_SUM"));
		assertEquals("0", first.getString("COLLATE_SUM"));
		assertEquals("1", first.getString("STOCKUP_SUM"));
		JSONObject second = data.getJSONObject(1);
		assertEquals("ORD2", second.getString("ORDER_NO"));
		assertEquals("1", second.getString("PLAN_SUM"));
		assertEquals("1", second.getString("COLLATE_SUM"));

		// Loading a kanban whose Q has only a date shows just that date.
		ok(tasklist.InsertData(webview, args(gzip(plan(kanban("G4", "Q=2026-12-18"))))));
		JSONObject dateOnly = ok(tasklist.SearchData(webview, args())).getJSONArray("data").getJSONObject(0);
		assertEquals("2026-12-18", dateOnly.getString("NEW_SHIP_PLAN_DATE"));
	}

	@Test
	public void failedLoadKeepsThePreviousPlan() throws Exception {
		tasklist.InsertData(webview, args(gzip(plan(kanban("G1"), kanban("G2", "M=ORD2")))));

		// Neither a non-gzip payload nor a plan whose row lacks key Z is loaded, and the two
		// earlier groups stay in place.
		assertEquals(false, result(tasklist.InsertData(webview, args("bm90IGd6aXA="))).get("states"));
		JSONObject missingKey = plan(kanban("G3")).getJSONObject(0);
		missingKey.remove("Z");
		assertEquals(false, result(tasklist.InsertData(webview, args(gzip(plan(kanban("G4"), missingKey))))).get("states"));

		assertEquals(2, result(tasklist.SearchData(webview, args())).getInt("count"));
	}

	@Test
	public void searchWorkDataTellsWhichResultsAreUnsent() throws Exception {
		// With no data loaded, nothing is reported as unsent.
		JSONObject idle = result(tasklist.SearchWorkData(webview, args()));
		assertEquals(true, idle.get("states"));
		assertEquals(false, idle.get("HasCollate"));

		JSONObject first = kanban("G1");
		new CompareDetailedPlugin().GetAllData(webview, args(gzip(plan(first, kanban("G2", "K=2")))));
		// One collate scan makes HasCollate true while stock-up, skid and shipping stay false.
		new CompareScanningPlugin().SelectOneself(webview, args(CollateTest.collateScan(first, "true", "SP-1").toString()));

		JSONObject busy = result(tasklist.SearchWorkData(webview, args()));
		assertEquals(true, busy.get("HasCollate"));
		assertEquals(false, busy.get("HasStockUp"));
		assertEquals(false, busy.get("HasSkid"));
		assertEquals(false, busy.get("HasShip"));
	}
}
