package app.net2;

public abstract class StringUtils {

    /**
     * Returns the text between the first "{" and the next "}". With no "{", the search starts at
     * 0, so "ab}c" gives "ab". With no "}", the input comes back unchanged.
     */
    public static String extractBraceContent(String string) {
        try {
            int startIndex = string.indexOf("{");
            int endIndex = string.indexOf("}", startIndex);
            return string.substring(startIndex + 1, endIndex);
        } catch (Exception e) {
        }
        return string;
    }

    /**
     * Each run of digits becomes one "$", so "a12b3" gives "a$b$".
     */
    public static String replaceDigits(String string) {
        return string.replaceAll("\\d+", "\\$");
    }

    /**
     * A null value becomes "", so a template placeholder can be filled with it.
     */
    public static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
