/*
 * Builds directory names for base, custom and translate models from one shared pattern that
 * differs only in the inserted segment. The base name is package-visible, while the other two are
 * public. Each instance keeps the ModelFileManager it was given.
 */
package app.mlmodel;

import app.logging.TaggedLogger;
import app.mlcommon.ModelFileManager;

public class ModelPaths {
    static final String BASE_MODELS_DIR = String.format("com.google.mlkit.%s.models", "base");
    public static final String CUSTOM_MODELS_DIR = String.format("com.google.mlkit.%s.models", "custom");
    private static final TaggedLogger LOGGER = new TaggedLogger("ModelFileHelper", "");
    public static final String TRANSLATE_MODELS_DIR = String.format("com.google.mlkit.%s.models", "translate");
    private final ModelFileManager modelFileManager;

    public ModelPaths(ModelFileManager modelFileManager) {
        this.modelFileManager = modelFileManager;
    }
}
