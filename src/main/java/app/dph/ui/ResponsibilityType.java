/*
 * Four responsibility categories, each fixed to a string code from "1" to "4" that getCode
 * returns.
 */
package app.dph.ui;

public enum ResponsibilityType {
    NoResponsibility("1"),
    Responsibility("2"),
    Other("3"),
    Alert("4");

    private final String code;

    ResponsibilityType(String code) {
        this.code = code;
    }

    public final String getCode() {
        return code;
    }
}
