package app.bulletin;

/**
 * Makes the detail of a stored bulletin from its columns and the driver's answer so far.
 */
public class BulletinMessageFactory {
    public static BulletinMessageDetail create(BulletinMessageBuilder builder, int responseType, String responseData,
                                               boolean answered, String answer) {
        return new BulletinMessageDetail(builder.build(false), responseType, responseData, answered, answer);
    }
}
