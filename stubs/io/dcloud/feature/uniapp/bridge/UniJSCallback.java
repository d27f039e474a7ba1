// Stand-in for the uni-app runtime: a JS callback handed to a module method.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
	/** Calls back to JS; the callback ends. */
	void invoke(Object data);

	/** Calls back to JS; the callback stays for later calls. */
	void invokeAndKeepAlive(Object data);
}
