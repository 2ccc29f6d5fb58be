// Stand-in for the hybrid-app runtime's JavaScript helpers (the runtime is not available here):
// only the member the plug-ins call.
package io.dcloud.common.util;

import org.json.JSONObject;

public class JSUtil {
	/** Gives the page the object as its JSON text. */
	public static String wrapJsVar(JSONObject value) {
		return value.toString();
	}
}
