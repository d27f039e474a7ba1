// Stand-in for the uni-app runtime: the base class of a native module that the runtime loads.
package io.dcloud.feature.uniapp.common;

public class UniModule {
	public UniSDKInstance mUniSDKInstance;

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
}
