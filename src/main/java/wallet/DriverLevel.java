/*
 * Holds a level message and a flag for whether the driver may transact; only the flag has a
 * getter.
 */
package wallet;

public class DriverLevel {

    private String message;
    private boolean txable;

    public DriverLevel(String message, boolean txable) {
        this.message = message;
        this.txable = txable;
    }

    public boolean isTxable() {
        return this.txable;
    }
}
