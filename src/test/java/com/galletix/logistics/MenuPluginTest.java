/*
 * Checks MenuPlugin's two clean-up calls. DeleteDatabase runs after TasklistPlugin loads a plan,
 * and DeleteOfflineData runs after a collate plan and two scans, one planned and one offline. The
 * outcome is read through the other plug-ins' list and count calls.
 */
package com.galletix.logistics;

import static com.galletix.logistics.Fixtures.*;
import static org.junit.Assert.*;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuPluginTest {
	private final IWebview webview = webview();
	private final MenuPlugin menu = new MenuPlugin();

	@Test
	public void deleteDatabaseClearsAllDataAndFailsWhenNothingIsLeft() throws Exception {
		new TasklistPlugin().InsertData(webview, args(gzip(plan(kanban("G1"), kanban("G2", "K=2")))));

		// The first wipe succeeds; a second wipe, with nothing left, answers states false and a
		// message.
		assertEquals(true, result(menu.DeleteDatabase(webview, args())).get("states"));
		JSONObject again = result(menu.DeleteDatabase(webview, args()));
		assertEquals(false, again.get("states"));
		assertEquals("本地数据清除失败。", again.getString("msg"));

		// A new TasklistPlugin finds no rows afterwards.
		assertEquals(0, result(new TasklistPlugin().SearchData(webview, args())).getInt("count"));
	}

	@Test
	public void deleteOfflineDataDropsScansWithoutKanban() throws Exception {
		JSONObject planned = kanban("G1");
		new CompareDetailedPlugin().GetAllData(webview, args(gzip(plan(planned, kanban("G2", "K=2")))));
		CompareScanningPlugin scanning = new CompareScanningPlugin();
		scanning.SelectOneself(webview, args(CollateTest.collateScan(planned, "true", "SP-1").toString()));
		// An empty GUID and order kanban 9 make this an offline scan of an unplanned kanban.
		scanning.SelectOneself(webview, args(CollateTest.collateScan(kanban("", "K=9"), "false", "SP-1").toString()));
		assertEquals(2, result(scanning.CheckCreateFile(webview, args())).getInt("count"));

		assertEquals(true, result(menu.DeleteOfflineData(webview, args())).get("states"));

		JSONObject left = result(scanning.SearchData(webview, args()));
		// Only the planned scan remains, the one with order kanban "1".
		assertEquals(1, left.getInt("count"));
		assertEquals("1", left.getJSONArray("data").getJSONObject(0).getString("ORDER_KANBAN_NO"));
	}
}
