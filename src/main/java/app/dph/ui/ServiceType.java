package app.dph.ui;

public enum ServiceType {
	/**
	 * Each constant carries a fixed string code returned by getCode.
	 */
	Dph("1"), Book("2");

	private final String code;

	private ServiceType(String code) {
		this.code = code;
	}

	public final String getCode() {
		return this.code;
	}

}
