package reserve;

/**
 * Declares a single close operation, with no arguments, for something that can be dismissed.
 */
public interface Dismissible {
    void close();
}
