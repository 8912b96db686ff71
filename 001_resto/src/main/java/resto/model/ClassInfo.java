/*
 * Describes a class for the model: its simple name through the base class, its package name, an
 * editable list of field descriptions and a sorted set of the type names it extends or implements.
 */
package resto.model;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import resto.utils.Functions;

public class ClassInfo extends AbstractInfo {

    private String packageName;

    private List<FieldInfo> fields = new ArrayList<FieldInfo>();

    /**
     * Because this is a TreeSet, toString lists the inherited names in alphabetical order.
     */
    private SortedSet<String> inheritedClasses = new TreeSet<String>();

    protected ClassInfo() {
    }

    public ClassInfo(Class clazz) {
        super(clazz.getSimpleName());
        packageName = clazz.getPackage().getName();
    }

    public List<FieldInfo> getFields() {
        return fields;
    }

    public void setFields(List<FieldInfo> fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        StringBuilder inheritanceString = new StringBuilder();
        // A null or empty set gives plain "class Foo"; for {Serializable, Base} the result is
        // "class Foo extends/implements Base, Serializable".
        if (getInheritedClasses() != null && !getInheritedClasses().isEmpty()) {
            inheritanceString.append(Joiner.on(", ").join(getInheritedClasses()));
            return "class " + getName() + " extends/implements " + inheritanceString;
        }
        return "class " + getName();
    }

    public Set<String> getInheritedClasses() {
        return inheritedClasses;
    }

    public void setInheritedClasses(SortedSet<String> inheritedClasses) {
        this.inheritedClasses = inheritedClasses;
    }

    public void sortByName() {
        // Sorts the shared list in place by field name, so any caller holding the list from
        // getFields sees the new order.
        Collections.sort(fields, Functions.transformComparator(AbstractInfo::getName));
    }

    public String getPackageName() {
        return packageName;
    }
}
