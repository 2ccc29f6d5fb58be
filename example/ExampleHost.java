/*
 * Stands in for the hybrid-app runtime under Robolectric. It maps feature names to class names
 * from the registry XML, then turns each call line into a reflective call of a public method
 * taking (IWebview, JSONArray). Calls for one feature go to one instance, created and started on
 * first use. Each call is echoed with ">" and its answer with "<", and the files directory is
 * dumped at the end.
 */
import android.app.Activity;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The example host: plays the runtime that loads the plug-ins. It reads the plug-in registry, runs
 * each line of a calls file ("Feature Method [JSON arguments]") on one instance per feature and
 * prints the answers, then the files the plug-ins wrote. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// IWebview is used here as a one-method interface, so the lambda hands every plug-in this
		// same activity and its files directory.
		IWebview webview = () -> activity;

		Map<String, String> registry = new HashMap<>();
		NodeList features = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/assets/data/dcloud_properties.xml")).getElementsByTagName("feature");
		for (int i = 0; i < features.getLength(); i++) {
			Element feature = (Element) features.item(i);
			// A feature name that appears twice in the registry keeps the class of its last entry.
			registry.put(feature.getAttribute("name"), feature.getAttribute("value"));
		}

		Map<String, StandardFeature> instances = new HashMap<>();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			// The limit of 3 keeps spaces inside the JSON, so "Feature Method [1, 2]" splits into
			// "Feature", "Method" and "[1, 2]".
			String[] call = line.trim().split("\\s+", 3);
			System.out.println("> " + line.trim());
			String className = registry.get(call[0]);
			if (className == null) {
				System.out.println("< unknown feature " + call[0]);
				continue;
			}
			StandardFeature instance = instances.get(call[0]);
			// Instances are cached by feature name, so state a plug-in keeps in its fields lasts
			// across lines, and onStart runs once before that feature's first call.
			if (instance == null) {
				instance = (StandardFeature) Class.forName(className).getDeclaredConstructor().newInstance();
				instance.onStart(activity, null, new String[0]);
				instances.put(call[0], instance);
			}
			Method method;
			try {
				// A line that gives only a feature looks up "", which no Java method can be named,
				// so it is reported as an unknown method.
				method = instance.getClass().getMethod(call.length > 1 ? call[1] : "", IWebview.class, JSONArray.class);
			} catch (NoSuchMethodException e) {
				System.out.println("< unknown method " + line.trim());
				continue;
			}
			// A call without arguments gets an empty array; argument text that is not a JSON array
			// throws and ends the run.
			JSONArray args = new JSONArray(call.length > 2 ? call[2] : "[]");
			System.out.println("< " + method.invoke(instance, webview, args));
		}

		// File.listFiles gives no set order, so the files may print in any order.
		for (File file : activity.getFilesDir().listFiles()) {
			System.out.println("== file " + file.getName());
			for (String fileLine : Files.readAllLines(file.toPath())) {
				System.out.println(fileLine);
			}
		}
	}
}
