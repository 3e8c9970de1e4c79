/*
 * Offers a static init entry point whose body does nothing.
 */
package app.support;

public abstract class AppInit {
    public static void init() {
    }
}
