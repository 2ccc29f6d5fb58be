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
		JSONObject loaded = result(tasklist.InsertData(webview, args(gzip(plan(
				kanban("G1"), kanban("G2", "K=2", "Y=1"), kanban("G3", "M=ORD2", "X=1"))))));
		assertEquals(true, loaded.get("states"));

		JSONObject summary = result(tasklist.SearchData(webview, args()));
		assertEquals(true, summary.get("states"));
		assertEquals(2, summary.getInt("count"));
		JSONArray data = summary.getJSONArray("data");
		JSONObject first = data.getJSONObject(0);
		assertEquals("ORD1", first.getString("ORDER_NO"));
		assertEquals("2026-12-18 09:00", first.getString("NEW_SHIP_PLAN_DATE"));
		assertEquals("2", first.getString("PLAN_SUM"));
		assertEquals("0", first.getString("COLLATE_SUM"));
		assertEquals("1", first.getString("STOCKUP_SUM"));
		JSONObject second = data.getJSONObject(1);
		assertEquals("ORD2", second.getString("ORDER_NO"));
		assertEquals("1", second.getString("PLAN_SUM"));
		assertEquals("1", second.getString("COLLATE_SUM"));
	}
}
