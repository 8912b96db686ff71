package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A String field holding an XML document: {@link XMLConverter} writes the document's root element
 * itself in place of the field's element (so the field is named as that root) rather than the text
 * escaped, and reads that element back as text. A null value is written as usual.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RawXml {
}
