package com.galletix.logistics;

import static com.galletix.logistics.Fixtures.*;
import static org.junit.Assert.*;

import io.dcloud.common.DHInterface.IWebview;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StockUploadPluginTest {
	private final IWebview webview = webview();
	private final StockUploadPlugin upload = new StockUploadPlugin();

	/** Loads two kanbans, scans both onto the stock-up list and closes them into one skid. */
	private void stockUpOneSkid(JSONObject... kanbans) throws Exception {
		new TasklistPlugin().InsertData(webview, args(gzip(plan(kanbans))));
		StockUpPlugin stockUp = new StockUpPlugin();
		for (JSONObject kanban : kanbans) {
			assertEquals(true, result(stockUp.KanbanScanProcess(webview, stockUpScan(kanban, "u1"))).get("states"));
		}
		assertEquals(true, result(stockUp.StockUpToSkid(webview, args(args("u1")))).get("states"));
	}

	@Test
	public void exportsEncryptedSkidFileAndClearsSkids() throws Exception {
		stockUpOneSkid(kanban("G1"), kanban("G2", "H=PART-2", "K=2"));

		JSONObject answer = result(upload.CreateFile(webview, args()));
		assertEquals(true, answer.get("states"));
		assertEquals(0, answer.getJSONArray("data").length());

		List<String> lines = fileLines(webview, "SkidData.tftm");
		assertEquals(2, lines.size());
		String[] fields = decrypt(lines.get(0), "ENCRYPT_KEY_PLACEHOLDER").split("\\|", -1);
		assertEquals(15, fields.length);
		assertEquals("S001", fields[0]);
		assertEquals("ORD1", fields[3]);
		assertEquals("01", fields[8]);
		assertFalse(fields[9].isEmpty());
		assertEquals("u1", fields[12]);
		assertEquals("0", fields[14]);
		assertEquals(fields[9], decrypt(lines.get(1), "ENCRYPT_KEY_PLACEHOLDER").split("\\|", -1)[9]);
	}
}
