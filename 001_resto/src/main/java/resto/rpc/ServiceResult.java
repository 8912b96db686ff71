package resto.rpc;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collection;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.google.common.reflect.TypeToken;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.WithMessageOnly;
import resto.back.cache.Context;
import resto.back.cache.EntitiesUpdate;
import resto.db.EntitiesCutoffStrategies;
import resto.db.EntitiesCutoffStrategy;
import resto.db.XMLConverter;
import resto.licensing.LicenseInfoResult;
import resto.monitoring.activity.ActivityManager;
import resto.watchdog.CheckResult;

/**
 * The answer to a remote call, written inside {@code <result>}: {@code <status>}, then on success
 * {@code <returnValue>} (left out for void operations) and the side effects
 * ({@code <entitiesUpdate>}, {@code <licenseInfo>}, {@code <checkResults>}), else
 * {@code <errorString>} (the text for the user) and {@code <stackTrace>}. Values are in the
 * entity XML form: a root cached entity of a class the caller takes in its entity updates (see
 * {@link Context}) as a reference, any other whole.
 */
public class ServiceResult {
    private static final Type CHECK_RESULTS = new TypeToken<Collection<CheckResult>>() { }.getType();

    @NotNull
    private final ServiceResultStatus status;
    @Nullable
    private final String error;
    @Nullable
    private final String stackTrace;
    @Nullable
    private Type returnType;
    @Nullable
    private Object returnValue;
    @Nullable
    private ServiceResultSideEffectsInfo sideEffects;

    public ServiceResult(@Nullable String error, @Nullable String stackTrace, @NotNull ServiceResultStatus status) {
        this.error = error;
        this.stackTrace = stackTrace;
        this.status = status;
    }

    @NotNull
    public static ServiceResult wrapResult(@NotNull Type returnType, @Nullable Object returnValue,
                                           @Nullable ServiceResultSideEffectsInfo sideEffects) {
        ServiceResult result = new ServiceResult(null, null, ServiceResultStatus.SUCCESS);
        result.returnType = returnType;
        result.returnValue = returnValue;
        result.sideEffects = sideEffects;
        return result;
    }

    /** A failed call of {@code method}: a displayable error shows its own text, anything else is a system error. */
    @NotNull
    public static ServiceResult wrapError(@NotNull Method method, @NotNull Throwable e) {
        String message = WithMessageOnly.getFrom(e);
        if (message == null) {
            message = String.format("%s failed: %s", method.getName(), e.getClass().getName());
        }
        ServiceResultStatus status = e instanceof DisplayableException
                ? ServiceResultStatus.DISPLAYABLE_ERROR : ServiceResultStatus.SYSTEM_ERROR;
        return new ServiceResult(message, ExceptionUtils.getStackTrace(e), status);
    }

    /** A call refused before it ran (unknown service or method, bad arguments). */
    @NotNull
    public static ServiceResult errorMessage(@NotNull String error) {
        return new ServiceResult(error, null, ServiceResultStatus.SYSTEM_ERROR);
    }

    @NotNull
    public ServiceResultStatus getResultStatus() {
        return status;
    }

    public boolean isSuccess() {
        return status == ServiceResultStatus.SUCCESS;
    }

    @Nullable
    public EntitiesUpdate getEntitiesUpdate() {
        return sideEffects == null ? null : sideEffects.getEntitiesUpdate();
    }

    public void writeTo(@NotNull XMLStreamWriter writer) throws XMLStreamException {
        writeText(writer, "status", status.name());
        EntitiesCutoffStrategy strategy = EntitiesCutoffStrategies.getHeldByReferenceStrategy(
                Context.getIncludedTypes(ActivityManager.getLocalClientType()));
        if (returnType != null && returnType != void.class && returnType != Void.class) {
            XMLConverter.INSTANCE.write(writer, "returnValue", returnType, returnValue, strategy);
        }
        writeText(writer, "errorString", error);
        writeText(writer, "stackTrace", stackTrace);
        if (sideEffects != null) {
            writeValue(writer, "entitiesUpdate", EntitiesUpdate.class, sideEffects.getEntitiesUpdate(), strategy);
            writeValue(writer, "licenseInfo", LicenseInfoResult.class, sideEffects.getLicenseInfo(), strategy);
            writeValue(writer, "checkResults", CHECK_RESULTS, sideEffects.getCheckResults(), strategy);
        }
    }

    private static void writeText(@NotNull XMLStreamWriter writer, @NotNull String name, @Nullable String text) throws XMLStreamException {
        if (text != null) {
            writer.writeStartElement(name);
            writer.writeCharacters(text);
            writer.writeEndElement();
        }
    }

    private static void writeValue(@NotNull XMLStreamWriter writer, @NotNull String name, @NotNull Type type, @Nullable Object value,
                                   @NotNull EntitiesCutoffStrategy strategy) {
        if (value != null) {
            XMLConverter.INSTANCE.write(writer, name, type, value, strategy);
        }
    }
}
