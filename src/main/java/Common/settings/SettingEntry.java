/*
 * Holds one setting as a key and a value; only the value can change after construction.
 */
package Common.settings;

public final class SettingEntry {
	private String key;
	private String value;
	public SettingEntry(String key, String value) {
		this.key = key;
		this.value = value;
	}
	public final String getKey() {
		
		return this.key;
	}
	public final String getValue() {
		
		return this.value;
	}
	public final void setValue(String value) {
		
		this.value = value;
	}
}
