/*
 * Orders DelegateFactory objects by getPriority, highest first: priorities 1 and 5 give 5 − 1 = 4,
 * so the priority-5 factory sorts first.
 */
package app.langid;

import java.util.Comparator;

public final class PriorityComparator implements Comparator {
    public static final PriorityComparator INSTANCE = new PriorityComparator();

    private PriorityComparator() {
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // Descending by priority
        return ((DelegateFactory) obj2).getPriority() - ((DelegateFactory) obj).getPriority();
    }
}
