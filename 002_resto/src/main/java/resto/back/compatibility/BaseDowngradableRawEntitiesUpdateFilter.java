/*
 * Removes items of listed types from the items collection of an EntitiesUpdate node on downgrade,
 * while upgrade leaves the node unchanged. Implementers get both class sets fixed to
 * EntitiesUpdate and call Helper.downgrade with a map from entity type name to an optional
 * predicate. A type mapped to null loses all of its items that have an r child, and a type mapped
 * to a predicate loses only those items whose r child passes the test.
 */
package resto.back.compatibility;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.PersistedEntity;
import resto.db.metadata.ClassResolver;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Даунгрейдящий адаптер, отфильтровывающий записи перечисленных типов в EntitiesUpdate ноде.
 */
public interface BaseDowngradableRawEntitiesUpdateFilter extends ModelChangeAdapter {

    /**
     * The same one-element set is returned for both directions, so the adapter only ever sees
     * EntitiesUpdate nodes.
     */
    static final Set<String> CLASSES = Collections.singleton("EntitiesUpdate");

    @NotNull
    @Override
    default Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @NotNull
    @Override
    default Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    default boolean upgrade(@NotNull final XMLValue entity) {
        // даунгрейдящий адаптер, заглушка
        return false;
    }

    class Helper {

        public static boolean downgrade(
                @NotNull final XMLValue entitiesUpdate,
                @NotNull final Map<String, Predicate<XMLValue>> filteredClassesAndPredicates) {

            // получаем класс, отфильтровываемых сущностей
            final ClassResolver classResolver = RestoServiceLocator.get(ClassResolver.class);
            // Map keys are resolved through ClassResolver first; if none is a PersistedEntity
            // subtype the node is left alone without inspecting any item.
            if (filteredClassesAndPredicates
                    .keySet()
                    .stream()
                    .map(classResolver::forName)
                    .noneMatch(PersistedEntity.class::isAssignableFrom)) {
                // вычищаемых сущностей нет, ничего не делаем
                return false;
            }

            // получаем массив измененных/ созданных/удаленных сущностей
            final XMLValue itemsProperty = entitiesUpdate.tryGetChild("items");
            if (itemsProperty == null || itemsProperty.isNull()) {
                return false;
            }

            final List<XMLValue> entitiesUpdateItems = itemsProperty.getCollectionValue();
            if (entitiesUpdateItems == null) {
                return false;
            }

            boolean changed = false;
            // The explicit iterator lets matching items be removed from the list while it is being
            // walked.
            for (final Iterator<XMLValue> iter = entitiesUpdateItems.iterator(); iter.hasNext(); ) {
                final XMLValue item = iter.next();

                // получаем тип сущности
                final XMLValue typeProperty = item.tryGetChild("type");
                // Items without a type, or whose type is not a map key, are kept.
                if (typeProperty == null || typeProperty.isNull()) {
                    continue;
                }

                // в списке отфильтровываемых сущностей нет такого типа
                if (!filteredClassesAndPredicates.containsKey(typeProperty.getStringValue())) {
                    continue;
                }

                // получаем новые элементы, проверяем по предикату
                final XMLValue propertyR = item.tryGetChild("r");
                // Only the r child is given to the predicate, and items lacking it are kept even
                // when their type is listed.
                if (propertyR == null || propertyR.isNull()) {
                    continue;
                }

                final Predicate<XMLValue> restrictedPredicate =
                        filteredClassesAndPredicates.get(typeProperty.getStringValue());
                // Example with the map {A -> null, B -> p}: every A item with an r child is
                // removed, and a B item is removed only when p.test(r) is true.
                if (restrictedPredicate == null || restrictedPredicate.test(propertyR)) {
                    // удаляем если предиката нет (то есть записи удаляются полностью) или предикат сработал
                    iter.remove();
                    changed = true;
                }
            }

            // True only if at least one item was removed.
            return changed;
        }
    }
}
