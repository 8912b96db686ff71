/*
 * Handles HTTP RPC calls: the path names a service, the "methodName" parameter names its method,
 * the body carries XML arguments, and the reply is an XML result. process picks the message locale
 * and may build a per-request authorized session. processRequestInSession checks the watchdog and
 * hands over to processCall. processCall reads and gzip-decodes the body, parses the arguments,
 * tracks the call, invokes the method and writes the result or the prepared error through
 * writeResult. Failures during setup and authorization reach process and become a plain-text reply
 * with an HTTP error status and an AUTH_RESULT header, while failures inside the tracked method
 * call are written as XML results.
 */
package resto.rpc;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ClientTypes;
import resto.DisplayableException;
import resto.Err;
import resto.RestoException;
import resto.RestoProperties;
import resto.WithMessageOnly;
import resto.back.security.ConnectionResult;
import resto.caller.RestoSessionAccessor;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.DbEntityManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.maintenance.DatabaseErrorCode;
import resto.devices.Terminal;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.RestoMessageSourceAccessor;
import resto.localization.generated.RestoServerErrors;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.monitoring.activity.RequestInfoFactory;
import resto.permissions.AuthException;
import resto.permissions.IncorrectClientVersionException;
import resto.permissions.IncorrectEditionException;
import resto.permissions.IncorrectServerVersionException;
import resto.permissions.TerminalNotRegisteredException;
import resto.permissions.TerminalTokenInvalidException;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.exceptions.StacktraceWrapperException;
import resto.utils.log4j.AccessLogger;
import resto.utils.log4j.LoggingUtils;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;
import resto.watchdog.ProblemSeverity;
import resto.watchdog.SystemWatchDog;
import resto.web.RestoServlet;
import resto.xml.XmlInputStreamFactory;
import resto.xml.XmlOutputStreamFactory;

/**
 * Производит обработку вызовов сервисов.<br>
 * 
 * Вызов сервисов производится через рефлексию. Используются все методы сервиса, отмеченные аннотацией <code>{@link Op}</code>
 * @see Op
 * 
 */
public class ServicesServlet extends RestoServlet {
	private static final RestoLogger LOG = RestoLogger.getLogger();
	/**
	 * Separate logger, named after this class plus ".response", so the full result XML traced by
	 * writeResult can be switched on without enabling TRACE on the main logger.
	 */
	private static final RestoLogger RESPONSE_LOG = RestoLogger.getLogger(ServicesServlet.class.getName() + ".response");

    /**
     * Client types accepted in the CLIENT_TYPE special argument: every entry of
     * ClientTypes.ALL_CLIENT_TYPES except "FRONT_FF" and "FRONT_TS". processCall rejects any other
     * non-null value with an error result, so a call tagged "FRONT_TS" fails before tracking
     * starts, while a call without a client type passes.
     */
    private static final Set<String> SUPPORTED_CLIENT_TYPES = Collections.unmodifiableSet(
            Arrays.stream(ClientTypes.ALL_CLIENT_TYPES)
                    .filter(type -> !"FRONT_FF".equals(type))
                    .filter(type -> !"FRONT_TS".equals(type))
                    .collect(Collectors.toSet())
    );

    /**
     * Holds the request being served on the current thread. It is set in processRequestInSession
     * before the call and removed in its finally block, so a pooled thread never exposes an
     * earlier request through getHttpRequest.
     */
    private static final ThreadLocal<HttpServletRequest> TL_HTTP_REQUEST = new ThreadLocal<>();

	/**
	 * Доступ к глобальным (т.е. не зависящим от авторизованного пользователя)
	 * настройкам локализации сообщений об ошибках.
	 */
	private final RestoMessageSourceAccessor messageSourceAccessor = RestoServiceLocator.get(RestoMessageSourceAccessor.class);

    @Override
    protected void process(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Status used for every failure reply except an invalid terminal token, which switches it
        // to 401.
        int httpStatus = HttpServletResponse.SC_FORBIDDEN;
        String resultMessage = null;
        TerminalSession session = null;

        ActivityManager.initCurrentCallInfoStatistics();

        // Сохраняем текущий локаль, чтоб потом восстановить на выходе:
        final Locale defaultLocale = messageSourceAccessor.getDefaultLocaleAccessor().getLocale();

        final Locale locale = request.getLocale();
        // определим, передан ли в запросе заголовок "Accept-Language"
        final boolean hasLocaleHeader = request.getHeader("Accept-Language") != null;

        ConnectionResult result;

        try {
            // определиться какой Locale использовать
            final String localeMessage;
            // The header check matters because the servlet API's getLocale falls back to the
            // server default when no Accept-Language is sent, so only an explicit header selects
            // the request locale.
            if (hasLocaleHeader && locale != null) {
                // Если в запросе пришел язык (заголовок "Accept-Language")
                // то использую его как текущий для всего режима обработки запроса:
                messageSourceAccessor.setCurrentLocale(locale);
                localeMessage = String.format("using locale '%s'", locale.toLanguageTag());
            } else {
                // иначе использую Locale по умолчанию
                messageSourceAccessor.setCurrentLocale(defaultLocale);
                localeMessage = String.format("using default locale '%s'", defaultLocale.toLanguageTag());
            }

            // Only requests that isAuthorizedRequest accepts get a session. Otherwise session
            // stays null, rememberLocally is skipped and the caller is logged as anonymous.
            if (isAuthorizedRequest(request)) {
                session = getAuthorizedSessionFromRequest(request);
            }

            processRequestInSession(request, session, response, localeMessage);
            // SUCCESS means the reply was already written further down, including XML error
            // results from the service method, so nothing more is sent below.
            result = ConnectionResult.SUCCESS;
        } catch (IncorrectClientVersionException e) {
            // Exceptions thrown while building the session, or before a call is tracked, arrive
            // here. Each known type maps to its ConnectionResult and is logged at INFO without a
            // stack trace; only the catch-all below logs at ERROR with one.
            result = logException(Level.INFO, false, request, e, httpStatus, ConnectionResult.INCORRECT_BACK_VERSION);
        } catch (IncorrectServerVersionException e) {
            result = logException(Level.INFO, false, request, e, httpStatus, ConnectionResult.INCORRECT_SERVER_VERSION);
        } catch (TerminalNotRegisteredException e) {
            result = logException(Level.INFO, false, request, e, httpStatus, ConnectionResult.TERMINAL_NOT_REGISTERED);
        } catch (IncorrectEditionException e) {
            result = logException(Level.INFO, false, request, e, httpStatus, ConnectionResult.WRONG_EDITION);
        } catch (TerminalTokenInvalidException e) {
            // Only this case replies 401 and sends the exception's own message as the body instead
            // of the result name.
            httpStatus = HttpServletResponse.SC_UNAUTHORIZED;
            result = logException(Level.INFO, false, request, e, httpStatus, ConnectionResult.AUTH_FAILED);
            resultMessage = e.getMessage();
        } catch (AuthException e) {
            result = logException(Level.INFO, false, request, e, httpStatus, ConnectionResult.AUTH_FAILED);
        } catch (Exception e) {
            result = logException(Level.ERROR, true, request, e, httpStatus, ConnectionResult.INTERNAL_ERROR);
            // Any other exception ends here with INTERNAL_ERROR and status 403, for example the
            // ServletException for a missing service name or the RestoException for a missing
            // methodName. A null message falls back to the result name below.
            resultMessage = e.getMessage();
        } finally {
            // Восстанавливаю Locale по умолчанию:
            if (hasLocaleHeader) {
                // Without the header the current locale was already set to the default, so
                // restoring is only needed on the header path.
                messageSourceAccessor.setCurrentLocale(defaultLocale);
            }
        }
        // Example: an AuthException leaves resultMessage null, so the reply has status 403, the
        // header AUTH_RESULT: AUTH_FAILED and the body "AUTH_FAILED".
        if (resultMessage == null) {
            resultMessage = result.name();
        }
        if (result != ConnectionResult.SUCCESS) {
            response.setStatus(httpStatus);
            response.setHeader(RPCHeaders.AUTH_RESULT.getName(), result.name());
            response.getWriter().print(resultMessage);
        }
    }

    @NotNull
    private static TerminalSession getAuthorizedSessionFromRequest(HttpServletRequest request) {
        // When authorizeInRestoExecutor is set, the session is built inside an EntityManager
        // transaction via callTransacted; otherwise it is built without that wrapper.
        TerminalSession session = RestoServiceLocator.get(RestoProperties.class).authorizeInRestoExecutor()
                ? RestoServiceLocator.get(EntityManager.class).callTransacted(() -> getSessionCopy(request))
                : getSessionCopy(request);

        return session;
    }

    @NotNull
    private static TerminalSession getSessionCopy(HttpServletRequest request) {
        // The anonymous-terminal setting is read from properties on every request and passed to
        // buildFromRequest.
        boolean allowAnonymous = RestoServiceLocator.get(RestoProperties.class).isAllowAnonymousTerminals();
        // %% возможно, сессия уже есть?
        final TerminalSession session = RestoSessionAccessor.buildFromRequest(request, allowAnonymous);

        // Делаю копию сессии, авторизованную для этого запроса
        TerminalSessionImpl sessionCopy = new TerminalSessionImpl(session.getTerminal());
        sessionCopy.setLocale(session.getLocale());
        // Authorization with a ServiceAuthorizer for this request is applied only to the new
        // object. The session returned by buildFromRequest is only read, for its terminal, locale,
        // client type and version.
        sessionCopy.back().authorize(new ServiceAuthorizer(request));
        sessionCopy.setClientType(session.getClientType());
        sessionCopy.setClientVersion(session.getClientVersion());

        return sessionCopy;
    }

    private static void processRequestInSession(@NotNull HttpServletRequest request, @Nullable TerminalSession session,
                                                @NotNull HttpServletResponse response, @NotNull String localeMessage) throws ServletException, IOException {
        // сохранение Correlaton Token ID, если он был передан в запросе
        final String correlationId = request.getHeader(RPCHeaders.CORRELATION_ID.getName());
        // The correlation id from the header becomes the MDC request token until processCall
        // replaces it with the call id of the tracked request.
        if (correlationId != null) {
            MdcUtils.putRequestToken(correlationId, false);
        }

        final String pathInfo = request.getPathInfo();
        // The message reports only how many services are registered. This ServletException reaches
        // process, which answers INTERNAL_ERROR.
        if (pathInfo == null) {
            throw new ServletException(String.format("Service name should be appended to URL. Available services: %d", ServicesRegistry.INSTANCE.getServices().size()));
        }
        // удаляю первый символ в PathInfo - потому что он содержит "/"
        final String serviceName = pathInfo.substring(1);
        final String methodName = request.getParameter("methodName");

        // A missing methodName is rejected before logging and before the thread-local is set, so
        // the finally block below has nothing to undo for it.
        if (methodName == null) {
            throw RestoException.format("Parameter 'methodName' not specified");
        }

        logUserInfo(session, localeMessage, serviceName, methodName, request);

        // The thread-local and the remembered session must be in place before processCall so that
        // service code can reach them; the finally block undoes both even when the call throws.
        TL_HTTP_REQUEST.set(request);
        if (session != null) {
            session.rememberLocally();
        }
        try {
            // While the watchdog reports a FATAL problem, only requests that isNotLicensedRequest
            // accepts are processed. Every other call gets a DISPLAYABLE_ERROR result carrying the
            // watchdog's messages joined by newlines, or the localized FATAL name when there are
            // none.
            if (isNotLicensedRequest(request) || RestoServiceLocator.get(SystemWatchDog.class).getMaxSeverity() != ProblemSeverity.FATAL) {
                processCall(serviceName, methodName, request, response);
            } else {
                String errors = RestoServiceLocator.get(SystemWatchDog.class).getAllErrorMessages("\n");
                String error = errors == null ? LocalizationUtil.getEnumName(ProblemSeverity.FATAL) : errors;
                StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                // Thread.getStackTrace normally puts getStackTrace itself at index 0, so index 1
                // points at this method; the length check gives an empty trace when the array is
                // too short.
                String stackTrace = stack.length > 1 ? "\tat " + stack[1] : "";
                ServiceResult serviceResult = new ServiceResult(error, stackTrace, ServiceResultStatus.DISPLAYABLE_ERROR);
                // No statistic is passed because no request tracking was started for this reply.
                writeResult(response, serviceResult, null);
            }
        } finally {
            TL_HTTP_REQUEST.remove();
            TerminalSessionImpl.forgetLocally();
        }
    }

    private static void logUserInfo(@Nullable TerminalSession session, @NotNull String localeMessage,
                           @NotNull String serviceName, @NotNull String methodName, @NotNull HttpServletRequest request) {
        // The MDC user id, login and service method name are set only here, inside the DEBUG
        // check.
        if (LOG.isDebugEnabled()) {
            String clientType =  session == null ? null : session.getClientType();
            User user =  session == null ? null : session.back().getUserSafe();
            Guid userId =  user == null ? null : user.getId();
            String userLoginOrCode =  user == null ? null : user.getLoginNameOrCode();
            Terminal terminal =  session == null ? null : session.getTerminal();

            MdcUtils.putUserId(userId);
            MdcUtils.putUserLogin(userLoginOrCode);
            // The service method name goes to MDC only for a registered service; unknown services
            // are reported later by processCall.
            final ServiceCaller<?> serviceClass = ServicesRegistry.INSTANCE.getServiceCaller(serviceName);
            if (serviceClass != null) {
                MdcUtils.putServiceMethodName(String.format("%s.%s", serviceClass.getServiceClass().getSimpleName(), methodName));
            }
            String requestUrl = request.getRequestURI() + "?" + request.getQueryString();
            //noinspection ConstantConditions
            LOG.debug.format("Processing service call '%s.%s' from '%s' %s authorized as %s [%s] (%s), request url '%s'",
                    serviceName, methodName, clientType, localeMessage,
                    userLoginOrCode == null ? "anonymous" : String.format("'%s'", userLoginOrCode), userId, terminal, requestUrl);
        }
    }

    /**
     * Готовит поток тела запроса: полностью вычитывает его и при необходимости разжимает gzip.
     * @param request нельзя null
     * @return нельзя null
     * @throws IOException при ошибке чтения тела запроса
     */
    private static InputStream prepareInputStream(@NotNull HttpServletRequest request) throws IOException {
        // Обработка gzip-compressed запросов
        final String contentEncoding = request.getHeader("Content-Encoding");
        // Only an absent header or exactly "gzip" is accepted. Any other value, such as "deflate"
        // or "GZIP", throws before the body is read, and that exception leaves processCall before
        // tracking starts instead of becoming an XML result.
        boolean isCompressed = false;
        if (contentEncoding != null) {
            if ("gzip".equals(contentEncoding)) {
                isCompressed = true;
            } else {
                throw Exceptions.illegalArgument("Unknown content encoding: %s", contentEncoding);
            }
        }

        InputStream inputStream = request.getInputStream();

        // The whole raw body is read into memory first and the gzip decoder then works on that
        // copy, so the servlet stream is already closed when parsing begins.
        inputStream = forceReadStream(inputStream, isCompressed);

        if (isCompressed) {
            inputStream = new GZIPInputStream(inputStream);
        }

		// The pushback buffer is sized to the same 10240-byte limit as the trace read, so the
		// bytes read for the log line can be pushed back and the parser still starts at the
		// beginning of the body.
		if (LOG.isTraceEnabled()) {
			int logLimit = 10240;
			PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream, logLimit);
			inputStream = pushbackInputStream;
			LOG.trace("REQUEST: " + LoggingUtils.limitedInputStreamRead(pushbackInputStream, logLimit));
		}

        return inputStream;
    }

    /**
     * Обрабатывает входящий вызов.
     */
    private static void processCall(String serviceName, String methodName, HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // An unknown service or method gets an XML error result via processError rather than an
        // HTTP error, and no tracking or resource is taken.
        ServiceCaller<?> serviceCaller = ServicesRegistry.INSTANCE.getServiceCaller(serviceName);
        if (serviceCaller == null) {
                processError("Undefined service name: " + serviceName, serviceName, methodName, response);
                return;
        }

        ServiceMethodCaller methodCaller = serviceCaller.getMethodCaller(methodName);
        if (methodCaller == null) {
            String error = "Invalid method name, or method does not have @Op annotation: " + methodName;
            processError(error, serviceName, methodName, response);
            return;
        }

		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("Will use %s for method %s",methodCaller, methodName));
		}

		// Reading the body and parsing the arguments happen before tracking starts, so their
		// failures reach process instead of being written as XML results, and ActivityManager
		// never sees them.
		InputStream inputStream = prepareInputStream(request);

        ServiceParamsReader paramsReader = readParameters(methodCaller, inputStream);

        // The client type comes from the parsed special arguments, so it can only be checked after
        // readParameters.
        String clientType = (String) paramsReader.getSpecialArg(SpecialArg.CLIENT_TYPE);
        if (clientType != null && !SUPPORTED_CLIENT_TYPES.contains(clientType)) {
            String error = String.format("Unsupported client type: '%s'. Expected one of: %s", clientType, SUPPORTED_CLIENT_TYPES);
            processError(error, serviceName, methodName, response);
            return;
        }

        final RequestInfo requestInfo = RequestInfoFactory.createServiceCallRequest(
                methodCaller.getMethod().getDeclaringClass().getSimpleName(),
                methodCaller.getMethod().getName(),
                paramsReader.getArgumentMap(),
                paramsReader.getSpecialArgs(),
                request
        );
        // From here on tracking has started; the finally block below always calls finishTracking
        // with the measured duration.
        RestoServiceLocator.get(ActivityManager.class).startTracking(requestInfo);
        // The call id replaces any correlation id in the MDC request token for the rest of the
        // call.
        MdcUtils.putRequestToken(requestInfo.getCallId().format(), false);

        final long startTime = System.nanoTime();
        Throwable exception = null;
        try {
            // обработка ограничений производительности
            RestrictionsHandler.acquireResource(requestInfo);

            final ServiceMethodCallResult result = callServiceMethod(methodCaller, paramsReader, requestInfo);
            Type resultType = methodCaller.getMethod().getGenericReturnType();
            // wrapResult is given the declared generic return type of the method, not the runtime
            // class of the returned value.
            ServiceResult serviceResult = ServiceResult.wrapResult(resultType, result.getResult(), result.getSideEffects());
            logServiceResult(serviceResult, serviceName, methodName, null, null);
            writeResult(response, serviceResult, requestInfo.getCallStatistic());
        } catch (Throwable e) {
            exception = e;
            Throwable error = prepareError(e);
            ServiceResult result = ServiceResult.wrapError(methodCaller.getMethod(), error);
            logServiceResult(result, serviceName, methodName, error, null);
            writeResult(response, result, requestInfo.getCallStatistic());
        } finally {
            // Closes any Hibernate session left open on this thread by the call, whether it
            // succeeded or failed.
            if (HibernateSession.isOpened()) {
                HibernateSession.close();
            }
            // The measured time covers resource acquisition, the method call and writing the
            // result.
            double durationMs = DateUtils.convertNanosToMillis(System.nanoTime() - startTime);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Service method %s completed. Ttotal = %.2fms; %s.", requestInfo.getRequestName(), durationMs, requestInfo.getCallStatistic()));
            }
            AccessLogger.SERVICE_METHOD_CALLER.logCompletion(
                null,
                exception,
                null,
                requestInfo.getRequestName(),
                requestInfo::formatArguments,
                requestInfo.getBeginDate(),
                durationMs, requestInfo.getCallStatistic());
            RestoServiceLocator.get(ActivityManager.class).finishTracking(requestInfo.getCallId(), durationMs);
            // releaseResource sits in finally so that it runs on every path, including a failure
            // while writing the result.
            RestrictionsHandler.releaseResource(requestInfo);
        }
    }

    private static ServiceMethodCallResult callServiceMethod(
    		@NotNull ServiceMethodCaller methodCaller, @NotNull ServiceParamsReader paramsReader,
            @NotNull RequestInfo requestInfo) throws Exception {
        MdcUtils.putStacktraceWrapper(StacktraceWrapperException.getInstance(requestInfo.getRequestName()));
        // The arguments are formatted once and reused for the debug line and the access-log start
        // entry.
        final String argumentsToString = requestInfo.formatArguments();
        LOG.debug.format("Invoking service method %s %s", requestInfo.getRequestName(), argumentsToString);
        AccessLogger.SERVICE_METHOD_CALLER.logStart(
            null,
            requestInfo.getRequestName(),
            argumentsToString,
            requestInfo.getBeginDate()
        );
        final String obtainedConnectionIdArgValue =
            (String) paramsReader.getSpecialArg(SpecialArg.OBTAINED_LICENSE_CONNECTIONS_IDS);

        // The deserialization time measured while readParameters ran is recorded only once the
        // call begins.
        ServiceMethodCallStatistic.logDeserializationTime(paramsReader.getDeserializationTime());

        // The OBTAINED_LICENSE_CONNECTIONS_IDS special argument, possibly null, is handed to
        // updateLicenseConnections before the method runs.
        ServiceMethodCallerUtilityImpl.updateLicenseConnections(obtainedConnectionIdArgValue, requestInfo);

        // Method arguments and special arguments both come from the reader filled by
        // readParameters.
        return methodCaller.call(paramsReader.getMethodArgs(), requestInfo, paramsReader.getSpecialArgs());
    }

    private static ServiceParamsReader readParameters(ServiceMethodCaller methodCaller, InputStream is) {
        XMLStreamReader reader = XmlInputStreamFactory.createReader(is);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final ServiceParamsReader paramsReader = new ServiceParamsReader(methodCaller.getMethod(), methodCaller.getArgumentNames(), reader, em);
        // In DB mode the whole read runs in one DbEntityManager transaction; otherwise read runs
        // with no transaction.
        if (RestoServiceLocator.DB_MODE) {
            // ServiceParamsReader inside can use EntityManager (for example, deserialize entity with lazy loading fields), so we wrap reading in one transaction
            RestoServiceLocator.get(DbEntityManager.class).runTransacted(paramsReader::read);
        } else {
            paramsReader.read();
        }
        return paramsReader;
    }

    private static void processError(String error, String serviceName, String methodName, HttpServletResponse response) {
        // Used for lookup and client-type errors: the result is logged with the message and
        // written without a statistic, because no tracking exists yet.
        ServiceResult result = ServiceResult.errorMessage(error);
        logServiceResult(result, serviceName, methodName, null, error);
        writeResult(response, result, null);
    }

    private static Throwable prepareError(Throwable e) {
        // The database error code is decoded from the original throwable, before any
        // OutOfMemoryError replacement below.
        DatabaseErrorCode errorCode = HibernateUtil.decodeDatabaseError(e);
        // An OutOfMemoryError anywhere in the cause chain turns the error into a displayable
        // FATAL_MEMORY error with a localized message.
        if (RestoException.hasCauseOfType(e, OutOfMemoryError.class)) {
            e = DisplayableException.build(e, Err.FATAL_MEMORY, null, RestoServerErrors.Service_call_failed_with_out_of_memory);
        }
        Throwable resultException;
        // With INTERNAL_ERROR the throwable is kept, or replaced by a displayable cause if
        // wrapDisplayableCauseIfPresent finds one. Any other code builds a displayable error whose
        // body is "Caused by: " followed by every cause message, one per line.
        if (errorCode == DatabaseErrorCode.INTERNAL_ERROR) {
            resultException = DisplayableException.wrapDisplayableCauseIfPresent(e);
        } else {
            String messageBody = "Caused by: " + RestoException.getAllCausesMessage("\n", e);
            resultException = DisplayableException.build(e, errorCode, messageBody, errorCode);
        }

        return resultException;
    }
    
    private static ConnectionResult logException(
    		@NotNull Level level, boolean showStacktrace,
    		@NotNull HttpServletRequest request, @NotNull Exception e,
    		int httpStatus, @NotNull ConnectionResult connectionResult) {
        // The message is built only when the level is enabled. showStacktrace is true only for the
        // catch-all case; otherwise the stack trace goes to TRACE, and the line logged at the
        // given level says so.
        if (LOG.isEnabledFor(level)) {
            final String message = String.format("Error processing service request [%s]. Returning [%s] with extra header [%s: %s] due to %s",
                    request.getRequestURI(),
                    httpStatus,
                    RPCHeaders.AUTH_RESULT.getName(),
                    connectionResult,
                    e
            );
            if (showStacktrace) {
                LOG.log(level, message, e);
            } else {
                LOG.log(level, message + " (see TRACE log for stacktrace)");
                if (LOG.isTraceEnabled()) {
                    LOG.trace(message, e);
                }
            }
        }
        return connectionResult;
    }

    /**
     * Логгирует результат вызова сервиса.
     * @param serviceResult результат вызова
     * @param error взводить в случае ошибки
     */
    private static void logServiceResult(ServiceResult serviceResult, String serviceName, String methodName, @Nullable Throwable error,
                                         @Nullable String message) {
        // Only the first line of the message that WithMessageOnly.getFrom returns is used,
        // trimmed, and an empty result drops the error part. Example: an IllegalStateException
        // with the message "Value too long\n details" adds ": IllegalStateException: Value too
        // long".
        String errorMessage = StringUtils.trimToNull(StringUtils.substringBefore(WithMessageOnly.getFrom(error) ,"\n"));
        // The last value is the number of entity updates; it prints as null when getEntitiesUpdate
        // returns null.
        String serviceCallResult = String.format("Service call '%s.%s' %s%s%s, entitiesUpdates: %d",
                serviceName, methodName, serviceResult.isSuccess() ? "succeeded" : "failed",
                message == null ? "" : String.format(": %s", message),
                errorMessage == null ? "" : String.format(": %s: %s", error != null ? error.getClass().getSimpleName() : null, errorMessage),
                serviceResult.getEntitiesUpdate() == null ? null : serviceResult.getEntitiesUpdate().size()
        );

        // The log level follows the result status. System errors go to ERROR and displayable
        // errors to WARN. Recoverable warnings get a short WARN line plus the full entry at INFO,
        // successes go to INFO, and any other status goes to FATAL.
        switch (serviceResult.getResultStatus()) {
            case SYSTEM_ERROR:
                LOG.error(serviceCallResult, error);
                break;
            case DISPLAYABLE_ERROR:
                LOG.warn(serviceCallResult, error);
                break;
            case RECOVERABLE_WARNING:
                LOG.warn(serviceCallResult + " (see full.log)");
                LOG.info(serviceCallResult, error);
                break;
            case SUCCESS:
                LOG.info(serviceCallResult, error);
                break;
            default:
                LOG.fatal(serviceCallResult, error);
                break;
        }
    }

    /**
     * Пишет результат в ответ на вызов (XML).
     * @param serviceResult нельзя null
     * @param statistic взводить, чтобы в статистике зафиксировать время записи
     */
    private static void writeResult(
    		@NotNull HttpServletResponse response,
    		@NotNull ServiceResult serviceResult, @Nullable ServiceMethodCallStatistic statistic) {
        // The start time is taken before the response is touched, so the recorded write time
        // includes setting headers and XML serialization.
        long timeStart = System.nanoTime();
        // A StringWriter copy of the XML is kept only while RESPONSE_LOG is at TRACE; otherwise no
        // copy exists.
        final Writer logWriter = RESPONSE_LOG.isTraceEnabled() ? new StringWriter() : null;
        try {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/xml");
            final PrintWriter responseWriter = response.getWriter();
            // The anonymous Writer forwards every character to the response writer, counts it for
            // the debug log and mirrors it into logWriter when present. Failures of the mirror are
            // ignored so that logging cannot break the reply. responseWriter is also passed to the
            // Writer constructor as its lock object.
            XMLStreamWriter writer = XmlOutputStreamFactory.createWriter(new Writer(responseWriter) {
                // Counts characters passed through the writer, not encoded bytes.
                int count;

                @Override
                public void write(int c) {
                    responseWriter.write(c);
                    incCount(1);
                    if (logWriter != null) {
                        try {
                            logWriter.write(c);
                        } catch (Throwable e) {
                            // ignore
                        }
                    }
                }

                @Override
                public void write(@NotNull char[] cbuf, int off, int len) {
                    responseWriter.write(cbuf, off, len);
                    incCount(len);
                    if (logWriter != null) {
                        try {
                            logWriter.write(cbuf, off, len);
                        } catch (Throwable e) {
                            // ignore
                        }
                    }
                }

                private void incCount(int len) {
                    count += len;
                }

                @Override
                public void flush() {
                    logCount("so far");
                    responseWriter.flush();
                }

                @Override
                public void close() {
                    logCount("total");
                    responseWriter.close();
                }

                private void logCount(String reason) {
                    if (LOG.isDebugEnabled()) {
                        // Example: a count of 3145728 prints as 3.00 MiB.
                        LOG.debug(String.format("Service call result: %d bytes (%.2f MiB) written %s (uncompressed)",
                                count, 1.0 * count / (1024 * 1024), reason));
                    }
                }
            });
            // The document has an XML declaration with UTF-8, a root result element, and whatever
            // serviceResult.writeTo writes inside it.
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement("result");
            serviceResult.writeTo(writer);
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.close();
        } catch (Exception e) {
            // Any exception while writing is rethrown through RestoException.rethrow; the write
            // time and the trace copy are still handled in finally.
            throw RestoException.rethrow(e);
        } finally {
            long timeFinish = System.nanoTime();
            // Only tracked calls pass a statistic; processError and the watchdog reply pass null.
            if (statistic != null) {
                statistic.addWriteTime(timeFinish - timeStart);
            }
            try {
                // The trace level is checked again. A failure while logging the copy is only
                // logged as a warning and does not replace an exception from the write.
                if (logWriter != null && RESPONSE_LOG.isTraceEnabled()) {
                    RESPONSE_LOG.trace(String.format("Result XML:%n%s", logWriter));
                }
            } catch (Throwable e) {
                LOG.warn.format(e, "Trace failed");
            }
        }
    }

    /**
     * Returns the request being served on the calling thread while processRequestInSession runs
     * the call; on any other thread, or before or after the call, it returns null.
     */
    @Nullable
    public static HttpServletRequest getHttpRequest() {
    	return TL_HTTP_REQUEST.get();
	}

    /**
     * Перекладывает все данные из stream во временный ByteArrayInputStream.<br>
     *     IMPORTANT: исходный stream закрывается.
     *
     * @param isCompressed только для логгирования
     * @return нельзя null
     */
    private static InputStream forceReadStream(InputStream stream, boolean isCompressed) throws IOException {
        // The original stream is closed in finally even when reading fails, and the returned copy
        // holds the whole body in memory.
        try {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Performing force read of request...");
            }
            byte[] bytes = ByteStreams.toByteArray(stream);

            if (LOG.isDebugEnabled()) {
                // For gzip requests the logged size is the compressed length, since decoding
                // happens later in prepareInputStream.
                LOG.debug(String.format("Request size is %d bytes (%s)", bytes.length, isCompressed ? "compressed" : "uncompressed"));
            }

            return new ByteArrayInputStream(bytes);
        } finally {
            stream.close();
        }
    }
}
