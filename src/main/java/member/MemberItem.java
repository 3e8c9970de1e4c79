package member;

/**
 * One cell of a payment choice grid: the value reported when it is tapped, its label and its icon.
 */
public class MemberItem {
    final Object id;
    final String title;
    final int iconRes;

    public MemberItem(Object id, String title, int iconRes) {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;
    }
}
