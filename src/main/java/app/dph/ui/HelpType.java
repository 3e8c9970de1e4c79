package app.dph.ui;

public enum HelpType {
	/**
	 * Each constant carries a fixed string code returned by getCode.
	 */
	HelpArrive("1"), HelpOnCar("2");

	private final String code;

	private HelpType(String code) {
		this.code = code;
	}

	public final String getCode() {
		return this.code;
	}

}
