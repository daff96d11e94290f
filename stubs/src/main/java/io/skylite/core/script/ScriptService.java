/* Stand-in for the host node API (no registry serves it): handed to plugins, not used by this one. */
package io.skylite.core.script;

public class ScriptService {
}
