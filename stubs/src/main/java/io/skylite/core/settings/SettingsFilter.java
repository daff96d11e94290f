/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.settings;

public class SettingsFilter {
}
