/*
 * Compares two type descriptions, either of which may be null, together with their type arguments.
 * Each argument pair becomes a nested TypeChangeInfo, matched by name, so the comparison recurses.
 */
package resto.model.compare;

import java.util.Collection;

import resto.model.TypeInfo;
import resto.model.ValidationInfo;
import resto.model.validators.ModelValidatorsRegistry;

public class TypeChangeInfo extends ItemChangeInfo<TypeInfo, TypeInfo, TypeChangeInfo> {

    private Collection<TypeChangeInfo> paramTypes;

    public TypeChangeInfo(TypeInfo currentItemInfo, TypeInfo newItemInfo) {
        super(currentItemInfo, newItemInfo);
    }

    @Override
    public Collection<ValidationInfo> localValidate() {
        return localValidate(this, ModelValidatorsRegistry.TYPE_VALIDATORS);
    }

    @Override
    public Collection<TypeChangeInfo> getSubItems() {
        // Built once on first use and then cached, so later changes to the arguments are not seen.
        // A null side contributes no arguments, which turns the other side's arguments into ADDED
        // or REMOVED entries.
        if (paramTypes == null) {
            paramTypes = createSubItems(getCurrentItemInfo() != null ? getCurrentItemInfo().getArguments() : null,
                    getNewItemInfo() != null ? getNewItemInfo().getArguments() : null);
        }
        return paramTypes;
    }

    @Override
    public TypeChangeInfo createSubChangeInfo(TypeInfo item1, TypeInfo item2) {
        return new TypeChangeInfo(item1, item2);
    }

    @Override
    public String getChangesDescription(final int padding) {
        // Unlike the base class, this ignores padding and nested arguments and prints only the
        // validation results, each wrapped in newlines through its toString; the list stays empty
        // until validate has run.
        if (isChanged()) {
            StringBuilder resultBuilder = new StringBuilder();
            for (ValidationInfo validationInfo : getValidationInfos()) {
                resultBuilder.append("\n");
                resultBuilder.append(validationInfo);
                resultBuilder.append("\n");
            }
            return resultBuilder.toString();
        } else {
            return "";
        }
    }

}
