/*
 * Immutable options for a language identifier: a confidence threshold and an executor, either of
 * which may be null. Instances come from Builder.build, and equals and hashCode compare both
 * fields so options with equal settings match.
 */
package app.langid2;

import java.util.concurrent.Executor;

import common.ObjectUtils;

public class IdentifierOptions {

    /**
     * Built from a fresh Builder, so both fields are null here.
     */
    public static final IdentifierOptions defaultOptions = new Builder().build();

    private final Float confidenceThreshold;
    private final Executor executor;

    public Float getConfidenceThreshold() {
        return confidenceThreshold;
    }

    public Executor getExecutor() {
        return executor;
    }

    IdentifierOptions(Float f, Executor executor, BuilderToken unused) {
        this.confidenceThreshold = f;
        this.executor = executor;
    }

    public static class Builder {
        private Float confidenceThreshold;
        private Executor executor;

        public IdentifierOptions build() {
            IdentifierOptions options = new IdentifierOptions(confidenceThreshold, executor, null);
            return options;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IdentifierOptions)) {
            return false;
        }
        IdentifierOptions other = (IdentifierOptions) obj;
        return ObjectUtils.equal(other.confidenceThreshold, confidenceThreshold)
                && ObjectUtils.equal(other.executor, executor);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping the two consistent when options
        // are used as map keys.
        return ObjectUtils.hash(confidenceThreshold, executor);
    }
}
