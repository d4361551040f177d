/*
 * Callback that receives a changed key together with a string value.
 */
package app.callback;

public interface ChangeListener {
	public void onChanged(String key, String value);
}
