// Stand-in for the hybrid-app runtime's web view handle (the runtime is not available here):
// only the member the plug-ins call.
package io.dcloud.common.DHInterface;

import android.app.Activity;

public interface IWebview {
	/** The activity that shows the page calling the plug-in. */
	Activity getActivity();
}
