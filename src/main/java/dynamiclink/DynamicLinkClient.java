package dynamiclink;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

public abstract class DynamicLinkClient {
    public static synchronized DynamicLinkClient getDefaultInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    /**
     * Returns the component registered for this class on the given app. The cast depends on that
     * registration.
     */
    public static synchronized DynamicLinkClient getInstance(FirebaseApp firebaseApp) {
        return (DynamicLinkClient) firebaseApp.get(DynamicLinkClient.class);
    }

    public abstract Task getDynamicLink(Intent intent);
}
