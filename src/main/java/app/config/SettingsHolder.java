package app.config;

import app.logging.LogFactory;
import app.logging.LogTags;

import app.model.AppModel;

/**
 * SettingsHolder.java
 *
 * Holds an {@link AppModel} together with the {@link LogTags} instance
 * obtained for the "common" tag.
 */
public final class SettingsHolder {

    private final AppModel appModel;
    private final LogTags commonSettings;

    /**
     * Initializes the holder.
     *
     * @param appModel AppModel instance to hold
     */
    public SettingsHolder(AppModel appModel) {
        // The "common" tag instance is fetched once here and kept for the holder's lifetime;
        // appModel is stored as given.
        this.commonSettings = LogFactory.get("common");
        this.appModel = appModel;
    }
}
