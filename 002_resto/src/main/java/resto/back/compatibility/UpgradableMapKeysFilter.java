package resto.back.compatibility;

import java.io.StringWriter;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.XMLConverter;
import resto.db.upgrade.XMLValue;
import resto.utils.reflect.ReflectionUtil;

/**
 * Даунгрейдящий и апгрейдящий адаптер, удаляющий и возращающий ключи из мап'ы.
 * По сути надстройка над {@link DowngradableMapKeysFilter} надстроенная чтением ранее сохраненных значений.
 *
 * @see DowngradableMapKeysFilter
 */
public abstract class UpgradableMapKeysFilter<TKey, TValue> extends DowngradableMapKeysFilter {

    /**
     * Тип значений в мапе.
     */
    @NotNull
    private final Class<? extends TValue> mapValueClass;

    /**
     * Конструктор адаптера.
     *
     * @param classes       - список классов, в котором осуществляется удаление ключей
     * @param mapPropertyPath - путь до поля с мапой; обычно это просто имя поля,
     *                          но если оно живет во вложенном классе - указывается вместе с путем через "/"
     * @param keys          - ключи, которые требуется удалить на старой версии
     * @param mapValueClass -  тип значений в мапе
     */
    protected UpgradableMapKeysFilter(
            @NotNull final Set<String> classes,
            @NotNull final String mapPropertyPath,
            @NotNull final Set<String> keys, @NotNull final Class<? extends TValue> mapValueClass) {
        super(classes, mapPropertyPath, keys);
        // Decides how each restored value is written back in upgrade.
        this.mapValueClass = mapValueClass;
    }

    @Override
    public boolean upgrade(@NotNull final XMLValue entity) {
        // получаем ранее сохраненные значения в форме мап'ы
        final Map<TKey, TValue> savedMap = getSavedObjectMapFieldValue(entity);
        // Nothing to restore when there are no saved values or the saved map is empty.
        if (savedMap == null || savedMap.isEmpty()) {
            return false;
        }

        // если замаплено не это поле - выходим
        final XMLValue mapProperty = getMapProperty(entity);
        if (mapProperty == null || mapProperty.isNull()) {
            return false;
        }

        // собираем существующие в XML ключи мапы
        final Set<String> entityKeys =
                mapProperty
                        .getMapValue()
                        .keySet()
                        .stream()
                        .filter(keyXml -> (keyXml != null && !keyXml.isNull() && keyXml.getStringValue() != null))
                        .map(XMLValue::getStringValue)
                        .collect(Collectors.toSet());

        boolean changed = false;
        // Only names listed in keys are restored, and only when they are saved but absent from the
        // XML map. A key already present is never duplicated or overwritten. Keys that are null or
        // have no string value were left out of entityKeys. Each name is converted to TKey only
        // for the saved-map lookup and is written to XML as given.
        for (final String keyStr : keys) {
            final TKey key = convertStringToKey(keyStr);
            // если значение присутствует в ранее сохраненном - добавляем его
            if (savedMap.containsKey(key) && !entityKeys.contains(keyStr)) {
                // Each restored entry is added as a k element followed by its v element.
                changed = true;
                // создаем в XML ключ
                mapProperty.createPropertyUnchecked("k").setStringValue(keyStr);

                // создаем в XML значение
                final TValue value = savedMap.get(key);
                // A saved null value is restored as a null v element.
                if (value == null) {
                    mapProperty.createPropertyUnchecked("v").makeNull();
                } else if (Enum.class.isAssignableFrom(mapValueClass)) {
                    // для ENUM берем его строковое представление
                    mapProperty.createPropertyUnchecked("v").setStringValue(((Enum) value).name());
                } else if (ReflectionUtil.isPrimitiveWrapper(mapValueClass) ||
                        CharSequence.class.isAssignableFrom(mapValueClass)) {
                    // для примитивов и строки кладем ее строковое представление
                    mapProperty.createPropertyUnchecked("v").setStringValue(value.toString());
                } else { // любое другое значение сериализуем с помощью общего XMLConverter
                    // Any other type is serialized through XMLConverter as mapValueClass. Its
                    // element content and attributes are then copied into the new v element.
                    final StringWriter writer = new StringWriter();
                    XMLConverter.INSTANCE.serialize(writer, mapValueClass, value);
                    final XMLValue mapValueXml = XMLValue.fromOuterXml(writer.toString());
                    mapProperty.addElementContentAndAttributes("v", mapValueXml);
                }
            }
        }

        // True if at least one key was restored.
        return changed;
    }

    /**
     * Возвращает ранее сохраненные в XML значения мапы.
     */
    @Nullable
    protected abstract Map<TKey, TValue> getSavedObjectMapFieldValue(@NotNull final XMLValue entity);

    /**
     * Возвращает ключ, построенный из строкового представления.
     *
     * @param keyString строка, с которой мапим (из нее получить ключ)
     */
    @NotNull
    protected abstract TKey convertStringToKey(@NotNull final String keyString);
}
