/*
 * Names the two saved menus, each with a string label. IncomeFragment passes INCOME_MENU_KEY to
 * load its saved list.
 */
package app.evsabex;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MenuKey {
    INCOME_MENU_KEY("incomeMenu"),
    TOOLS_MENU_KEY("toolsMenu");

    private static final EnumEntries<MenuKey> byLabel = EnumEntriesKt.enumEntries(values());
    private final String label;

    MenuKey(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }
}
