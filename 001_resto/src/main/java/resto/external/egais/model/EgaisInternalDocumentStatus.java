package resto.external.egais.model;

/** The state of a document exchanged with the alcohol accounting system, as the server tracks it. */
public enum EgaisInternalDocumentStatus {
}
