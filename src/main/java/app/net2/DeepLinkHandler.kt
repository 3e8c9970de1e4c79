/*
 * Turns deep-link URIs and intents into a Bundle holding a "page" string and a "param" JSON
 * string. resolveDeepLink checks the host against two domain strings from resources. Links with a
 * "p" query are parsed locally by parseDirectQuery, other links on those hosts go to the remote
 * UrlParser through resolveViaParser, and any other host gives null. parseInJsonOrNull reads the
 * same two keys from an "injson" query, and extractBundleFromIntent copies them from intent
 * extras. The local parsers catch exceptions and return null rather than throwing.
 */
package app.net2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.C_2
import androidx.lifecycle.z_2
import com.appsflyer.deeplink.DeepLink
import org.json.JSONObject
import t8.a0_2
import t8.g_2

/**
 * Appsflyer Deep Link 串接處理
 * */
abstract class DeepLinkHandler {

    /**
     * 由 Deep Link 取得目標網址後，建立 Page、Param 放到Bundle
     * */
    companion object {

        private val router: C_2 = C_2(null)

        /**
         * Readable from outside but set only inside this class; it starts as the same object as
         * router.
         */
        var observer: z_2 = router
            private set

        /**
         * Takes the page from "p", or from "page" when "p" is absent. Every other query key,
         * "page" included, is copied into param, and only "p" is skipped. Example: ?p=home&id=5
         * gives page "home" and param {"id":"5"}.
         */
        private fun parseDirectQuery(uri: Uri): Bundle? = try {
            val bundle = Bundle()
            val paramObj = JSONObject()

            val pageName: String? = uri.getQueryParameter("p")
                ?: uri.getQueryParameter("page")

            // With neither key there is no page to route to, so no Bundle is built.
            if (pageName == null) return null

            for (key in uri.queryParameterNames) {
                if (key == "p") continue
                paramObj.put(key, uri.getQueryParameter(key))
            }

            bundle.putString("page", pageName)
            bundle.putString("param", paramObj.toString())
            bundle

        } catch (e: Exception) {
            null
        }

        /**
         * The "injson" query must hold a JSON object with a "page" string and a "parajson" object.
         * Each parajson key is written over the optional "param" object, so parajson wins on
         * duplicate keys. Example: param {"a":1} and parajson {"a":2,"b":3} give {"a":2,"b":3}. A
         * missing page or parajson, or bad JSON, falls to the catch and gives null.
         */
        private fun parseInJson(uri: Uri): Bundle? = try {
            val injsonStr = uri.getQueryParameter("injson")
            if (injsonStr != null) {
                val injObj = JSONObject(injsonStr)
                val bundle = Bundle()
                val paramObj = injObj.optJSONObject("param") ?: JSONObject()
                val pageName = injObj.getString("page")
                val paraObj = injObj.getJSONObject("parajson")

                for (key in paraObj.keys()) {
                    paramObj.put(key, paraObj[key])
                }

                bundle.putString("page", pageName)
                bundle.putString("param", paramObj.toString())
                bundle
            } else null
        } catch (e: Exception) {
            null
        }

        /**
         * A Failure from the parser becomes null through getOrNull, so the caller can't tell a
         * network error from a format error.
         */
        private suspend fun resolveViaParser(uri: Uri): Bundle? =
            UrlParser().requestParseResult(uri).getOrNull() as Bundle?

        private fun hostMatches(host: String?, domain: String): Boolean =
            host != null && (host.equals(domain, ignoreCase = true)
                    || host.endsWith(".$domain", ignoreCase = true))

        /**
         * 直接由 Injson 字串解析 Bundle
         */
        fun parseInJsonOrNull(uri: Uri?): Bundle? {
            if (uri == null) return null
            return parseInJson(uri)
        }

        /**
         * 由 Intent Extras 取得 page / param 組成 Bundle
         */
        fun extractBundleFromIntent(intent: Intent?): Bundle? {
            if (intent == null) return null

            // For any non-null intent a Bundle is returned, even when both extras are missing; the
            // missing values are stored as null.
            val bundle = Bundle()
            val page = intent.getStringExtra("page")
            val param = intent.getStringExtra("param")
            bundle.putString("page", page)
            bundle.putString("param", param)

            return bundle
        }

        /**
         * Hosts must equal a configured domain or be a subdomain of it. Links carrying "p" are parsed locally without a network
         * call; other links on these hosts, including ones with only "page", go to the remote
         * parser. Branch order matters: the "p" cases must come first.
         */
        suspend fun resolveDeepLink(context: Context, uri: Uri?): Bundle? {
            return g_2.g(a0_2.b()) {
                if (uri == null) return@g null

                when {
                    // hostMatches accepts the exact domain or a host ending in "." plus the
                    // domain, ignoring case, so a host that only contains the domain text
                    // elsewhere does not match.
                    hostMatches(uri.host, context.getString(R.string.deep_link_domain))
                            && uri.getQueryParameter("p") != null ->
                        parseDirectQuery(uri)

                    hostMatches(uri.host, context.getString(R.string.deep_up_domain))
                            && uri.getQueryParameter("p") != null ->
                        parseDirectQuery(uri)

                    // Whatever the remote parser yields, null included, is returned as it is.
                    hostMatches(uri.host, context.getString(R.string.deep_link_domain)) ->
                        resolveViaParser(uri)

                    hostMatches(uri.host, context.getString(R.string.deep_up_domain)) ->
                        resolveViaParser(uri)

                    else -> null
                }
            }
        }

        /**
         * Hands the link to the object that observer also starts as.
         */
        fun routeDeepLink(link: DeepLink) {
            router.l(link)
        }

        /**
         * Matches hosts by substring.
         */
        fun isOwnHost(context: Context, uri: Uri?): Boolean {
            // Unlike hostMatches, this check is case-sensitive and also accepts hosts that contain
            // the domain text anywhere.
            if (uri == null) return false
            return (
                    uri.host?.contains(context.getString(R.string.deep_link_domain)) == true
                            || uri.host?.contains(context.getString(R.string.deep_up_domain)) == true
                    )
        }

        /**
         * Checks only that the extra exists; its value may still be null.
         */
        fun hasPageExtra(intent: Intent?): Boolean =
            intent?.hasExtra("page") == true
    }
}
