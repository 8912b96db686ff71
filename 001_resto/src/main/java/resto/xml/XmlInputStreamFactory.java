/*
 * Creates StAX readers over input streams from one shared factory that is configured once, turning
 * the checked creation failure into an unchecked one.
 */
package resto.xml;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

/** Readers of request bodies; DTDs and external entities are refused. */
public final class XmlInputStreamFactory {
    private static final XMLInputFactory FACTORY = XMLInputFactory.newFactory();

    static {
        // Both properties are set in the static block before any reader exists, so every reader
        // from this factory has DTD support and external entities turned off.
        FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    }

    private XmlInputStreamFactory() {
    }

    @NotNull
    public static XMLStreamReader createReader(@NotNull InputStream is) {
        try {
            return FACTORY.createXMLStreamReader(is);
        } catch (XMLStreamException e) {
            // The XMLStreamException is kept as the cause, and callers need not declare a checked
            // exception.
            throw RestoException.wrap(e).format("Cannot read XML");
        }
    }
}
