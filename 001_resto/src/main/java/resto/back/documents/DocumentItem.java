package resto.back.documents;

import java.io.Serializable;
import java.util.Comparator;

import resto.db.Guid;

/** A line of a document. */
public interface DocumentItem {
    Comparator<DocumentItem> NUM_COMPARATOR = new NumComparator();

    Guid getId();

    /** The line number within the document. */
    int getNum();

    /** Orders lines by number (the sort of the documents' item lists). */
    class NumComparator implements Comparator<DocumentItem>, Serializable {
        @Override
        public int compare(DocumentItem o1, DocumentItem o2) {
            return Integer.compare(o1.getNum(), o2.getNum());
        }
    }
}
