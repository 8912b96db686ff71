/*
 * Creates StAX writers over a Writer from one shared factory left at its default settings.
 */
package resto.xml;

import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

/** Writers of response bodies. */
public final class XmlOutputStreamFactory {
    private static final XMLOutputFactory FACTORY = XMLOutputFactory.newFactory();

    private XmlOutputStreamFactory() {
    }

    @NotNull
    public static XMLStreamWriter createWriter(@NotNull Writer writer) {
        try {
            // A creation failure is rethrown as an unchecked RestoException that keeps the
            // XMLStreamException as its cause.
            return FACTORY.createXMLStreamWriter(writer);
        } catch (XMLStreamException e) {
            throw RestoException.wrap(e).format("Cannot write XML");
        }
    }
}
