/*
 * Once a receiver is registered through a, each event passed to b becomes a JSON string with name
 * and parameters fields, prefixed with $A$:, and goes to that receiver. Events that arrive before
 * registration are dropped.
 */
package app.analytics4;

import android.os.Bundle;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.crash.g_2;

/**
 * 將 Firebase Analytics 事件序列化後，作為 breadcrumb 交給已註冊的接收者。
 */
public class BreadcrumbAnalyticsListener implements z3.b_2, A3.b_2
{
	private A3.a_2 receiver;

	private static String buildEventJson(final String eventName, final Bundle eventParams)
		throws JSONException
	{
		final JSONObject eventJson = new JSONObject();
		final JSONObject paramsJson = new JSONObject();
		// An empty bundle gives an empty parameters object. A null bundle throws here, and only
		// JSONException is caught in b.
		final Set<String> keyset = eventParams.keySet();
		for(final String paramKey: keyset)
			paramsJson.put(paramKey, eventParams.get(paramKey));
		eventJson.put("name", eventName);
		eventJson.put("parameters", paramsJson);
		return eventJson.toString();
	}

	@Override
	public void a(final A3.a_2 breadcrumbSender)
	{
		this.receiver = breadcrumbSender;
		g_2.f().b("Registered Firebase Analytics event receiver for breadcrumbs");
	}

	@Override
	public void b(final String eventName, final Bundle bundle)
	{
		if(this.receiver != null)
			try
			{
				this.receiver.a("$A$:" + buildEventJson(eventName, bundle));
			}
			catch(final JSONException e)
			{
				// A serialization failure only logs a message, and the event is not sent.
				g_2.f().k("Unable to serialize Firebase Analytics event to breadcrumb.");
			}
	}
}
