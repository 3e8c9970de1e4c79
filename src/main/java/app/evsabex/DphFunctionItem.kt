package app.evsabex

import androidx.annotation.DrawableRes

/**
 * One entry of the function grid: which function it opens, its title, its drawable, and the icon
 * name that the saved menu carried (empty for built-in entries).
 */
data class DphFunctionItem(
    val id: MenuItemId,
    val title: String,
    @DrawableRes val iconRes: Int,
    val icon: String
)
