/*
 * Pairs a target page name with JSON parameters; hasPage checks the page isn't empty.
 */
package app.net2

import org.json.JSONObject

data class BookIdAvailableResultJumpTab(
    val page: String,
    val param: JSONObject,
) : LinkResult()
{
    val hasPage: Boolean
        get() = page.isNotEmpty()
}
