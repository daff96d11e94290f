/* Stand-in for the outside library io.skylite.compliance (no registry serves it): a kind of sensitive value. */
package io.skylite.compliance;

/** A kind of sensitive value: a built-in {@link EntityType} or a custom detector named by its rule. */
public interface SensitiveType {

    String name();

    /** The key under which results count this type. */
    String toWire();

    String category();

    /** The type a custom detector finds; its wire name is the rule's name. */
    record Custom(String name) implements SensitiveType {
        @Override
        public String toWire() {
            return name;
        }

        @Override
        public String category() {
            return "custom";
        }
    }
}
