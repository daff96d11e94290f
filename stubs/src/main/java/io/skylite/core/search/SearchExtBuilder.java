/* Stand-in for the host node API (no registry serves it): a named section of a search request's "ext". */
package io.skylite.core.search;

import io.skylite.core.common.io.stream.NamedWriteable;
import io.skylite.core.xcontent.ToXContent;

public abstract class SearchExtBuilder implements NamedWriteable, ToXContent {
}
