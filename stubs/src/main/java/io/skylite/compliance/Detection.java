/* Stand-in for the outside library io.skylite.compliance (no registry serves it): one detected value. */
package io.skylite.compliance;

/** One detected value: its type and its character offsets in the scanned text, end exclusive. */
public record Detection(SensitiveType type, int start, int end) {
}
