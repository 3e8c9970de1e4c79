package app.bid3;

/**
 * Type shared by the two orders NormalOrder and SpecialOrder; the code calls no member through it.
 */
public interface ReassignTask {
}
