package resto.db.upgrade;

import java.io.StringReader;
import java.io.StringWriter;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import resto.RestoException;
import resto.db.Guid;

/**
 * One element of an object's XML in the form {@link resto.db.XMLConverter} writes, edited in place
 * without the object's class: upgrade scripts and replication adapters change stored or incoming
 * XML of classes that may have changed since. Child elements are properties (a path joins names
 * with "/"), {@code <i>} children are collection items, {@code <k>}/{@code <v>} pairs map entries,
 * {@code null="true"} marks null and {@code cls} the class of a reference or of a subclass value.
 */
public class XMLValue {
    private static final String NULL = "null";
    private static final String CLS = "cls";
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneId.systemDefault());
    private static final ThreadLocal<DocumentBuilder> BUILDER = ThreadLocal.withInitial(() -> {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            return factory.newDocumentBuilder();
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    });
    private static final ThreadLocal<Transformer> TRANSFORMER = ThreadLocal.withInitial(() -> {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            return transformer;
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    });

    @NotNull
    private final Element element;

    protected XMLValue(@NotNull Element element) {
        this.element = element;
    }

    /** The root element of the XML text. */
    @NotNull
    public static XMLValue fromOuterXml(@NotNull String xml) {
        return new XMLValue(parse(xml));
    }

    /** A detached reference to the entity, e.g. for {@link #setCollectionValue}. */
    @NotNull
    public static XMLValue newReferenceValue(@NotNull XMLEntity entity) {
        XMLValue value = new XMLValue(BUILDER.get().newDocument().createElement("r"));
        value.setReferenceValue(entity);
        return value;
    }

    @NotNull
    static Element parse(@NotNull String xml) {
        try {
            Document document = BUILDER.get().parse(new InputSource(new StringReader(xml)));
            return document.getDocumentElement();
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Cannot parse XML: %s", xml.length() > 2000 ? xml.substring(0, 2000) : xml);
        }
    }

    // --- properties ---

    /** The first child element named so, or null. */
    @Nullable
    public XMLValue tryGetChild(@NotNull String name) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return new XMLValue((Element) node);
            }
        }
        return null;
    }

    /** The property at the path ("a/b"), or null if some step is missing. */
    @Nullable
    public XMLValue tryGetProperty(@NotNull String path) {
        XMLValue value = this;
        for (String name : path.split("/")) {
            value = value.tryGetChild(name);
            if (value == null) {
                return null;
            }
        }
        return value;
    }

    @NotNull
    public XMLValue getProperty(@NotNull String path) {
        XMLValue value = tryGetProperty(path);
        if (value == null) {
            throw RestoException.format("Property '%s' not found in %s", path, this);
        }
        return value;
    }

    /** The function's result for the property at the path; null if it is missing or null. */
    @Nullable
    public <T> T tryGetPropertyValue(@NotNull String path, @NotNull Function<XMLValue, T> getter) {
        XMLValue value = tryGetProperty(path);
        return value == null || value.isNull() ? null : getter.apply(value);
    }

    /** Whether the child exists (a null value counts). */
    public boolean hasProperty(@NotNull String name) {
        return tryGetChild(name) != null;
    }

    /** Whether the property at the path exists (a null value counts). */
    public boolean containsProperty(@NotNull String path) {
        return tryGetProperty(path) != null;
    }

    /** Whether the child is missing or null. */
    public boolean isPropertyNull(@NotNull String name) {
        XMLValue child = tryGetChild(name);
        return child == null || child.isNull();
    }

    /** Adds the child, which must not exist yet. */
    @NotNull
    public XMLValue createProperty(@NotNull String name) {
        if (hasProperty(name)) {
            throw RestoException.format("Property '%s' already exists in %s", name, this);
        }
        return createPropertyUnchecked(name);
    }

    /** Appends a child even if one of that name exists (map keys and values, items). */
    @NotNull
    public XMLValue createPropertyUnchecked(@NotNull String name) {
        element.removeAttribute(NULL);
        return new XMLValue((Element) element.appendChild(element.getOwnerDocument().createElement(name)));
    }

    /** The existing child, else a new one. */
    @NotNull
    public XMLValue tryCreateProperty(@NotNull String name) {
        XMLValue child = tryGetChild(name);
        return child != null ? child : createPropertyUnchecked(name);
    }

    @NotNull
    public XMLValue getOrCreateProperty(@NotNull String name) {
        return tryCreateProperty(name);
    }

    /** The child; when it is missing or null, it is created and given its value by {@code init}. */
    @NotNull
    public XMLValue getOrCreateProperty(@NotNull String name, @NotNull Consumer<XMLValue> init) {
        XMLValue child = tryGetChild(name);
        if (child == null || child.isNull()) {
            child = child == null ? createPropertyUnchecked(name) : child;
            init.accept(child);
        }
        return child;
    }

    /** The child; when it is missing or null, it gets the text. */
    @NotNull
    public XMLValue getOrCreateProperty(@NotNull String name, @Nullable String defaultValue) {
        return getOrCreateProperty(name, child -> child.setStringValue(defaultValue));
    }

    /** Removes the child, which must exist. */
    public void deleteProperty(@NotNull String name) {
        if (!tryDeleteProperty(name)) {
            throw RestoException.format("Property '%s' not found in %s", name, this);
        }
    }

    /** Removes the child if it exists; returns whether it did. */
    public boolean tryDeleteProperty(@NotNull String name) {
        XMLValue child = tryGetChild(name);
        if (child != null) {
            child.deleteFromParent();
        }
        return child != null;
    }

    public void deleteFromParent() {
        if (element.getParentNode() != null) {
            element.getParentNode().removeChild(element);
        }
    }

    /** Appends a child holding a copy of the value's content and attributes. */
    public void addElementContentAndAttributes(@NotNull String name, @NotNull XMLValue value) {
        createPropertyUnchecked(name).copyFrom(value.element);
    }

    // --- scalars ---

    public boolean isNull() {
        return "true".equals(element.getAttribute(NULL));
    }

    /** Drops the content and attributes and marks the value null. */
    public void makeNull() {
        clear();
        element.setAttribute(NULL, "true");
    }

    /** The text content, whatever the value (a null value gives ""). */
    @NotNull
    public String getText() {
        return element.getTextContent();
    }

    @Nullable
    public String getStringValue() {
        return isNull() ? null : element.getTextContent();
    }

    /** Replaces the content with the text; null makes the value null. */
    public void setStringValue(@Nullable String value) {
        if (value == null) {
            makeNull();
        } else {
            clear();
            element.setTextContent(value);
        }
    }

    public boolean getBooleanValue() {
        return Boolean.parseBoolean(getText().trim());
    }

    public void setBooleanValue(boolean value) {
        setStringValue(String.valueOf(value));
    }

    public void setIntValue(int value) {
        setStringValue(String.valueOf(value));
    }

    @Nullable
    public Date getDateValue() {
        String text = getStringValue();
        return text == null || text.isBlank() ? null : Date.from(OffsetDateTime.parse(text.trim()).toInstant());
    }

    public void setDateValue(@Nullable Date value) {
        setStringValue(value == null ? null : DATE_FORMAT.format(value.toInstant()));
    }

    @Nullable
    public Guid getGuidValue() {
        String text = getStringValue();
        return text == null || text.isBlank() ? null : Guid.parseUUID(text.trim());
    }

    /** The {@code id} child's value. */
    @Nullable
    public Guid getId() {
        XMLValue id = tryGetChild("id");
        return id == null ? null : id.getGuidValue();
    }

    public void setId(@NotNull Guid id) {
        tryCreateProperty("id").setStringValue(id.format());
    }

    /** The {@code cls} attribute: the class of a reference or of a value of a subclass. */
    @Nullable
    public String getConcreteClassName() {
        return element.hasAttribute(CLS) ? element.getAttribute(CLS) : null;
    }

    /** A reference to the entity; null makes the value null. */
    public void setReferenceValue(@Nullable XMLEntity entity) {
        if (entity == null) {
            makeNull();
        } else {
            setReferenceValue(entity.getId(), entity.getEntityRecordClassName());
        }
    }

    public void setReferenceValue(@NotNull Guid id, @NotNull String className) {
        setStringValue(id.format());
        element.setAttribute(CLS, className);
    }

    // --- collections and maps ---

    /**
     * The {@code <i>} items. Removing one from the list removes it from the XML; the items are
     * live, so editing them edits the XML.
     */
    @NotNull
    public List<XMLValue> getCollectionValue() {
        List<XMLValue> items = children();
        return new AbstractList<>() {
            @Override
            public XMLValue get(int index) {
                return items.get(index);
            }

            @Override
            public int size() {
                return items.size();
            }

            @Override
            public XMLValue remove(int index) {
                XMLValue item = items.remove(index);
                item.deleteFromParent();
                return item;
            }
        };
    }

    /** Replaces the content with one {@code <i>} per value, each a copy of its content and attributes. */
    public void setCollectionValue(@NotNull Collection<XMLValue> values) {
        List<Element> copies = copies(values);
        clear();
        for (Element copy : copies) {
            createPropertyUnchecked("i").copyFrom(copy);
        }
    }

    /** The {@code <k>}/{@code <v>} pairs in document order; keys and values are live. */
    @NotNull
    public Map<XMLValue, XMLValue> getMapValue() {
        Map<XMLValue, XMLValue> map = new LinkedHashMap<>();
        List<XMLValue> children = children();
        for (int i = 0; i + 1 < children.size(); i += 2) {
            map.put(children.get(i), children.get(i + 1));
        }
        return map;
    }

    /** Replaces the content with a {@code <k>}/{@code <v>} pair per entry, copies of the entry's values. */
    public void setMapValue(@NotNull Map<XMLValue, XMLValue> map) {
        List<Element> keys = copies(map.keySet());
        List<Element> values = copies(map.values());
        clear();
        for (int i = 0; i < keys.size(); i++) {
            createPropertyUnchecked("k").copyFrom(keys.get(i));
            createPropertyUnchecked("v").copyFrom(values.get(i));
        }
    }

    // --- text ---

    /** This element as XML text. */
    @NotNull
    public String getXml() {
        try {
            StringWriter writer = new StringWriter();
            TRANSFORMER.get().transform(new DOMSource(element), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    @Override
    public String toString() {
        return getXml();
    }

    // --- internals ---

    @NotNull
    private List<XMLValue> children() {
        List<XMLValue> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add(new XMLValue((Element) node));
            }
        }
        return children;
    }

    /** Detached copies, taken before this element is cleared (the values may be its own children). */
    @NotNull
    private static List<Element> copies(@NotNull Collection<XMLValue> values) {
        List<Element> copies = new ArrayList<>();
        for (XMLValue value : values) {
            copies.add((Element) value.element.cloneNode(true));
        }
        return copies;
    }

    private void clear() {
        while (element.getFirstChild() != null) {
            element.removeChild(element.getFirstChild());
        }
        NamedNodeMap attributes = element.getAttributes();
        while (attributes.getLength() > 0) {
            element.removeAttribute(attributes.item(0).getNodeName());
        }
    }

    private void copyFrom(@NotNull Element source) {
        Document document = element.getOwnerDocument();
        NamedNodeMap attributes = source.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            element.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        for (Node node = source.getFirstChild(); node != null; node = node.getNextSibling()) {
            element.appendChild(document.importNode(node, true));
        }
    }
}
