package resto.db;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.google.common.primitives.Primitives;
import com.google.common.reflect.TypeToken;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.metadata.ClassMetaData;
import resto.db.metadata.ClassResolver;
import resto.utils.math.Decimal;

/**
 * The one XML form of objects: stored entities (table {@code entity}, XML columns), remote calls,
 * replication and the upgrade scripts all read and write it.
 * <ul>
 * <li>A value is an element; a whole document has the root {@code <r>}.</li>
 * <li>An object has one child element per persistent field (see {@link ClassMetaData}), named as
 * the field. Scalars are text (dates as {@code yyyy-MM-dd'T'HH:mm:ss.SSSXXX}, numbers plain, byte
 * arrays Base64, classes by their simple name).</li>
 * <li>null is an empty element with {@code null="true"}; an absent element means "not stored" and
 * reads as the field's {@code @Default*} value, else as the object was constructed.</li>
 * <li>Collection and array items are {@code <i>} children; map entries are {@code <k>} and
 * {@code <v>} pairs.</li>
 * <li>A root cached entity inside a value is its id as text, with {@code cls} its class, unless the
 * {@link EntitiesCutoffStrategy} writes it whole (read, a new one may come whole); so is an entity
 * met again in the same document (a cycle). Any other value
 * carries {@code cls} (the simple class name) where its class differs from the declared one.</li>
 * </ul>
 */
public enum XMLConverter {
    INSTANCE;

    private static final String ROOT = "r";
    private static final String ITEM = "i";
    private static final String KEY = "k";
    private static final String VALUE = "v";
    private static final String CLS = "cls";
    private static final String NULL = "null";

    /** Arguments of remote calls: a root cached entity is read whole where it comes whole, else as its reference. */
    private static final EntitiesCutoffStrategy REFERENCES = (cls, depth) -> false;

    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneId.systemDefault());

    /** Values written as text: how to write and how to read each class. */
    private static final Map<Class<?>, Scalar> SCALARS = new HashMap<>();

    static {
        scalar(String.class, s -> s);
        scalar(Boolean.class, s -> Boolean.valueOf(s.trim()));
        scalar(Character.class, s -> s.charAt(0));
        scalar(Byte.class, s -> Byte.valueOf(s.trim()));
        scalar(Short.class, s -> Short.valueOf(s.trim()));
        scalar(Integer.class, s -> Integer.valueOf(s.trim()));
        scalar(Long.class, s -> Long.valueOf(s.trim()));
        scalar(Float.class, s -> Float.valueOf(s.trim()));
        scalar(Double.class, s -> Double.valueOf(s.trim()));
        scalar(BigInteger.class, s -> new BigInteger(s.trim()));
        scalar(UUID.class, s -> UUID.fromString(s.trim()));
        scalar(LocalDate.class, s -> LocalDate.parse(s.trim()));
        scalar(LocalTime.class, s -> LocalTime.parse(s.trim()));
        scalar(LocalDateTime.class, s -> LocalDateTime.parse(s.trim()));
        scalar(Instant.class, s -> Instant.parse(s.trim()));
        scalar(Duration.class, s -> Duration.parse(s.trim()));
        SCALARS.put(BigDecimal.class, new Scalar(v -> ((BigDecimal) v).toPlainString(), s -> new BigDecimal(s.trim())));
        SCALARS.put(Decimal.class, new Scalar(Object::toString, s -> Decimal.valueOf(new BigDecimal(s.trim()))));
        SCALARS.put(Guid.class, new Scalar(v -> ((Guid) v).format(), Guid::parseUUID));
        SCALARS.put(Date.class, new Scalar(v -> DATE_FORMAT.format(((Date) v).toInstant()),
                s -> Date.from(OffsetDateTime.parse(s.trim(), DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant())));
        SCALARS.put(byte[].class, new Scalar(v -> Base64.getEncoder().encodeToString((byte[]) v),
                s -> Base64.getDecoder().decode(s.trim())));
        SCALARS.put(Locale.class, new Scalar(v -> ((Locale) v).toLanguageTag(), s -> Locale.forLanguageTag(s.trim())));
        SCALARS.put(Class.class, new Scalar(v -> classResolver().getName((Class<?>) v), s -> classResolver().forName(s.trim())));
    }

    private static void scalar(@NotNull Class<?> cls, @NotNull Function<String, Object> parse) {
        SCALARS.put(cls, new Scalar(Object::toString, parse));
    }

    private final XMLInputFactory inputFactory;
    private final XMLOutputFactory outputFactory = XMLOutputFactory.newFactory();
    /** The persistent fields of each class with their declared types resolved against the class. */
    private final Map<Class<?>, List<Slot>> slots = new ConcurrentHashMap<>();
    private final Map<Class<?>, Map<Field, Slot>> slotsByField = new ConcurrentHashMap<>();

    XMLConverter() {
        inputFactory = XMLInputFactory.newFactory();
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    }

    // ---- documents: <r>, the value itself whole

    /** The document of the value: the root element {@code <r>}, the value whole. */
    @NotNull
    public String getXml(@NotNull Type type, @Nullable Object value) {
        StringWriter writer = new StringWriter();
        serialize(writer, type, value);
        return writer.toString();
    }

    /** Writes the document of the value (see {@link #getXml}). */
    public void serialize(@NotNull Writer writer, @NotNull Type type, @Nullable Object value) {
        try {
            XMLStreamWriter w = outputFactory.createXMLStreamWriter(writer);
            writeElement(w, ROOT, type, value, EntitiesCutoffStrategies.getByValueCachedEntityStrategy(), 0, newIdentitySet());
            w.flush();
        } catch (XMLStreamException e) {
            throw RestoException.wrap(e).format("Cannot write %s", value);
        }
    }

    /** Reads a document; references resolve through the entity manager. */
    public <T> T fromXmlString(@NotNull Class<T> cls, @NotNull String xml) {
        return fromXmlString(cls, xml, null, EntitiesCutoffStrategies.getByValueCachedEntityStrategy());
    }

    /**
     * Reads a document. With a context, references resolve through it (entities read or made in
     * it, then the entity manager, else uninitialized stand-ins), and an entity read whole fills
     * the stand-in made for its id earlier.
     */
    public <T> T fromXmlString(@NotNull Class<T> cls, @NotNull String xml, @Nullable UpdatableConversionContext context,
                               @NotNull EntitiesCutoffStrategy strategy) {
        return cls.cast(read(xml, cls, context, strategy));
    }

    /** Reads a document of a type that may have type arguments, such as a map of lists (see {@link #fromXmlString}). */
    @Nullable
    public Object read(@NotNull String xml, @NotNull Type type, @Nullable UpdatableConversionContext context,
                       @NotNull EntitiesCutoffStrategy strategy) {
        try {
            XMLStreamReader r = inputFactory.createXMLStreamReader(new StringReader(xml));
            r.nextTag();
            return readElement(r, type, new Reading(context), strategy, 0);
        } catch (XMLStreamException | RuntimeException e) {
            throw RestoException.wrap(e).format("Cannot read %s from %s", rawType(type).getSimpleName(), StringUtils.abbreviate(xml, 2000));
        }
    }

    // ---- values inside a stream (remote calls): root cached entities as the strategy cuts them

    /**
     * Writes the value as the element {@code name}; root cached entities are written whole or as
     * references as the strategy says, and whole when wrapped in {@link ByValue}.
     */
    public void write(@NotNull XMLStreamWriter writer, @NotNull String name, @NotNull Type type, @Nullable Object value,
                      @NotNull EntitiesCutoffStrategy strategy) {
        try {
            writeElement(writer, name, type, value, strategy, 0, newIdentitySet());
        } catch (XMLStreamException e) {
            throw RestoException.wrap(e).format("Cannot write %s", name);
        }
    }

    /**
     * Reads the value of the element the reader stands on (its start), leaving the reader on its
     * end; references resolve through the context (see {@link #fromXmlString}), so that the values
     * of one call may refer to an entity that another of them brings whole.
     */
    @Nullable
    public Object read(@NotNull XMLStreamReader reader, @NotNull Type type, @NotNull UpdatableConversionContext context) {
        try {
            return readElement(reader, type, new Reading(context), REFERENCES, 0);
        } catch (XMLStreamException e) {
            throw RestoException.wrap(e).format("Cannot read %s", reader.getLocalName());
        }
    }

    // ---- copies

    /**
     * A copy of the value as writing and reading its document would give, made in memory: root
     * cached entities inside it stay the same instances (but for those copied in the same graph).
     */
    @SuppressWarnings("unchecked")
    public <T> T deepClone(@Nullable T value) {
        return value == null ? null : (T) new Copying().copy(TypesUtil.getDataClass(value), value, true);
    }

    /** Deep copies of the values (see {@link #deepClone}), made in parallel. */
    @NotNull
    public <T> Collection<T> deepCloneParallel(@NotNull Collection<T> values, boolean preserveOrder) {
        return preserveOrder
                ? values.parallelStream().map(this::deepClone).collect(Collectors.toList())
                : values.parallelStream().unordered().map(this::deepClone).collect(Collectors.toCollection(ConcurrentLinkedQueue::new));
    }

    /** Overwrites every persistent field of the target with a deep copy of the source's. */
    public void copyInto(@NotNull Object source, @NotNull Object target) {
        Copying copying = new Copying();
        copying.copies.put(source, target);
        copying.copyFields(unproxy(source), target);
    }

    // ---- writing

    /** @param written the entities written whole so far: met again, they are written as references */
    private void writeElement(@NotNull XMLStreamWriter w, @NotNull String name, @NotNull Type type, @Nullable Object value,
                              @NotNull EntitiesCutoffStrategy strategy, int depth, @NotNull Set<Object> written) throws XMLStreamException {
        w.writeStartElement(name);
        if (value instanceof ByValue) {
            value = ((ByValue<?>) value).value();
            type = typeArgument(type, ByValue.class, 0);
            strategy = EntitiesCutoffStrategies.getByValueCachedEntityStrategy();
            depth = 0;
        }
        writeContent(w, type, value, strategy, depth, written);
        w.writeEndElement();
    }

    private void writeContent(@NotNull XMLStreamWriter w, @NotNull Type type, @Nullable Object value,
                              @NotNull EntitiesCutoffStrategy strategy, int depth, @NotNull Set<Object> written) throws XMLStreamException {
        if (value == null) {
            w.writeAttribute(NULL, "true");
            return;
        }
        Class<?> declared = Primitives.wrap(rawType(type));
        Class<?> cls = TypesUtil.toDataClass(value.getClass());
        Scalar scalar = scalarOf(cls);
        if (scalar != null || cls.isEnum()) {
            if (!(declared.isAssignableFrom(cls) && (scalarOf(declared) != null || declared.isEnum()))) {
                w.writeAttribute(CLS, classResolver().getName(cls));
            }
            w.writeCharacters(scalar != null ? scalar.format.apply(value) : ((Enum<?>) value).name());
        } else if (value instanceof Collection || cls.isArray()) {
            boolean untyped = !declared.isArray() && !Collection.class.isAssignableFrom(declared);
            if (untyped) {
                w.writeAttribute(CLS, classResolver().getName(value instanceof Set ? LinkedHashSet.class : ArrayList.class));
            }
            Type itemType = untyped ? Object.class : itemType(type, cls);
            Iterable<?> items = cls.isArray()
                    ? IntStream.range(0, Array.getLength(value)).mapToObj(i -> Array.get(value, i)).collect(Collectors.toList())
                    : (Collection<?>) value;
            for (Object item : items) {
                writeElement(w, ITEM, itemType, item, strategy, depth + 1, written);
            }
        } else if (value instanceof Map) {
            if (!Map.class.isAssignableFrom(declared)) {
                w.writeAttribute(CLS, classResolver().getName(LinkedHashMap.class));
            }
            Type keyType = typeArgument(type, Map.class, 0);
            Type valueType = typeArgument(type, Map.class, 1);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writeElement(w, KEY, keyType, entry.getKey(), strategy, depth + 1, written);
                writeElement(w, VALUE, valueType, entry.getValue(), strategy, depth + 1, written);
            }
        } else if (isReference(cls, strategy, depth) || value instanceof Entity && written.contains(value)) {
            Guid id = ((Entity) value).getId();
            if (id == null) {
                throw RestoException.format("Reference to %s without id", cls.getSimpleName());
            }
            w.writeAttribute(CLS, classResolver().getName(cls));
            w.writeCharacters(id.format());
        } else {
            if (cls != declared) {
                w.writeAttribute(CLS, classResolver().getName(cls));
            }
            Object object = unproxy(value);
            if (value instanceof Entity) {
                written.add(value);
            }
            for (Slot slot : slotsOf(cls)) {
                Object fieldValue = slot.get(object);
                if (fieldValue != null && slot.field.isAnnotationPresent(RawXml.class)) {
                    XMLStreamReader document = inputFactory.createXMLStreamReader(new StringReader((String) fieldValue));
                    document.nextTag();
                    copyElement(document, w);
                } else {
                    writeElement(w, slot.field.getName(), slot.type, fieldValue, strategy, depth + 1, written);
                }
            }
        }
    }

    @NotNull
    private static Set<Object> newIdentitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    // ---- reading

    /** Reads the element the reader stands on and leaves the reader on its end. */
    @Nullable
    private Object readElement(@NotNull XMLStreamReader r, @NotNull Type type, @NotNull Reading reading,
                               @NotNull EntitiesCutoffStrategy strategy, int depth) throws XMLStreamException {
        return readElement(r, type, null, reading, strategy, depth);
    }

    /**
     * @param constructed the field's value as the object was constructed: a collection or map of
     *                    its kind is made anew for the read one
     */
    @Nullable
    private Object readElement(@NotNull XMLStreamReader r, @NotNull Type type, @Nullable Object constructed,
                               @NotNull Reading reading, @NotNull EntitiesCutoffStrategy strategy, int depth) throws XMLStreamException {
        if (rawType(type) == ByValue.class) {
            Object value = readElement(r, typeArgument(type, ByValue.class, 0), reading,
                    EntitiesCutoffStrategies.getByValueCachedEntityStrategy(), 0);
            return value == null ? null : ByValue.wrap(value);
        }
        if ("true".equals(r.getAttributeValue(null, NULL))) {
            skipElement(r);
            return null;
        }
        String clsName = r.getAttributeValue(null, CLS);
        Class<?> cls = clsName != null ? classResolver().forName(clsName) : Primitives.wrap(rawType(type));
        Scalar scalar = scalarOf(cls);
        if (scalar != null) {
            return scalar.parse.apply(r.getElementText());
        }
        if (cls.isEnum()) {
            return enumValue(cls, r.getElementText().trim());
        }
        if (cls.isArray() || Collection.class.isAssignableFrom(cls)) {
            Type itemType = itemType(type, cls);
            List<Object> items = new ArrayList<>();
            while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
                expect(r, ITEM);
                items.add(readElement(r, itemType, reading, strategy, depth + 1));
            }
            if (cls.isArray()) {
                Object array = Array.newInstance(cls.getComponentType(), items.size());
                for (int i = 0; i < items.size(); i++) {
                    Array.set(array, i, items.get(i));
                }
                return array;
            }
            Collection<Object> collection = newCollection(cls, constructed, itemType);
            collection.addAll(items);
            return collection;
        }
        if (Map.class.isAssignableFrom(cls)) {
            Type keyType = typeArgument(type, Map.class, 0);
            Type valueType = typeArgument(type, Map.class, 1);
            Map<Object, Object> map = newMap(cls, constructed, keyType);
            while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
                expect(r, KEY);
                Object key = readElement(r, keyType, reading, strategy, depth + 1);
                r.nextTag();
                expect(r, VALUE);
                map.put(key, readElement(r, valueType, reading, strategy, depth + 1));
            }
            return map;
        }
        // A root cached entity is read whole where it comes whole (a new one), else as its reference.
        return readObject(r, cls, reading, strategy, depth);
    }

    @NotNull
    private Object readObject(@NotNull XMLStreamReader r, @NotNull Class<?> cls, @NotNull Reading reading,
                              @NotNull EntitiesCutoffStrategy strategy, int depth) throws XMLStreamException {
        StringBuilder text = new StringBuilder();
        int event = nextStartOrEnd(r, text);
        if (event == XMLStreamConstants.END_ELEMENT && Entity.class.isAssignableFrom(cls) && !text.toString().isBlank()) {
            // An entity written whole earlier in the same document (a cycle such as a node's parent).
            return reading.resolve(cls, Guid.parseUUID(text.toString()));
        }
        ClassMetaData metaData = ClassMetaData.getMetaData(cls);
        Object object = metaData.newInstance();
        Set<Field> read = new HashSet<>();
        for (; event == XMLStreamConstants.START_ELEMENT; event = nextStartOrEnd(r, null)) {
            String name = r.getLocalName();
            Field field = metaData.getFieldByElementName(name);
            if (field == null) {
                if (!metaData.isObsoleteField(name)) {
                    throw RestoException.format("%s has no field %s", cls.getName(), name);
                }
                skipElement(r);
                continue;
            }
            Slot slot = slotOf(cls, field);
            Object value;
            if (field.isAnnotationPresent(RawXml.class) && !"true".equals(r.getAttributeValue(null, NULL))) {
                value = copyElement(r);
            } else if (field.isAnnotationPresent(IgnoreParseError.class)) {
                // Read from a copy of the element, so that a failure leaves this reader in place.
                String element = copyElement(r);
                try {
                    XMLStreamReader copy = inputFactory.createXMLStreamReader(new StringReader(element));
                    copy.nextTag();
                    value = readElement(copy, slot.type, slot.get(object), reading, strategy, depth + 1);
                } catch (XMLStreamException | RuntimeException e) {
                    value = null;
                }
            } else {
                value = readElement(r, slot.type, slot.get(object), reading, strategy, depth + 1);
            }
            slot.set(object, value);
            read.add(field);
            if (field.getDeclaringClass() == Entity.class && value != null) {
                object = reading.onIdRead((Entity) object, metaData.isRootCachedEntity());
            }
        }
        for (Slot slot : slotsOf(cls)) {
            if (!read.contains(slot.field)) {
                slot.setDefault(object);
            }
        }
        return object;
    }

    /** Moves to the next start or end of an element, collecting the text passed over. */
    private static int nextStartOrEnd(@NotNull XMLStreamReader r, @Nullable StringBuilder text) throws XMLStreamException {
        int event;
        while ((event = r.next()) != XMLStreamConstants.START_ELEMENT && event != XMLStreamConstants.END_ELEMENT) {
            if (text != null && (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA)) {
                text.append(r.getText());
            }
        }
        return event;
    }

    /** Skips the element the reader stands on, leaving the reader on its end. */
    private static void skipElement(@NotNull XMLStreamReader r) throws XMLStreamException {
        for (int level = 1; level > 0; ) {
            int event = r.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                level++;
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                level--;
            }
        }
    }

    /** The element the reader stands on as text, leaving the reader on its end. */
    @NotNull
    private String copyElement(@NotNull XMLStreamReader r) throws XMLStreamException {
        StringWriter text = new StringWriter();
        XMLStreamWriter w = outputFactory.createXMLStreamWriter(text);
        copyElement(r, w);
        w.flush();
        return text.toString();
    }

    /** Writes the element the reader stands on to the writer, leaving the reader on its end. */
    private static void copyElement(@NotNull XMLStreamReader r, @NotNull XMLStreamWriter w) throws XMLStreamException {
        for (int level = 0; ; r.next()) {
            int event = r.getEventType();
            if (event == XMLStreamConstants.START_ELEMENT) {
                level++;
                w.writeStartElement(r.getLocalName());
                for (int i = 0; i < r.getAttributeCount(); i++) {
                    w.writeAttribute(r.getAttributeLocalName(i), r.getAttributeValue(i));
                }
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                w.writeEndElement();
                if (--level == 0) {
                    break;
                }
            } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
                w.writeCharacters(r.getText());
            }
        }
    }

    private static void expect(@NotNull XMLStreamReader r, @NotNull String name) {
        if (!name.equals(r.getLocalName())) {
            throw RestoException.format("Expected <%s>, found <%s>", name, r.getLocalName());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @NotNull
    private static Object enumValue(@NotNull Class<?> cls, @NotNull String name) {
        return Enum.valueOf((Class) cls, name);
    }

    /**
     * A new collection for a field or slot: of the kind the constructed object held there if that
     * can be made empty, else a plain one for the declared type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @NotNull
    private static Collection<Object> newCollection(@NotNull Class<?> declared, @Nullable Object constructed, @NotNull Type itemType) {
        if (constructed instanceof EnumSet) {
            EnumSet set = EnumSet.copyOf((EnumSet) constructed);
            set.clear();
            return set;
        }
        if (constructed instanceof SortedSet) {
            return new TreeSet<>(((SortedSet<Object>) constructed).comparator());
        }
        Object made = constructed != null ? instantiate(constructed.getClass()) : null;
        if (made instanceof Collection) {
            return (Collection<Object>) made;
        }
        if (EnumSet.class.isAssignableFrom(declared)) {
            return (Collection<Object>) (Collection) EnumSet.noneOf((Class) rawType(itemType));
        }
        made = instantiate(declared);
        if (made instanceof Collection) {
            return (Collection<Object>) made;
        }
        if (SortedSet.class.isAssignableFrom(declared) || NavigableSet.class.isAssignableFrom(declared)) {
            return new TreeSet<>();
        }
        if (Set.class.isAssignableFrom(declared)) {
            return new HashSet<>();
        }
        if (Queue.class.isAssignableFrom(declared)) {
            return new ArrayDeque<>();
        }
        return new ArrayList<>();
    }

    /** A new map for a field or slot, chosen as {@link #newCollection} chooses. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @NotNull
    private static Map<Object, Object> newMap(@NotNull Class<?> declared, @Nullable Object constructed, @NotNull Type keyType) {
        if (constructed instanceof EnumMap) {
            EnumMap map = new EnumMap((EnumMap) constructed);
            map.clear();
            return map;
        }
        if (constructed instanceof SortedMap) {
            return new TreeMap<>(((SortedMap<Object, Object>) constructed).comparator());
        }
        Object made = constructed != null ? instantiate(constructed.getClass()) : null;
        if (made instanceof Map) {
            return (Map<Object, Object>) made;
        }
        if (EnumMap.class.isAssignableFrom(declared)) {
            return new EnumMap(rawType(keyType));
        }
        made = instantiate(declared);
        if (made instanceof Map) {
            return (Map<Object, Object>) made;
        }
        return SortedMap.class.isAssignableFrom(declared) || NavigableMap.class.isAssignableFrom(declared)
                ? new TreeMap<>() : new LinkedHashMap<>();
    }

    /** An instance from a public no-argument constructor of a JDK or own class, else null. */
    @Nullable
    private static Object instantiate(@NotNull Class<?> cls) {
        if (!cls.getName().startsWith("java.") && !cls.getName().startsWith("resto.")) {
            return null; // Hibernate's lazy collections, Guava's immutable ones
        }
        try {
            return cls.getConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    // ---- copying in memory

    /** One deep copy: each object of the graph copied once, so shared objects and cycles stay so. */
    private final class Copying {
        private final Map<Object, Object> copies = new IdentityHashMap<>();

        @Nullable
        Object copy(@NotNull Type type, @Nullable Object value, boolean whole) {
            if (value == null) {
                return null;
            }
            if (value instanceof ByValue) {
                return ByValue.wrap(copy(typeArgument(type, ByValue.class, 0), ((ByValue<?>) value).value(), true));
            }
            Object copy = copies.get(value);
            if (copy != null) {
                return copy;
            }
            Class<?> cls = TypesUtil.toDataClass(value.getClass());
            if (value instanceof Date) {
                return new Date(((Date) value).getTime());
            }
            if (value instanceof byte[]) {
                return ((byte[]) value).clone();
            }
            if (scalarOf(cls) != null || cls.isEnum()) {
                return value;
            }
            if (value instanceof Collection) {
                Type itemType = typeArgument(type, Collection.class, 0);
                Collection<Object> collection = newCollection(Primitives.wrap(rawType(type)), value, itemType);
                copies.put(value, collection);
                for (Object item : (Collection<?>) value) {
                    collection.add(copy(itemType, item, false));
                }
                return collection;
            }
            if (cls.isArray()) {
                Object array = Array.newInstance(cls.getComponentType(), Array.getLength(value));
                copies.put(value, array);
                for (int i = 0; i < Array.getLength(value); i++) {
                    Array.set(array, i, copy(cls.getComponentType(), Array.get(value, i), false));
                }
                return array;
            }
            if (value instanceof Map) {
                Type keyType = typeArgument(type, Map.class, 0);
                Type valueType = typeArgument(type, Map.class, 1);
                Map<Object, Object> map = newMap(rawType(type), value, keyType);
                copies.put(value, map);
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    map.put(copy(keyType, entry.getKey(), false), copy(valueType, entry.getValue(), false));
                }
                return map;
            }
            if (!whole && ClassMetaData.getMetaData(cls).isRootCachedEntity()) {
                return value;
            }
            Object object = ClassMetaData.getMetaData(cls).newInstance();
            copies.put(value, object);
            copyFields(unproxy(value), object);
            return object;
        }

        void copyFields(@NotNull Object source, @NotNull Object target) {
            for (Slot slot : slotsOf(TypesUtil.toDataClass(source.getClass()))) {
                slot.set(target, copy(slot.type, slot.get(source), false));
            }
        }
    }

    // ---- types

    private static boolean isReference(@NotNull Class<?> cls, @NotNull EntitiesCutoffStrategy strategy, int depth) {
        return CachedEntity.class.isAssignableFrom(cls) && ClassMetaData.getMetaData(cls).isRootCachedEntity()
                && !strategy.isByValue(cls, depth);
    }

    @Nullable
    private static Scalar scalarOf(@NotNull Class<?> cls) {
        Scalar scalar = SCALARS.get(cls);
        return scalar == null && Date.class.isAssignableFrom(cls) ? SCALARS.get(Date.class) : scalar;
    }

    @NotNull
    private static Class<?> rawType(@NotNull Type type) {
        return TypeToken.of(type).getRawType();
    }

    /** The item type of a collection or array type. */
    @NotNull
    private static Type itemType(@NotNull Type type, @NotNull Class<?> cls) {
        if (!cls.isArray()) {
            return typeArgument(type, Collection.class, 0);
        }
        TypeToken<?> component = TypeToken.of(type).getComponentType();
        return component != null ? component.getType() : cls.getComponentType();
    }

    /** The type argument of a supertype, e.g. the item type of a collection type; Object if unknown. */
    @NotNull
    private static Type typeArgument(@NotNull Type type, @NotNull Class<?> supertype, int index) {
        TypeToken<?> token = TypeToken.of(type);
        if (!supertype.isAssignableFrom(token.getRawType())) {
            return Object.class;
        }
        @SuppressWarnings({"unchecked", "rawtypes"})
        Type resolved = ((TypeToken) token).getSupertype(supertype).getType();
        return resolved instanceof java.lang.reflect.ParameterizedType
                ? ((java.lang.reflect.ParameterizedType) resolved).getActualTypeArguments()[index] : Object.class;
    }

    @NotNull
    private static Object unproxy(@NotNull Object value) {
        return value instanceof HibernateProxy ? Hibernate.unproxy(value) : value;
    }

    @NotNull
    private static ClassResolver classResolver() {
        return RestoServiceLocator.get(ClassResolver.class);
    }

    @NotNull
    private List<Slot> slotsOf(@NotNull Class<?> cls) {
        return slots.computeIfAbsent(cls, c -> {
            TypeToken<?> owner = TypeToken.of(c);
            return ClassMetaData.getMetaData(c).getPersistentFields().stream()
                    .map(f -> new Slot(f, owner.resolveType(f.getGenericType()).getType()))
                    .collect(Collectors.toList());
        });
    }

    @NotNull
    private Slot slotOf(@NotNull Class<?> cls, @NotNull Field field) {
        return slotsByField.computeIfAbsent(cls, c -> slotsOf(c).stream().collect(Collectors.toMap(slot -> slot.field, slot -> slot)))
                .get(field);
    }

    private static final class Scalar {
        final Function<Object, String> format;
        final Function<String, Object> parse;

        Scalar(@NotNull Function<Object, String> format, @NotNull Function<String, Object> parse) {
            this.format = format;
            this.parse = parse;
        }
    }

    /** A persistent field with its type as seen from the concrete class. */
    private static final class Slot {
        final Field field;
        final Type type;

        Slot(@NotNull Field field, @NotNull Type type) {
            this.field = field;
            this.type = type;
        }

        Object get(@NotNull Object object) {
            try {
                return field.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void set(@NotNull Object object, @Nullable Object value) {
            if (value == null && field.getType().isPrimitive()) {
                return;
            }
            try {
                field.set(object, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (IllegalArgumentException e) {
                throw RestoException.wrap(e).format("Cannot set %s to %s", field, value);
            }
        }

        /** Applies the field's {@code @Default*} value, if it has one. */
        void setDefault(@NotNull Object object) {
            Class<?> cls = Primitives.wrap(field.getType());
            if (field.isAnnotationPresent(DefaultNull.class)) {
                set(object, null);
            } else if (field.isAnnotationPresent(DefaultBool.class)) {
                set(object, field.getAnnotation(DefaultBool.class).value());
            } else if (field.isAnnotationPresent(DefaultString.class)) {
                set(object, field.getAnnotation(DefaultString.class).value());
            } else if (field.isAnnotationPresent(DefaultNumber.class)) {
                double number = field.getAnnotation(DefaultNumber.class).value();
                BigDecimal decimal = number == Math.rint(number) ? BigDecimal.valueOf((long) number) : BigDecimal.valueOf(number);
                Object value = cls == Integer.class ? (Object) decimal.intValue()
                        : cls == Long.class ? (Object) decimal.longValue()
                        : cls == Short.class ? (Object) decimal.shortValue()
                        : cls == Byte.class ? (Object) decimal.byteValue()
                        : cls == Double.class ? (Object) number
                        : cls == Float.class ? (Object) (float) number
                        : cls == Decimal.class ? Decimal.valueOf(decimal) : decimal;
                set(object, value);
            }
        }
    }

    /** References met while reading one document or value. */
    private static final class Reading {
        @Nullable
        private final UpdatableConversionContext context;
        /** Entities read whole so far, so that references back to them (an item's document) find them. */
        private final Map<Guid, Entity> read = new HashMap<>();

        Reading(@Nullable UpdatableConversionContext context) {
            this.context = context;
        }

        @NotNull
        Object resolve(@NotNull Class<?> cls, @NotNull Guid id) {
            Object entity = read.get(id);
            if (entity == null && CachedEntity.class.isAssignableFrom(cls)) {
                Class<? extends CachedEntity> entityClass = cls.asSubclass(CachedEntity.class);
                entity = context != null ? context.resolve(entityClass, id) : RestoServiceLocator.get(EntityManager.class).get(entityClass, id);
            }
            if (entity == null) {
                throw RestoException.format("Referenced entity not found: %s(%s)", cls.getSimpleName(), id);
            }
            return entity;
        }

        /**
         * The instance to go on reading an entity into once its id is read: for a root cached one
         * in a context, the stand-in made for the id before.
         */
        @NotNull
        Entity onIdRead(@NotNull Entity entity, boolean rootCached) {
            Entity target = context != null && rootCached ? context.adopt((CachedEntity) entity) : entity;
            read.put(entity.getId(), target);
            return target;
        }
    }
}
