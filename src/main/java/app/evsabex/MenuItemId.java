/*
 * Fixed set of menu function ids, each paired with a string label that getLabel returns. There are
 * 25 constants with distinct labels, and ID_UNDEFINED comes last.
 */
package app.evsabex;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MenuItemId {
    ID_AIR_ZONE("airZone"),
    ID_SPOT_ZONE("spotZone"),
    ID_HSR_ZONE("hsrZone"),
    ID_REVENUE("incomeWeb"),
    ID_MY_PROJECT("myProject"),
    ID_MIDDLE_FEE("introducer"),
    ID_WALLET("wallet"),
    ID_PROMOTE_FEE("moreIncomeVideo"),
    ID_TUTORIAL("tutorial"),
    ID_NOTIFICATION("notification"),
    ID_SKILL("expertise"),
    ID_176_CHAT("chat176"),
    ID_POLICY_PROMOTION("policyPromotion"),
    ID_SIMULATOR("simulator"),
    ID_INSPECTION("inspection"),
    ID_BID_DATA("bidData"),
    ID_BLACK_LIST("blackList"),
    ID_USE_SILVER("useSilver"),
    ID_QUERY_SILVER("querySilver"),
    ID_QUERY_PHONE("queryPhone"),
    ID_INSURANCE("insurance"),
    ID_DRIVER_LINE("line"),
    ID_BANK_ACCOUNT("account"),
    ID_OUTER_GUIDE("outerGuide"),
    ID_UNDEFINED("undefined");

    /**
     * Holds every constant in declaration order as a Kotlin EnumEntries list, built once from
     * values() when the class initializes.
     */
    private static final EnumEntries<MenuItemId> byLabel = EnumEntriesKt.enumEntries(values());
    private final String label;

    MenuItemId(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }
}
