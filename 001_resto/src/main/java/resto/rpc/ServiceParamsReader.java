package resto.rpc;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.google.common.base.Defaults;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.Arg;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.UpdatableConversionContext;
import resto.db.XMLConverter;

/**
 * Reads the arguments of a call from the request body: a root element (its name is free, e.g.
 * {@code <args>}) with one child per argument, named as its {@link Arg} or {@link SpecialArg},
 * holding the value in the entity XML form. References to cached entities resolve through the
 * entity manager the caller passes, else to an entity another argument brings whole (see
 * {@link resto.db.UpdatableConversionContext}); a reference to neither fails the call. A missing
 * argument is null (zero/false for a primitive); a missing required one fails the call.
 */
public class ServiceParamsReader {
    @NotNull
    private final Method method;
    @NotNull
    private final List<String> argumentNames;
    @NotNull
    private final XMLStreamReader reader;
    private final Object[] methodArgs;
    private final Map<String, Object> argumentMap = new LinkedHashMap<>();
    private final Map<SpecialArg, Object> specialArgs = new EnumMap<>(SpecialArg.class);
    /** Shared by the arguments, so that one may refer to an entity another brings whole (a new one). */
    @NotNull
    private final UpdatableConversionContext context;
    private long deserializationTime;

    public ServiceParamsReader(@NotNull Method method, @NotNull String[] argumentNames, @NotNull XMLStreamReader reader,
                               @NotNull EntityManager entityManager) {
        this.method = method;
        this.argumentNames = Arrays.asList(argumentNames);
        this.reader = reader;
        this.methodArgs = new Object[argumentNames.length];
        this.context = UpdatableConversionContext.newInstance(entityManager);
    }

    public void read() {
        long start = System.nanoTime();
        try {
            // An empty body fails here: it has no root element.
            reader.nextTag();
            while (reader.nextTag() == XMLStreamReader.START_ELEMENT) {
                readElement(reader.getLocalName());
            }
        } catch (XMLStreamException e) {
            throw RestoException.wrap(e).format("Cannot read the arguments of %s", method.getName());
        }
        // A reference to an entity that the server does not hold and no argument brings whole.
        for (CachedEntity missing : context.getUninitializedEntities()) {
            throw RestoException.format("Referenced entity not found: %s(%s)", missing.getClass().getSimpleName(), missing.getId());
        }
        for (int i = 0; i < methodArgs.length; i++) {
            String name = argumentNames.get(i);
            if (!argumentMap.containsKey(name)) {
                if (method.getParameters()[i].getAnnotation(Arg.class).req()) {
                    throw RestoException.format("Required argument '%s' of %s is missing", name, method.getName());
                }
                methodArgs[i] = Defaults.defaultValue(method.getParameterTypes()[i]);
            }
        }
        deserializationTime = System.nanoTime() - start;
    }

    /** An element may be both an argument and a special argument (e.g. useRawEntities). */
    private void readElement(@NotNull String name) {
        int index = argumentNames.indexOf(name);
        SpecialArg special = Arrays.stream(SpecialArg.values()).filter(s -> s.getName().equals(name)).findFirst().orElse(null);
        if (index < 0 && special == null) {
            throw RestoException.format("Unknown argument '%s' of %s", name, method.getName());
        }
        Object value = XMLConverter.INSTANCE.read(reader,
                index >= 0 ? method.getGenericParameterTypes()[index] : special.getType(), context);
        if (index >= 0) {
            methodArgs[index] = value;
            argumentMap.put(name, value);
        }
        if (special != null) {
            specialArgs.put(special, value);
        }
    }

    @NotNull
    public Object[] getMethodArgs() {
        return methodArgs;
    }

    /** The arguments given, by name, for the logs. */
    @NotNull
    public Map<String, Object> getArgumentMap() {
        return argumentMap;
    }

    @NotNull
    public Map<SpecialArg, Object> getSpecialArgs() {
        return specialArgs;
    }

    @Nullable
    public Object getSpecialArg(@NotNull SpecialArg arg) {
        return specialArgs.get(arg);
    }

    /** Nanoseconds spent in {@link #read()}. */
    public long getDeserializationTime() {
        return deserializationTime;
    }
}
