package com.galletix.logistics;

import android.app.Activity;

import io.dcloud.common.DHInterface.IWebview;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Shared fixture code: the page's side of a plug-in call. */
final class Fixtures {
	private Fixtures() {
	}

	/** A web view on a fresh Robolectric activity, as the runtime hands it to a plug-in. */
	static IWebview webview() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		return () -> activity;
	}

	/** An activity whose files all go to a full disk. */
	public static class FullDiskActivity extends Activity {
		@Override
		public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
			return new FileOutputStream("/dev/full");
		}
	}

	/** A web view whose exports fail as on a full disk; the database is the same. */
	static IWebview fullDisk() {
		Activity activity = Robolectric.buildActivity(FullDiskActivity.class).setup().get();
		return () -> activity;
	}

	/** The call's argument array, as the page passes it. */
	static JSONArray args(Object... values) {
		JSONArray array = new JSONArray();
		for (Object value : values) {
			array.put(value);
		}
		return array;
	}

	static JSONObject result(String answer) throws Exception {
		return new JSONObject(answer);
	}

	/** The answer of a call that must succeed. */
	static JSONObject ok(String answer) throws Exception {
		JSONObject result = result(answer);
		org.junit.Assert.assertEquals(answer, true, result.get("states"));
		return result;
	}

	/** Gzip, then Base64 on one line: what `gzip -c | base64 -w0` gives. */
	static String gzip(Object json) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	static final String COLUMNS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	static final String[] DEFAULTS = {"", "S001", "1", "D01", "C001", "R", "10", "PART-1", "10", "K001",
			"1", "INV1", "ORD1", "P01", "", "0", "2026-12-18 09:00:00", "R1", "01", "2026-12-18 10:00:00",
			"N", "01", "0", "0", "0", "0"};

	/**
	 * One kanban row of a download, keys A to Z in AppKanbanInfo's column order; each change is
	 * "LETTER=value", e.g. "H=PART-2" for the part number.
	 */
	static JSONObject kanban(String guid, String... changes) throws Exception {
		JSONObject row = new JSONObject();
		for (int i = 0; i < 26; i++) {
			row.put(COLUMNS.substring(i, i + 1), i == 0 ? guid : DEFAULTS[i]);
		}
		for (String change : changes) {
			row.put(change.substring(0, 1), change.substring(2));
		}
		return row;
	}

	static JSONArray plan(JSONObject... kanbans) {
		return new JSONArray(Arrays.asList(kanbans));
	}

	/** A stock-up scan of a plan row, as KanbanScanProcess reads it. */
	static JSONArray stockUpScan(JSONObject kanban, String user) throws Exception {
		JSONArray scan = new JSONArray();
		for (char key : "BCDEFGHKNLM".toCharArray()) {
			scan.put(kanban.getString(String.valueOf(key)));
		}
		return args(scan.put(user));
	}

	/** The eight keys of a kanban, in the order the stock-up lookups bind them. */
	static JSONArray stockUpKeys(JSONObject kanban) throws Exception {
		JSONArray keys = new JSONArray();
		for (char key : "BCDGHKLM".toCharArray()) {
			keys.put(kanban.getString(String.valueOf(key)));
		}
		return keys;
	}

	/** The eight keys of a kanban as the list pages name them (SupplierCode ... OrderNo). */
	static JSONObject kanbanKey(JSONObject kanban) throws Exception {
		String[] names = {"SupplierCode", "SupplierPlant", "ShippingDock", "DockCode", "PartNo", "OrderKanbanNo",
				"InvoiceNo", "OrderNo"};
		JSONArray keys = stockUpKeys(kanban);
		JSONObject key = new JSONObject();
		for (int i = 0; i < names.length; i++) {
			key.put(names[i], keys.getString(i));
		}
		return key;
	}

	/** The argument of the SearchListDataRoute methods: one route and sequence. */
	static JSONArray route(String route, String seq) throws Exception {
		return args(new JSONArray().put(new JSONObject().put("Route", route).put("Seq", seq)).toString());
	}

	/** The argument of the SearchKanbanData methods: a list row of route R1/01, supplier S001-1, dock 10. */
	static JSONArray listRow(String orderNo) throws Exception {
		return args(new JSONArray().put(new JSONObject().put("ShipDate", "2026-12-18 09:00").put("Route", "R1")
				.put("Seq", "01").put("SupplierCode", "S001").put("SupplierPlant", "1").put("DockCode", "10")
				.put("OrderNo", orderNo)).toString());
	}

	static List<String> fileLines(IWebview webview, String name) throws Exception {
		return Files.readAllLines(webview.getActivity().getFileStreamPath(name).toPath());
	}

	/** Reverses an export line with the key the plug-in used. */
	static String decrypt(String line, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(line)), StandardCharsets.UTF_8);
	}
}
