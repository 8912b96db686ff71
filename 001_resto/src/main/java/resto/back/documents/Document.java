package resto.back.documents;

/** A document as seen by checks that do not depend on its kind. */
public interface Document<I extends DocumentItem> {
    DocumentStatus getStatus();
}
