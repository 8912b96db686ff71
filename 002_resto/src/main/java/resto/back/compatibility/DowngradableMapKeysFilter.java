package resto.back.compatibility;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Даунгрейдящий адаптер, удаляющий ключи из мап'ы.
 *
 * @see UpgradableMapKeysFilter
 */
public abstract class DowngradableMapKeysFilter implements ModelChangeAdapter {

    @NotNull
    protected final Set<String> classes;

    @NotNull
    private final String mapPropertyPath;

    @NotNull
    protected final Set<String> keys;

    /**
     * Конструктор адаптера.
     *
     * @param classes       - список классов, в котором осуществляется удаление ключей
     * @param mapPropertyPath - путь до поля с мапой; обычно это просто имя поля,
     *                          но если оно живет во вложенном классе - указывается вместе с путем через "/"
     * @param keys          - ключи, которые требуется удалить на старой версии
     */
    protected DowngradableMapKeysFilter(
            @NotNull final Set<String> classes,
            @NotNull final String mapPropertyPath,
            @NotNull final Set<String> keys) {
        this.classes = classes;
        this.mapPropertyPath = mapPropertyPath;
        this.keys = keys;
    }

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return classes;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return classes;
    }

    /**
     * Keys are never put back here; UpgradableMapKeysFilter overrides this to restore them.
     */
    @Override
    public boolean upgrade(@NotNull final XMLValue entity) {
        // наш адаптер - подерживает только даунгрейд
        return false;
    }

    @Override
    public boolean downgrade(@NotNull final XMLValue entity) {
        // если замаплено не это поле - выходим
        final XMLValue mapProperty = getMapProperty(entity);
        if (mapProperty == null || mapProperty.isNull()) {
            return false;
        }

        // Works on a copy and writes it back only when a key was removed, so an unchanged map is
        // never rewritten.
        final Map<XMLValue, XMLValue> map = new HashMap<>(mapProperty.getMapValue());
        // Keys are matched by their string value against keys. Every other entry stays as it is.
        final boolean changed = map.entrySet().removeIf(
                entry -> keys.contains(entry.getKey().getStringValue())
        );
        if (changed) {
            mapProperty.setMapValue(map);
        }

        return changed;
    }

    /**
     * Возвращает поле-мапу.
     */
    @Nullable
    protected XMLValue getMapProperty(@NotNull final XMLValue entity) {
        // A path with "/" such as "a/b" is resolved as a nested property. A plain name is looked
        // up as a direct child.
        return mapPropertyPath.contains("/") ?
                entity.tryGetProperty(mapPropertyPath) :
                entity.tryGetChild(mapPropertyPath);
    }
}
