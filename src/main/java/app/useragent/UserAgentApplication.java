/*
 * Builds the user agent once, at class load, from the http.agent system property followed by a
 * fixed suffix.
 */
package app.useragent;

import android.app.Application;

public abstract class UserAgentApplication extends Application {
   private static String userAgent = System.getProperty("http.agent") + " unknown/unknown";

   public static String getUserAgent() {
      return userAgent;
   }
}
