package resto.model.compare;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.model.AbstractInfo;
import resto.model.ChangeStatus;
import resto.model.ModelValidator;
import resto.model.ValidationInfo;
import resto.model.validators.ModelItemValidator;
import resto.utils.Aggregator;
import resto.utils.Exceptions;
import resto.utils.Functions;

/**
 * Compares one model item in two versions and, recursively, its named sub items. A null side means
 * the item exists only in the other version; both sides null is rejected.
 */
public abstract class ItemChangeInfo<T extends AbstractInfo, TSub extends AbstractInfo, TSubChangeInfo extends ItemChangeInfo<TSub, ?, ?>> {

    /**
     * Информация по текущей модели.
     */
    private final T currentItemInfo;

    /**
     * Информация по новой модели.
     */
    private final T newItemInfo;

    /**
     * Статус изменения объекта, вычисляется при первом обращении.
     */
    @Nullable
    private ChangeStatus changeStatus;

    private final Collection<ValidationInfo> validationInfos = new ArrayList<>();

    /**
     * Создает класс сравнения информации одного объекта.
     *
     * @param currentItemInfo Информация целевого объекта.
     * @param newItemInfo     Информация нового объекта, с которым сравнивается целевой объект.
     */
    protected ItemChangeInfo(T currentItemInfo, T newItemInfo) {
        if (currentItemInfo == null && newItemInfo == null) {
            throw Exceptions.illegalArgument("Unable to compare null with null");
        }
        this.currentItemInfo = currentItemInfo;
        this.newItemInfo = newItemInfo;
    }

    @NotNull
    public ChangeStatus getChangeStatus() {
        // The status is cached; compare() recomputes and overwrites it.
        if (changeStatus == null) {
            changeStatus = compare();
        }
        return changeStatus;
    }

    public T getCurrentItemInfo() {
        return currentItemInfo;
    }

    public T getNewItemInfo() {
        return newItemInfo;
    }

    /**
     * Производит локальные валидации, функция реализуется в дочерних классах.
     *
     * @return Возвращает список валидаций.
     */
    protected abstract Collection<ValidationInfo> localValidate();

    /**
     * Применяет валидаторы к объекту и возвращает только непройденные валидации.
     */
    protected static <TChangeInfo extends ItemChangeInfo<?, ?, ?>> Collection<ValidationInfo> localValidate(
            TChangeInfo changeInfo,
            Iterable<ModelItemValidator<TChangeInfo>> validators) {
        Collection<ValidationInfo> validationInfoCollection = new ArrayList<>();
        for (ModelItemValidator<TChangeInfo> validator : validators) {
            ValidationInfo validationInfo = validator.validate(changeInfo);
            if (!validationInfo.isValid()) {
                validationInfoCollection.add(validationInfo);
            }
        }
        return validationInfoCollection;
    }

    /**
     * Производит валидации. Дочерние модели производят валидации, только если родительская модель
     * изменена или не менялась.
     *
     * @return Список валидаций, если валидации не прошли.
     * @see #localValidate()
     */
    public final Collection<ValidationInfo> validate() {
        // Results of the previous call are dropped, so repeated calls don't accumulate. Sub items
        // keep their results in their own getValidationInfos().
        validationInfos.clear();
        validationInfos.addAll(localValidate());
        // Дочерние модели проверяем на валидацию, только если данная модель была изменена или не менялась
        if (getChangeStatus() == ChangeStatus.CHANGED || getChangeStatus() == ChangeStatus.NOT_CHANGED) {
            for (TSubChangeInfo subItem : getSubItems()) {
                subItem.validate();
            }
        }
        return validationInfos;
    }

    /**
     * Производит сравнение объектов по заданным параметрам.
     */
    @NotNull
    public final ChangeStatus compare() {
        // This level is compared first; any changed sub item then raises NOT_CHANGED to CHANGED.
        // Added or removed sub items count as changed, since isChanged is true for every status
        // but NOT_CHANGED.
        changeStatus = localCompare();
        // Дочерние модели производят сравнение, только если родительская модель изменена или не менялась
        if (changeStatus == ChangeStatus.CHANGED || changeStatus == ChangeStatus.NOT_CHANGED) {
            for (TSubChangeInfo subItem : getSubItems()) {
                subItem.compare();
                if (subItem.isChanged()) {
                    changeStatus = ChangeStatus.CHANGED;
                }
            }
        }
        return changeStatus;
    }

    /**
     * Производит сравнение объектов по локальным параметрам. Функция может быть переопределена в
     * дочерних классах, чтобы расширить список параметров для сравнения.
     *
     * @return Статус изменения объекта (добавлен, удален, изменен, без изменений)
     */
    @NotNull
    protected ChangeStatus localCompare() {
        if (currentItemInfo == null && newItemInfo == null) {
            throw Exceptions.illegalState();
        }

        if (currentItemInfo == null) {
            return ChangeStatus.ADDED;
        }

        if (newItemInfo == null) {
            return ChangeStatus.REMOVED;
        }

        // The default comparison is by name only; subclasses can add more parameters.
        return Objects.equal(currentItemInfo.getName(), newItemInfo.getName())
                ? ChangeStatus.NOT_CHANGED
                : ChangeStatus.CHANGED;
    }


    /**
     * Непройденные валидации объекта.
     */
    public Collection<ValidationInfo> getValidationInfos() {
        return validationInfos;
    }

    /**
     * Получает описание изменений для текущего объекта.
     *
     * @return Строка с описанием изменений.
     */
    private String getChangeString() {
        // The default branch covers NOT_CHANGED, where both sides are set.
        switch (getChangeStatus()) {
            case ADDED:
                return "Added " + getNewItemInfo().toString();
            case REMOVED:
                return "Removed " + getCurrentItemInfo().toString();
            case CHANGED:
                return "Changed " + getCurrentItemInfo().toString() + " to " + getNewItemInfo().toString();
            default:
                return "Not changed " + getNewItemInfo().toString();
        }
    }

    /**
     * Получает описание изменений для текущего объекта.
     *
     * @return Строка с описанием изменений.
     * @see #getChangesDescription(int)
     */
    public String getChangesDescription() {
        return getChangesDescription(0);
    }

    /**
     * Получает описание изменений для текущего объекта.
     *
     * @param padding Глубина вложенности, определяется количеством знаков табуляции для текущей
     *                строки.
     * @return Строка с описанием изменений.
     */
    public String getChangesDescription(final int padding) {
        // NOT_CHANGED gives an empty string, so unchanged subtrees add nothing.
        if (isChanged()) {
            StringBuilder resultBuilder = new StringBuilder();
            pad(resultBuilder, padding);
            resultBuilder.append(getChangeString());
            final int childPadding = padding + 1;
            // Messages come from the last validate() call; before it the list is empty. Each goes
            // on its own line one level deeper, e.g. at padding 1: "\tChanged A to B,\n
            // \t\tmessage\n".
            if (getValidationInfos() != null) {
                for (ValidationInfo validationInfo : getValidationInfos()) {
                    resultBuilder.append(",\n ");
                    pad(resultBuilder, childPadding);
                    resultBuilder.append(validationInfo.getMessage());
                }
                resultBuilder.append('\n');
            }
            // Изменения в дочерних объектах выводим, только если изменен родительский объект
            if (getChangeStatus() == ChangeStatus.CHANGED) {
                for (TSubChangeInfo subChangeInfo : getSubItems()) {
                    resultBuilder.append(subChangeInfo.getChangesDescription(childPadding));
                }
            }
            return resultBuilder.toString();
        } else {
            return "";
        }
    }


    /**
     * Вставляет знаки табуляции в строку.
     *
     * @param resultBuilder Строка куда вставляются знаки табуляции.
     * @param padding       Количество знаков табуляции.
     */
    private static void pad(final StringBuilder resultBuilder, final int padding) {
        for (int i = 0; i < padding; i++) {
            resultBuilder.append('\t');
        }
    }

    public abstract Collection<TSubChangeInfo> getSubItems();

    /**
     * Pairs sub items by name across both versions. Names come from a TreeSet, so the result is in
     * name order. A name present on one side only yields a pair with null on the other side, i.e.
     * ADDED or REMOVED. For example, current {a, b} and new {b, c} give (a, null), (b, b), (null,
     * c).
     */
    protected Collection<TSubChangeInfo> createSubItems(Collection<TSub> currentCollection,
                                                        Collection<TSub> newCollection) {
        Map<String, TSub> currentNameMap = toMapByName(currentCollection, newCollection);
        Map<String, TSub> newNameMap = toMapByName(newCollection, currentCollection);
        Set<String> allNames = new TreeSet<String>(currentNameMap.keySet());
        allNames.addAll(newNameMap.keySet());

        Collection<TSubChangeInfo> subChangeInfos = new ArrayList<TSubChangeInfo>(allNames.size());
        for (String name : allNames) {
            TSub currentItem = currentNameMap.get(name);
            TSub newItem = newNameMap.get(name);
            subChangeInfos.add(createSubChangeInfo(currentItem, newItem));
        }
        return subChangeInfos;
    }

    /**
     * Создает ассоциативный массив, ключом которого является имя сущности, а значением является сама
     * сущность.
     *
     * @param collectionToMap Конвертируемая колекция.
     * @return Ассоциативный массив, ключом которого является имя сущности.
     */
    private Map<String, TSub> toMapByName(@Nullable Collection<TSub> collectionToMap,
                                          @Nullable Collection<TSub> anotherCollection) {
        // A null collection gives an empty map, so every item of the other side becomes ADDED or
        // REMOVED.
        return (collectionToMap != null
                ? toMapByNameInternal(collectionToMap, anotherCollection)
                : Collections.<String, TSub>emptyMap());
    }

    /**
     * Can be overridden to change how items are keyed; anotherCollection is not used here. Items
     * sharing a name are combined by the aggregator, so only one entry per name is compared.
     */
    protected Map<String, TSub> toMapByNameInternal(@NotNull Collection<TSub> collectionToMap,
                                                    @Nullable Collection<TSub> anotherCollection) {
        return Functions.transformToMap(collectionToMap, ModelValidator.ITEM_NAME_FUNCTION,
                (Aggregator) Functions.firstElementAggregator());
    }

    public abstract TSubChangeInfo createSubChangeInfo(TSub item1, TSub item2);

    /**
     * Показывает, был ли данный объект изменен по сравнению с эталоном.
     *
     * @return Возвращает <code>true</code>, если объект был изменен.
     */
    public boolean isChanged() {
        // True for ADDED, REMOVED and CHANGED. Runs compare() on the first call.
        return getChangeStatus() != ChangeStatus.NOT_CHANGED;
    }

}
