package io.obronor.ingest.content.ontology;

import io.skylite.core.action.ActionType;

/** Import an ontology into a vocabulary index. Response: {@link OntologyImportResponse}. */
public class OntologyImportAction extends ActionType<OntologyImportResponse> {

    /** Shared instance. */
    public static final OntologyImportAction INSTANCE = new OntologyImportAction();
    /**
     * Transport action name; it must match the name TransportOntologyImportAction registers under.
     */
    public static final String NAME = "cluster:admin/ontology/import";

    private OntologyImportAction() {
        super(NAME, OntologyImportResponse::new);
    }
}
