/* Stand-in for the outside library io.skylite.compliance (no registry serves it): the outcome of one scan. */
package io.skylite.compliance;

import java.util.List;
import java.util.Map;

/**
 * The outcome of one scan: the text with every detection replaced, the counts per type in
 * first-detected order, and the detections in text order.
 */
public record ComplianceResult(String text, Map<SensitiveType, Integer> counts, int total, List<Detection> detections) {

    public boolean hasDetections() {
        return total > 0;
    }
}
