package app.net2

/** A web page tab of the settings screen: its tab name, URL and the POST body template sent to it. */
data class UrlPage(val name: String, val url: String, val data: String)
