/*
 * Exercises StockUploadPlugin's skid list, skid deletion, encrypted skid file export, upload file
 * and payload, and handling of the server's upload reply. Most tests start from closeTwoSkids,
 * which loads a plan through TasklistPlugin and uses StockUpPlugin to close one fresh skid and one
 * reloaded server skid. Exported lines are decrypted with KEY and split on '|' with trailing empty
 * fields kept, so field counts stay exact. Export and both uploads are refused while a server skid
 * is loaded back for adjusting and not yet closed.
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

/** Skids: the skid list, deleting skids, the skid file and the upload. */
@RunWith(RobolectricTestRunner.class)
public class StockUploadPluginTest {
	private static final String KEY = "ENCRYPT_KEY_PLACEHOLDER";
	/**
	 * The message that the export and both uploads return while a loaded-back server skid is still
	 * on the list.
	 */
	private static final String REFUSED = "检测到本机上对服务器已备货货垛的调整未完成，请返回到备货扫描界面确认。";
	private final IWebview webview = webview();
	private final StockUploadPlugin upload = new StockUploadPlugin();
	private final StockUpPlugin stockUp = new StockUpPlugin();
	private JSONObject g1, g2, g4, g5;

	/**
	 * Two skids: a fresh one of G1 and G2, and the server's skid SK1 (G4, G5) loaded back and
	 * closed again under a new number.
	 */
	private void closeTwoSkids() throws Exception {
		g1 = kanban("G1");
		g2 = kanban("G2", "H=PART-2", "K=2");
		g4 = kanban("G4", "H=PART-4", "K=4", "O=SK1");
		g5 = kanban("G5", "H=PART-5", "K=5", "O=SK1");
		new TasklistPlugin().InsertData(webview, args(gzip(plan(g1, g2, g4, g5))));
		stockUp.KanbanScanProcess(webview, stockUpScan(g1, "u1"));
		stockUp.KanbanScanProcess(webview, stockUpScan(g2, "u1"));
		// Each close must succeed, or the later skid counts would be wrong.
		assertEquals(true, result(stockUp.StockUpToSkid(webview, args(args("u1")))).get("states"));
		stockUp.GetStockUpDataFromSkid(webview, args(args("KanbanInfo", "SK1", "u1")));
		assertEquals(true, result(stockUp.StockUpToSkid(webview, args(args("u1")))).get("states"));
	}

	private static JSONObject title(JSONObject skids, int index) throws Exception {
		return skids.getJSONArray("data").getJSONObject(index).getJSONObject("TITLE");
	}

	@Test
	public void exportsEncryptedSkidFileAndClearsSkids() throws Exception {
		closeTwoSkids();
		// A webview with a full disk makes the export fail, and both skids are still listed
		// afterwards.
		assertEquals(false, result(upload.CreateFile(fullDisk(), args())).get("states"));
		assertEquals(2, ok(upload.LoadPage(webview, args())).getJSONArray("data").length());

		JSONObject answer = result(upload.CreateFile(webview, args()));
		assertEquals(true, answer.get("states"));
		// A successful export returns an empty skid list, so the exported skids are cleared.
		assertEquals(0, answer.getJSONArray("data").length());

		List<String> lines = fileLines(webview, "SkidData.tftm");
		// One encrypted line per kanban row, four in all; the first has 15 fields, and the third,
		// from the reloaded skid, carries SK1 in field 10.
		assertEquals(4, lines.size());
		String[] fields = decrypt(lines.get(0), KEY).split("\\|", -1);
		assertEquals(15, fields.length);
		assertEquals("S001", fields[0]);
		assertEquals("ORD1", fields[3]);
		assertEquals("PART-1", fields[5]);
		assertEquals("01", fields[8]);
		assertTrue(fields[9].endsWith("PART-11"));
		assertEquals("u1", fields[12]);
		assertEquals("0", fields[14]);
		assertEquals("SK1", decrypt(lines.get(2), KEY).split("\\|", -1)[10]);
	}

	@Test
	public void exportAndUploadsWaitForAPendingSkidAdjustment() throws Exception {
		closeTwoSkids();
		stockUp.GetStockUpDataFromSkid(webview, args(args("KanbanInfo", "SK1", "u1")));

		// Each of the three calls is refused with the same message, and neither output file is
		// created.
		for (String answer : new String[] {upload.CreateFile(webview, args()), upload.UploadData(webview, args("u9")),
				upload.UploadDataNew(webview, args("u9"))}) {
			assertEquals(false, result(answer).get("states"));
			assertEquals(REFUSED, result(answer).getString("msg"));
		}
		assertFalse(webview.getActivity().getFileStreamPath("SkidData.tftm").exists());
		assertFalse(webview.getActivity().getFileStreamPath("Temp.txt").exists());
	}

	@Test
	public void aFreshScanAfterAFreshSkidHoldsBackNoExportOrUpload() throws Exception {
		g1 = kanban("G1");
		g2 = kanban("G2", "H=PART-2", "K=2");
		new TasklistPlugin().InsertData(webview, args(gzip(plan(g1, g2))));
		stockUp.KanbanScanProcess(webview, stockUpScan(g1, "u1"));
		ok(stockUp.StockUpToSkid(webview, args(args("u1"))));
		stockUp.KanbanScanProcess(webview, stockUpScan(g2, "u1"));

		// A plain scan left on the list after closing a fresh skid does not block export or
		// upload; only a pending server skid adjustment does.
		ok(upload.UploadData(webview, args("u9")));
		ok(upload.UploadDataNew(webview, args("u9")));
		ok(upload.CreateFile(webview, args()));
	}

	@Test
	public void listsSkidsAndDeletesThemWithTheSkidsSplitOffTheSameOldSkid() throws Exception {
		closeTwoSkids();

		JSONObject skids = result(upload.LoadPage(webview, args()));
		assertEquals(true, skids.get("states"));
		assertEquals(2, skids.getJSONArray("data").length());
		// Each skid title shows the supplier code suffixed with -1 and counts two kanbans.
		assertEquals("S001-1", title(skids, 0).getString("SUPPLIER_CODE"));
		assertEquals(2, title(skids, 0).getInt("NUM"));
		assertEquals(2, title(skids, 1).getInt("NUM"));

		// Skid order is not fixed, so the fresh skid is found by an empty OLD_SKID_NO on its first
		// row.
		int fresh = skids.getJSONArray("data").getJSONObject(0).getJSONArray("CONTENT").getJSONObject(0)
				.getString("OLD_SKID_NO").isEmpty() ? 0 : 1;
		// Targets G4 in the skid split off SK1; deleting it leaves only the fresh skid.
		JSONObject key = kanbanKey(g4).put("SkidNo", title(skids, 1 - fresh).getString("SKID_NO")).put("OldSkidNo", "SK1");
		JSONObject left = result(upload.DeleteSkid(webview, args(new JSONArray().put(key).toString())));
		assertEquals(true, left.get("states"));
		assertEquals(1, left.getJSONArray("data").length());
		assertEquals(title(skids, fresh).getString("SKID_NO"), title(left, 0).getString("SKID_NO"));

		// An empty array clears every remaining skid, and a new plugin instance also succeeds on
		// an empty list.
		assertEquals(0, result(upload.DeleteSkid(webview, args("[]"))).getJSONArray("data").length());
		assertEquals(true, result(new StockUploadPlugin().DeleteSkid(webview, args("[]"))).get("states"));
	}

	@Test
	public void uploadWritesTempFileAndHandsOnTheGzipPayload() throws Exception {
		closeTwoSkids();

		JSONObject written = result(upload.UploadData(webview, args("u9")));
		assertEquals(true, written.get("states"));
		assertTrue(written.getString("filePath").endsWith("/Temp.txt"));
		List<String> lines = fileLines(webview, "Temp.txt");
		assertEquals(4, lines.size());
		// Row order varies, so G5's line is either the fourth or the second; its 16 fields carry
		// SK1 at index 11 and the uploading user u9 at index 14.
		String last = decrypt(lines.get(3), KEY);
		String[] fields = (last.startsWith("G5|") ? last : decrypt(lines.get(1), KEY)).split("\\|", -1);
		assertEquals(16, fields.length);
		assertEquals("G5", fields[0]);
		assertEquals("SK1", fields[11]);
		assertEquals("u9", fields[14]);

		JSONObject sent = result(upload.UploadDataNew(webview, args("u9")));
		assertEquals(true, sent.get("states"));
		// The payload is gzip-compressed JSON with letter keys; for G1, N keeps the scanning user
		// u1 and O holds the uploading user u9.
		JSONArray payload = new JSONArray(GZIP.unCompress(sent.getString("data")));
		assertEquals(4, payload.length());
		JSONObject first = payload.getJSONObject(payload.getJSONObject(0).getString("A").equals("G1") ? 0 : 2);
		assertEquals("G1", first.getString("A"));
		assertEquals("PART-1", first.getString("G"));
		assertEquals("u1", first.getString("N"));
		assertEquals("u9", first.getString("O"));
	}

	@Test
	public void uploadAfterKeepsOnlyTheRejectedSkids() throws Exception {
		closeTwoSkids();
		JSONArray payload = new JSONArray(GZIP.unCompress(result(upload.UploadDataNew(webview, args("u9"))).getString("data")));
		JSONArray accepted = new JSONArray();
		JSONArray rejected = new JSONArray();
		for (int i = 0; i < payload.length(); i++) {
			JSONObject row = payload.getJSONObject(i);
			// Rows with an empty L came from the fresh skid; the server reply accepts them under
			// SV1 and rejects the SK1 rows with ErrMessage 3.
			if (row.getString("L").isEmpty()) {
				accepted.put(new JSONObject().put("KanbanGuid", row.getString("A")).put("SkidNo", "SV1")
						.put("MixskidFlag", "0").put("ErrMessage", "0"));
			} else {
				rejected.put(new JSONObject().put("KanbanGuid", row.getString("A")).put("ErrMessage", "3"));
			}
		}
		JSONObject server = new JSONObject().put("Ret", "1").put("SkidInfo", new JSONArray()
				.put(new JSONObject().put("ErrMessage", "0").put("KanbanInfo", accepted))
				.put(new JSONObject().put("ErrMessage", "E").put("KanbanInfo", rejected)));

		// A partial upload reports states false, keeps only the rejected skid and marks its rows
		// with ERR_FLAG 3.
		JSONObject after = result(upload.UploadAfter(webview, args(gzip(server))));
		assertEquals(false, after.get("states"));
		assertEquals("部分货垛数据上传成功。\n存在因错误无法上传的看板，请点击看板数据确认错误详细内容。", after.getString("msg"));
		JSONArray left = after.getJSONArray("data");
		assertEquals(1, left.length());
		assertEquals("3", left.getJSONObject(0).getJSONArray("CONTENT").getJSONObject(0).getString("ERR_FLAG"));

		// G1 is now on server skid SV1, so rescanning it asks to adjust that skid.
		JSONObject rescan = result(stockUp.KanbanScanProcess(webview, stockUpScan(g1, "u1")));
		assertEquals("KanbanInfo", rescan.getString("SkidAdjust"));
		assertEquals("SV1", rescan.getString("OriginalSkidNo"));
	}

	@Test
	public void uploadAfterReportsTheServersVerdict() throws Exception {
		// Each entry holds Ret, the expected states and the expected message; 0 succeeds with an
		// empty message, 2 and 9 fail with their own messages.
		String[][] verdicts = {{"0", "true", ""}, {"2", "false", "本次货垛因错误无法上传。请点击看板数据确认错误详细内容。"},
				{"9", "false", "货垛数据上传失败，请检查网络或稍后重试，如仍旧失败请使用生成文件功能并手动在TOMS系统中上传。"}};
		for (String[] verdict : verdicts) {
			JSONObject server = new JSONObject().put("Ret", verdict[0]).put("SkidInfo", new JSONArray());
			JSONObject after = result(upload.UploadAfter(webview, args(gzip(server))));
			assertEquals(verdict[1], after.get("states").toString());
			assertEquals(verdict[2], after.getString("msg"));
		}
		// A reply that is not gzip data fails, and so does a skid entry without a KanbanInfo
		// array; LoadPage still works afterwards.
		assertEquals(false, result(upload.UploadAfter(webview, args("bm90IGd6aXA="))).get("states"));
		JSONObject noKanbans = new JSONObject().put("Ret", "0")
				.put("SkidInfo", new JSONArray().put(new JSONObject().put("ErrMessage", "0")));
		assertEquals(false, result(upload.UploadAfter(webview, args(gzip(noKanbans)))).get("states"));
		ok(upload.LoadPage(webview, args()));
	}
}
