package app.renralor;

/**
 * The flag is sent as the record's "reread" value by CountdownRenraLor.
 */
public interface BidActionListener {
    void onBidAction(String key, boolean flag);
}
