/*
 * Tab kinds, where NOT_DEFINE is returned for an invalid tab index.
 */
package app.message;

public enum TabType {
    LOG, AD, BULLETIN, WEB, NOT_DEFINE
}
