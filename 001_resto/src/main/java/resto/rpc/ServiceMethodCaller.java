package resto.rpc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.postgresql.PGConnection;

import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateSession;
import resto.monitoring.activity.RequestInfo;
import resto.validate.ValidationContext;
import resto.validate.ValidationWarning;

/**
 * Calls one {@link Op} method: in a write transaction by default, in none with
 * {@link NotTransacted}, in a read-only one with {@link TransactedReadonly}. One with {@link UsesDB}
 * alone runs in none either: it reads the database in sessions of its own (the store balances
 * refuse to run inside a transaction). {@code UsesDB.requiresSync} and {@code Op.waitFlush} need
 * nothing more here, since every write transaction commits to the database before it returns.
 */
public class ServiceMethodCaller {
    private static final ValidationContext DEFAULT_VALIDATION_CONTEXT = new ValidationContext(true, Collections.emptyList());
    private static final ThreadLocal<ValidationContext> VALIDATION_CONTEXT = new ThreadLocal<>();

    @NotNull
    private final Method method;
    @NotNull
    private final String[] argumentNames;

    ServiceMethodCaller(@NotNull Method method) {
        this.method = method;
        this.argumentNames = Arrays.stream(method.getParameters()).map(p -> argumentName(method, p)).toArray(String[]::new);
    }

    private static String argumentName(@NotNull Method method, @NotNull Parameter parameter) {
        Arg arg = parameter.getAnnotation(Arg.class);
        if (arg == null) {
            throw RestoException.format("Parameter %s of %s has no @Arg", parameter.getName(), method);
        }
        return arg.value();
    }

    /** The validation settings of the call on this thread: warnings on and none suppressed outside a call. */
    @NotNull
    public static ValidationContext getValidationContext() {
        ValidationContext context = VALIDATION_CONTEXT.get();
        return context == null ? DEFAULT_VALIDATION_CONTEXT : context;
    }

    @NotNull
    public Method getMethod() {
        return method;
    }

    @NotNull
    public String[] getArgumentNames() {
        return argumentNames;
    }

    /** The client's entity cache is brought up to date with the answer, unless the operation says not to. */
    public boolean isSendEntityUpdate(@Nullable String clientType) {
        // The update holds what this client type may see, so an unknown client gets none.
        return clientType != null && !method.getAnnotation(Op.class).dontSendEntityUpdates();
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public ServiceMethodCallResult call(@NotNull Object[] args, @NotNull RequestInfo requestInfo,
                                        @NotNull Map<SpecialArg, Object> specialArgs) throws Exception {
        Boolean enableWarnings = (Boolean) specialArgs.get(SpecialArg.ENABLE_WARNINGS);
        List<ValidationWarning> suppressWarnings = (List<ValidationWarning>) specialArgs.get(SpecialArg.SUPPRESS_WARNINGS);
        VALIDATION_CONTEXT.set(new ValidationContext(enableWarnings == null || enableWarnings,
                suppressWarnings == null ? Collections.emptyList() : suppressWarnings));
        try {
            Object result;
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            boolean readonly = method.isAnnotationPresent(TransactedReadonly.class);
            if (method.isAnnotationPresent(NotTransacted.class) || method.isAnnotationPresent(UsesDB.class) && !readonly) {
                result = invoke(args);
            } else if (readonly) {
                result = em.callTransactedReadonly(() -> invokeTracked(args, requestInfo));
            } else {
                result = em.callTransacted(() -> invokeTracked(args, requestInfo));
            }
            // After the commit, so that the entities update holds the call's own changes.
            ServiceResultSideEffectsInfo sideEffects = RestoServiceLocator.get(ServiceMethodCallerUtility.class)
                    .getSideEffectsInfo(this, specialArgs);
            return new ServiceMethodCallResult(result, sideEffects);
        } finally {
            VALIDATION_CONTEXT.remove();
        }
    }

    /** Lets the watchdog see the database session of the call while it runs. */
    private Object invokeTracked(@NotNull Object[] args, @NotNull RequestInfo requestInfo) {
        if (HibernateSession.isOpened()) {
            requestInfo.setSession(HibernateSession.get(), getDbProcessId());
        }
        try {
            return invoke(args);
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        } finally {
            requestInfo.setSession(null, null);
        }
    }

    /** The PostgreSQL backend process of the session's connection; null (unknown) on other databases. */
    @Nullable
    private static Integer getDbProcessId() {
        try {
            Connection connection = HibernateSession.getJDBCConnection();
            return connection.isWrapperFor(PGConnection.class) ? connection.unwrap(PGConnection.class).getBackendPID() : null;
        } catch (SQLException e) {
            throw RestoException.wrap(e).format("Cannot read the database process id");
        }
    }

    private Object invoke(@NotNull Object[] args) throws Exception {
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : RestoException.rethrow(e.getCause());
        }
    }

    @Override
    public String toString() {
        return method.getDeclaringClass().getSimpleName() + "." + method.getName();
    }
}
