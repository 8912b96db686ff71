/*
 * Turns an incoming HTTP request into a terminal session. TerminalMetaData.getInstance first
 * derives the launcher id, client address, host name and friendly name from headers and the socket
 * address. buildFromRequest then uses that data and the client type header to find or create the
 * Terminal, and wraps it in a TerminalSessionImpl. Back, server, integration and updater clients
 * get an anonymous terminal created on demand, while other clients must resolve through
 * Terminal.getTerminal or fail. Both steps read their settings from RestoProperties through
 * RestoServiceLocator.
 */
package resto.caller;

import java.net.InetAddress;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ClientTypes;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.devices.Terminal;
import resto.permissions.TerminalNotRegisteredException;
import resto.rpc.RPCHeaders;
import resto.utils.log4j.RestoLogger;

public class RestoSessionAccessor
{
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Matches strings made only of digits and dots, such as a dotted IPv4 address; an IPv6 literal
     * contains colons and does not match.
     */
    private static final java.util.regex.Pattern PATTERN = Pattern.compile("[\\d\\.]+");

    /**
     * TerminalNotRegisteredException is thrown only on the path for regular clients;
     * allowAnonymousTerminals is passed to Terminal.getTerminal and has no effect on the special
     * client types.
     */
    public static TerminalSession buildFromRequest(HttpServletRequest request, boolean allowAnonymousTerminals)
        throws TerminalNotRegisteredException
    {
        // The restoring variant is used, so when the request has no terminal id header, the lookup
        // inside metadata building goes through Terminal.getByLauncherIdAndRestoreIfDeleted.
        TerminalMetaData terminalMetaData = TerminalMetaData.getTerminalMetaDataWithRestoring(request);
        String launcherId = terminalMetaData.getLauncherId();
        String hostAddress = terminalMetaData.getHostAddress();
        String hostName = terminalMetaData.getHostName();

        // The client type selects the branch below, and it is stored on the session together with
        // the version exactly as read, null included.
        String clientType = request.getHeader(RPCHeaders.AUTH_TYPE.getName());
        String clientVersion = request.getHeader(RPCHeaders.BACK_VERSION.getName());

        // специальные типы клиентов: если пульт не найден, создается анонимный
        Terminal t;
        if (ClientTypes.isBack(clientType) || ClientTypes.isServer(clientType) || ClientTypes.isIntegration(clientType)
            || ClientTypes.isUpdater(clientType))
        {
            // Final copies captured by the transaction lambda below.
            final String launcherId1 = launcherId;
            final String hostAddress1 = hostAddress;
            final String terminalName = terminalMetaData.getFriendlyName();

            RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
            // The property selects the lookup key: either the friendly name built from auth type
            // and login, or the launcher id.
            if (restoProperties.isGetAnonymousTerminalsByName()) {
                LOG.trace.format("Retrieving anonymous terminal by terminal name for %s", clientType);
                t = Terminal.getByFriendlyName(terminalName);
            } else {
                t = Terminal.getByLauncherIdAndRestoreIfDeleted(launcherId1);
            }
            // Creation runs inside EntityManager.callTransacted, using the launcher id, friendly
            // name and client address taken from the metadata.
            if (t == null) {
                LOG.trace.format("no terminal for %s found. creating anonymous", clientType);

                // создаем анонимный пульт
                t = RestoServiceLocator.get(EntityManager.class)
                    .callTransacted(() -> Terminal
                        .createAnonymous(launcherId1, terminalName, hostAddress1));
            }
        }
        else {
            // для обычных пультов поиск проверяем
            if (LOG.isTraceEnabled()) LOG.trace("trying to get terminal for client: " + launcherId);
            // Whether an unknown client may get an anonymous terminal is left to
            // Terminal.getTerminal; a null result ends the request with the exception.
            t = Terminal.getTerminal(launcherId, hostName, allowAnonymousTerminals);
            if (t == null)
                throw new TerminalNotRegisteredException("Terminal is not registered and anonymous access is not allowed on this server");
        }
        //построение сессии с такими параметрами
        final TerminalSessionImpl terminalSession = new TerminalSessionImpl(t);
        // The locale is the one the servlet request reports from Accept-Language, or the server
        // default when that header is missing.
        terminalSession.setLocale(request.getLocale());
        terminalSession.setClientType(clientType);
        terminalSession.setClientVersion(clientVersion);

        return terminalSession;
    }

    /**
     * В процессе создания пульта, бэк получает следующие метаданные:
     * {@link #launcherId} - launcher id, полученный с фронта или взятый из адреса (если в реквесте не указан),
     * {@link #hostAddress} - хост адрес запроса,
     * {@link #forwardedAddress} - адрес проксирующего сервера (если запрос пришел через прокси),
     * {@link #hostName} - хост имя запроса,
     * {@link #friendlyName} - имя компьютера, составленное из типа клиента и логина.
     */
    public static class TerminalMetaData {

        @NotNull
        private final String launcherId;
        @NotNull
        private final String hostAddress;
        @Nullable
        private final String forwardedAddress;
        @NotNull
        private final String hostName;
        @NotNull
        private final String friendlyName;

        private TerminalMetaData(
                @NotNull final String launcherId,
                @NotNull final String hostAddress,
                @Nullable String forwardedAddress,
                @NotNull final String hostName,
                @NotNull final String friendlyName
        ) {
            this.launcherId = launcherId;
            this.hostAddress = hostAddress;
            this.forwardedAddress = forwardedAddress;
            this.hostName = hostName;
            this.friendlyName = friendlyName;
        }

        /**
         * This variant passes Terminal::getByLauncherIdAndRestoreIfDeleted as the lookup that
         * decides whether an unknown launcher needs a reverse DNS lookup.
         */
        public static TerminalMetaData getTerminalMetaDataWithRestoring(final @NotNull HttpServletRequest request) {
            return getInstance(request, Terminal::getByLauncherIdAndRestoreIfDeleted);
        }

        /**
         * Same derivation, but the lookup is Terminal::getByLauncherIdNullable.
         */
        public static TerminalMetaData getTerminalMetaDataWithoutRestoring(final @NotNull HttpServletRequest request) {
            return getInstance(request, Terminal::getByLauncherIdNullable);
        }

        /**
         * The lookup function is applied only when the terminal id header is missing, and only
         * whether its result is null is used.
         */
        private static TerminalMetaData getInstance(
                final @NotNull HttpServletRequest request,
                final @NotNull Function<String, Terminal> getByLauncherIdFunction
        ) {
            String launcherId = request.getHeader(RPCHeaders.TERMINAL_ID.getName());

            String hostAddress;
            String forwardedAddress = null;

            String xForwardedForHeader = request.getHeader("X-Forwarded-For");
            RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
            // X-Forwarded-For is honored only when the property enables it; otherwise the socket
            // address is used even for proxied requests.
            if (xForwardedForHeader != null && restoProperties.isGetAnonymousTerminalsByXForwardedFor()) {
                hostAddress = xForwardedForHeader.split(",")[0];
                // The direct peer, i.e. the proxy, is kept as the forwarded address.
                forwardedAddress = request.getRemoteAddr();
                LOG.info.format("Request is forwarded for %s to %s", hostAddress, forwardedAddress);
            } else {
                hostAddress = request.getRemoteAddr();
            }

            // The host name keeps this value unless the reverse lookup below runs and succeeds.
            String hostName = hostAddress; // сначала пытаемся все же по ip

            if (launcherId == null) { // неизвестный лаунчер -- id строится на основе хоста адреса
                // Without a terminal id header the address doubles as launcher id, so all clients
                // from one address share one launcher id.
                launcherId = hostAddress;
                
                // пытаемся узнать имя по хост-адресу
                if (getByLauncherIdFunction.apply(launcherId) == null) {
                    // Reverse DNS is attempted only for addresses that have no terminal yet, which
                    // keeps the lookup off requests from known launchers.
                    try {
                        if (LOG.isTraceEnabled()) LOG.trace("Getting host name by address: " + hostAddress);
                        final InetAddress address = InetAddress.getByName(hostAddress);
                        hostName = address.getHostName();
                        // если получено имя, а не IP, дописываем к нему IP
                        if (!PATTERN.matcher(hostName).matches()) {
                            hostName = address.getHostName() + " (" + address.getHostAddress() + ')';
                        }
                        if (LOG.isTraceEnabled()) LOG.trace("Host name: " + hostName);
                    } catch (Exception e) {
                        // Any failure is only logged, and the host name keeps the address value.
                        LOG.warn.format(e, "Cannot read host name from host address '%s'", hostAddress);
                    }
                }
            }
            // Missing headers become the text null, e.g. with neither header present the name is
            // "null:null".
            String friendlyName = request.getHeader(RPCHeaders.AUTH_TYPE.getName()) + ":" + request.getHeader(RPCHeaders.LOGIN.getName());
            return new TerminalMetaData(launcherId, hostAddress, forwardedAddress, hostName, friendlyName);
        }

        @NotNull
        public String getLauncherId() {
            return launcherId;
        }

        @NotNull
        public String getHostAddress() {
            return hostAddress;
        }

        @Nullable
        public String getForwardedAddress() {
            return forwardedAddress;
        }

        @NotNull
        public String getHostName() {
            return hostName;
        }

        @NotNull
        public String getFriendlyName() {
            return friendlyName;
        }
    }

}
