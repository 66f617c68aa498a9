/*
 * Declares how a handler for activity results is registered.
 */
package android.support.v4.lib12.activity;

public interface IActivityResultRequest {
	void registerActivityRequestHandler(IActivityResultCallback handler);
}
