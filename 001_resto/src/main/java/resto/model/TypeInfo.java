package resto.model;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.google.common.reflect.TypeToken;

/**
 * A type of the model: the simple name of its class and, for a generic type, its type arguments,
 * e.g. {@code Map<String, List<Product>>}.
 */
public class TypeInfo extends AbstractInfo {
    private List<TypeInfo> arguments = new ArrayList<>();

    protected TypeInfo() {
    }

    public TypeInfo(Type type) {
        super(TypeToken.of(type).getRawType().getSimpleName());
        if (type instanceof ParameterizedType) {
            for (Type argument : ((ParameterizedType) type).getActualTypeArguments()) {
                arguments.add(new TypeInfo(argument));
            }
        }
    }

    public List<TypeInfo> getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        return arguments.isEmpty() ? getName()
                : getName() + arguments.stream().map(TypeInfo::toString).collect(Collectors.joining(", ", "<", ">"));
    }
}
