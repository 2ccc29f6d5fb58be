// Stand-in for the hybrid-app runtime's plug-in base class (the runtime is not available here):
// only the member the plug-ins override.
package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

public class StandardFeature {
	/** Called by the runtime once, when it creates the plug-in. */
	public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
	}
}
