/*
 * Persists DocumentType values through the shared EnumStringType.
 */
package resto.back.documents;

import resto.db.hibernate.type.EnumStringType;

public class DocumentTypeMapping extends EnumStringType<DocumentType> {
    public DocumentTypeMapping() {
        super(DocumentType.class);
    }
}
