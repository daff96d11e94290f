/* Stand-in for the outside library io.skylite.compliance (no registry serves it): an invalid rule, import or policy. */
package io.skylite.compliance;

/** An invalid rule, import or policy; an argument error, so the REST layer answers 400. */
public class ComplianceException extends IllegalArgumentException {
    public ComplianceException(String message) {
        super(message);
    }
}
