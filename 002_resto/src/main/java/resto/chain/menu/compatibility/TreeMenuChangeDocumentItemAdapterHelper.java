package resto.chain.menu.compatibility;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;

/** Reads the fields of a tree menu change document item from its XML. */
final class TreeMenuChangeDocumentItemAdapterHelper {

    /** By item number ({@code num}); an item without one comes first. */
    static final Comparator<XMLValue> ITEMS_COMPARATOR =
            Comparator.comparingInt(item -> valueOrDefault(item.tryGetPropertyValue("num", v -> Integer.parseInt(v.getText().trim())), 0));

    private TreeMenuChangeDocumentItemAdapterHelper() {
    }

    /** The id held by the property (a reference or a plain id); null if it is missing or null. */
    @Nullable
    static Guid extractGuid(@NotNull XMLValue item, @NotNull String property) {
        return item.tryGetPropertyValue(property, XMLValue::getGuidValue);
    }

    /** False if the property is missing or null. */
    static boolean extractBoolean(@NotNull XMLValue item, @NotNull String property) {
        return valueOrDefault(item.tryGetPropertyValue(property, XMLValue::getBooleanValue), false);
    }

    @Nullable
    static BigDecimal extractBigDecimal(@NotNull XMLValue item, @NotNull String property) {
        return item.tryGetPropertyValue(property, v -> new BigDecimal(v.getText().trim()));
    }

    /** A map keyed by referenced entities, as ids; empty if the property is missing or null. */
    @NotNull
    static <V> Map<Guid, V> extractMap(@NotNull XMLValue item, @NotNull String property, @NotNull Class<V> valueClass) {
        Map<Guid, V> result = new LinkedHashMap<>();
        XMLValue map = item.tryGetProperty(property);
        if (map != null && !map.isNull()) {
            map.getMapValue().forEach((k, v) -> result.put(k.getGuidValue(), v.isNull() ? null : parse(v, valueClass)));
        }
        return result;
    }

    @NotNull
    private static <V> V parse(@NotNull XMLValue value, @NotNull Class<V> valueClass) {
        Object parsed;
        if (valueClass == BigDecimal.class) {
            parsed = new BigDecimal(value.getText().trim());
        } else if (valueClass == Boolean.class || valueClass == Boolean.TYPE) {
            parsed = value.getBooleanValue();
        } else {
            throw RestoException.format("Unsupported map value class %s in %s", valueClass, value);
        }
        @SuppressWarnings("unchecked")
        V result = (V) parsed;
        return result;
    }

    private static <T> T valueOrDefault(@Nullable T value, @NotNull T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
