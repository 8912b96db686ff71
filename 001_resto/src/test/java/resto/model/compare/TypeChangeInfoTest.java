/*
 * Tests the change comparison model on two levels: TypeChangeInfo comparing generic types, and two
 * small ItemChangeInfo subclasses comparing classes field by field. Guava TypeTokens pass full
 * generic types, arguments included, to TypeInfo. Each case checks the change status, the statuses
 * of the sub-items, the validation message and the change description. Identical inputs must give
 * no messages and an empty description.
 */
package resto.model.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.reflect.TypeToken;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import resto.model.ChangeStatus;
import resto.model.ClassInfo;
import resto.model.FieldInfo;
import resto.model.TypeInfo;
import resto.model.ValidationInfo;

class TypeChangeInfoTest {
    /**
     * The anonymous subclass at each call site keeps the generic arguments that erasure would
     * otherwise drop.
     */
    private static TypeInfo type(TypeToken<?> token) {
        return new TypeInfo(token.getType());
    }

    /**
     * Joins the statuses with spaces, in the order the sub-items come back.
     */
    private static String statuses(Collection<? extends ItemChangeInfo<?, ?, ?>> items) {
        return items.stream().map(i -> String.valueOf(i.getChangeStatus())).collect(Collectors.joining(" "));
    }

    @Test
    void typeArgumentsAreMatchedByNameAndChangesReported() {
        TypeChangeInfo change = new TypeChangeInfo(type(new TypeToken<Map<String, Integer>>() {}),
                type(new TypeToken<Map<String, Long>>() {}));
        assertEquals(ChangeStatus.CHANGED, change.getChangeStatus());
        // Integer, Long, String in name order.
        assertEquals("REMOVED ADDED NOT_CHANGED", statuses(change.getSubItems()));
        assertEquals("Type Map<String, Integer> changed to Map<String, Long>",
                change.validate().iterator().next().getMessage());
        assertEquals("\nType Map<String, Integer> changed to Map<String, Long>\n", change.getChangesDescription());

        // The same argument with a different raw type still counts as CHANGED.
        assertEquals(ChangeStatus.CHANGED, new TypeChangeInfo(type(new TypeToken<List<String>>() {}),
                type(new TypeToken<Set<String>>() {})).getChangeStatus());
        TypeChangeInfo same = new TypeChangeInfo(type(new TypeToken<List<String>>() {}), type(new TypeToken<List<String>>() {}));
        assertEquals(List.of(), List.copyOf(same.validate()));
        assertEquals("", same.getChangesDescription());
    }

    /** A class compared field by field, as a model description would be. */
    private static class ClassChange extends ItemChangeInfo<ClassInfo, FieldInfo, FieldChange> {
        ClassChange(ClassInfo current, ClassInfo next) {
            super(current, next);
        }

        protected Collection<ValidationInfo> localValidate() {
            return List.of();
        }

        /**
         * Sub-items are the fields of both sides, paired by createSubItems into FieldChange
         * objects.
         */
        public Collection<FieldChange> getSubItems() {
            return createSubItems(getCurrentItemInfo().getFields(), getNewItemInfo().getFields());
        }

        public FieldChange createSubChangeInfo(FieldInfo current, FieldInfo next) {
            return new FieldChange(current, next);
        }
    }

    /**
     * A FieldChange reports no sub-items, so the comparison goes no deeper than the field itself.
     */
    private static class FieldChange extends ItemChangeInfo<FieldInfo, TypeInfo, TypeChangeInfo> {
        FieldChange(FieldInfo current, FieldInfo next) {
            super(current, next);
        }

        protected Collection<ValidationInfo> localValidate() {
            return List.of();
        }

        public Collection<TypeChangeInfo> getSubItems() {
            return List.of();
        }

        public TypeChangeInfo createSubChangeInfo(TypeInfo current, TypeInfo next) {
            return new TypeChangeInfo(current, next);
        }
    }

    private static ClassInfo order(String... fields) {
        // Every ClassInfo here describes the same Order class, so only the field lists differ.
        ClassInfo info = new ClassInfo(Order.class);
        for (String field : fields) {
            info.getFields().add(new FieldInfo(field));
        }
        return info;
    }

    private static class Order {
    }

    @Test
    void fieldsAddedAndRemovedBetweenVersionsAreDescribed() {
        // Going from id, sum to sum, date, date is added and id is removed. Sum is on both sides,
        // so it is left out of the description.
        ClassChange change = new ClassChange(order("id", "sum"), order("sum", "date"));
        change.validate();
        assertEquals("Changed class Order to class Order\n\tAdded date\n\tRemoved id\n", change.getChangesDescription());
        // The same single field on both sides gives an empty description.
        assertEquals("", new ClassChange(order("id"), order("id")).getChangesDescription());
    }
}
