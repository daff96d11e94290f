/* Stand-in for the host node API (no registry serves it): an ingest processor changes a document; returning null drops it. */
package io.skylite.core.ingest;

import io.skylite.core.env.Environment;

public interface IngestProcessor {
    IngestDocument execute(IngestDocument document) throws Exception;

    String getType();

    /** What the node hands to ingest plugins. */
    class Parameters {
        public final Environment env;

        public Parameters(Environment env) {
            this.env = env;
        }
    }
}
