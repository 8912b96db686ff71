/*
 * Sends real HTTP calls through an embedded Tomcat to a test remote service and checks the
 * answers, status codes and headers. Every service the server reads is registered in
 * RestoServiceLocator in BeforeAll, before Tomcat starts. The entity manager is a dynamic proxy:
 * getAll reads the ENTITIES map, callTransacted runs its supplier with IN_TRANSACTION set, and
 * onSave stores the entity. An admin user with password secret sits in ENTITIES, so BACK logins
 * with that password pass. A watchdog checker reports the volatile health field, which lets one
 * test raise a fatal problem and then restore success.
 */
package resto.rpc;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.RestoProperties;
import resto.RestoRuntimeManager;
import resto.back.employees.dao.DbUsersDao;
import resto.back.employees.dao.UsersDao;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.metadata.ClassesRegistry;
import resto.front.User;
import resto.localization.LocaleAccessor;
import resto.localization.RestoMessageSourceAccessor;
import resto.monitoring.activity.ActivityManager;
import resto.security.passwords.RestoPasswordEncoder;
import resto.watchdog.CheckResult;
import resto.watchdog.ProblemSeverity;
import resto.watchdog.SystemWatchDog;
import resto.watchdog.WatchDogChecker;
import resto.web.JspLogFilter;
import resto.web.RestoServletRequestListener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** ServicesServlet, JspLogFilter and the request listener in an embedded Tomcat, on a stand-in entity manager. */
class ServicesServletTest {
    /**
     * Entities by id, in insertion order. The proxy's getAll and getAllCopy read this map and
     * onSave writes it, and it is shared by all tests.
     */
    private static final Map<Guid, CachedEntity> ENTITIES = new LinkedHashMap<>();
    private static final SystemWatchDog WATCH_DOG = new SystemWatchDog();
    /**
     * Volatile, so a value set by the test thread is seen by whichever thread runs the checker.
     */
    private static volatile CheckResult health = CheckResult.SUCCESS;
    /**
     * Per thread, and true only while that thread is inside the proxy's callTransacted.
     */
    private static final ThreadLocal<Boolean> IN_TRANSACTION = ThreadLocal.withInitial(() -> false);
    private static Tomcat tomcat;

    /**
     * The name matches the last path segment of the URLs built in call.
     */
    @RemoteService(name = "test")
    public static class TestService {
        /**
         * The argument is required; a call without it gets an error in
         * badRequestsAnswerTheirErrors.
         */
        @Op
        public static String hello(@Arg(value = "name", req = true) String name) {
            return "Hello " + name;
        }

        /**
         * Returns whether the call runs inside the proxy's callTransacted; the test expects false.
         */
        @Op
        @UsesDB
        public static boolean readsDatabase() {
            return IN_TRANSACTION.get();
        }

        @Op
        public static String link(@Arg("users") List<User> users, @Arg("user") User user) {
            // The suffix shows whether the user argument resolved to the very object decoded in
            // the list of the same call.
            return users.get(0).getName() + (users.get(0) == user);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        RestoServiceLocator.register(RestoProperties.class, new RestoProperties());
        RestoServiceLocator.register(RestoRuntimeManager.class, new RestoRuntimeManager());
        // Both keys map to one runtime manager instance.
        RestoServiceLocator.register(resto.core.RuntimeManager.class, RestoServiceLocator.get(RestoRuntimeManager.class));
        RestoServiceLocator.register(RestoMessageSourceAccessor.class, new RestoMessageSourceAccessor(LocaleAccessor.DEFAULT_LOCALE_ACCESSOR));
        // Built with the package of this test, which holds TestService.
        RestoServiceLocator.register(ClassesRegistry.class, new ClassesRegistry("resto.rpc"));
        RestoServiceLocator.register(ActivityManager.class, new ActivityManager());
        RestoServiceLocator.register(ServiceMethodCallerUtility.class, new ServiceMethodCallerUtilityImpl());
        RestoServiceLocator.register("startupAllowedMethods", Collections.emptySet());
        RestoServiceLocator.register(EntityManager.class, (EntityManager) Proxy.newProxyInstance(EntityManager.class.getClassLoader(),
                new Class<?>[]{EntityManager.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAll":
                        case "getAllCopy":
                            // Filters by the class in the first argument using isInstance, so
                            // subclasses match too, and builds a new list on each call.
                            return ENTITIES.values().stream().filter(((Class<?>) args[0])::isInstance).collect(Collectors.toList());
                        // The flag is reset in finally, so an exception in the supplier cannot
                        // leave the thread marked as transactional.
                        case "callTransacted":
                            IN_TRANSACTION.set(true);
                            try {
                                return ((Supplier<?>) args[0]).get();
                            } finally {
                                IN_TRANSACTION.set(false);
                            }
                        case "callTransactedReadonly":
                            // Runs the supplier without setting the flag.
                            return ((Supplier<?>) args[0]).get();
                        case "onSave":
                            // Stores the entity under its id, replacing any entry with that id;
                            // Map.put returns the previous entity or null.
                            return ENTITIES.put(((CachedEntity) args[0]).getId(), (CachedEntity) args[0]);
                        default:
                            // Every other method, change notifications included, returns null.
                            return null;
                    }
                }));
        // Built on the proxy registered just above, so it has to follow that registration.
        RestoServiceLocator.register(UsersDao.class, new DbUsersDao(RestoServiceLocator.get(EntityManager.class)));
        // Login admin, with the encoded form of secret, the password that call sends by default.
        User admin = new User(Guid.next(), "Admin", null, "admin", RestoPasswordEncoder.encodeRaw("secret"), false, false, true, false);
        // Put into the map directly, since nothing saves it through onSave.
        ENTITIES.put(admin.getId(), admin);
        // Reports whatever health holds, and is allowed to run while the server is starting.
        WATCH_DOG.addChecker(new WatchDogChecker() {
            public CheckResult performCheck() {
                return health;
            }

            public String getId() {
                return "test";
            }

            public boolean canRunWhileStarting() {
                return true;
            }
        });
        RestoServiceLocator.register(SystemWatchDog.class, WATCH_DOG);

        tomcat = new Tomcat();
        // Port 0 lets the system pick a free port, which call reads back from the connector.
        tomcat.setPort(0);
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        // Context path /resto, which every request URL below starts with.
        Context context = tomcat.addContext("/resto", null);
        // The listener and the filter are named by class name, so the context loads them through
        // the test class loader.
        context.setParentClassLoader(ServicesServletTest.class.getClassLoader());
        context.addApplicationListener(RestoServletRequestListener.class.getName());
        Tomcat.addServlet(context, "services", new ServicesServlet());
        context.addServletMappingDecoded("/services/*", "services");
        // The empty doGet answers 200 with no body, so any other status on a .jsp page comes from
        // the filter or the listener.
        Tomcat.addServlet(context, "jsp", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) {
            }
        });
        context.addServletMappingDecoded("*.jsp", "jsp");
        // The filter runs for every *.jsp request, in front of the empty servlet.
        FilterDef filter = new FilterDef();
        filter.setFilterName("jspLog");
        filter.setFilterClass(JspLogFilter.class.getName());
        context.addFilterDef(filter);
        FilterMap filterMap = new FilterMap();
        filterMap.setFilterName("jspLog");
        filterMap.addURLPattern("*.jsp");
        context.addFilterMap(filterMap);
        // Creates the default connector, which embedded Tomcat does not add unless asked; the port
        // is read from it later.
        tomcat.getConnector();
        tomcat.start();
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    /**
     * POSTs the body unchanged to the test service, with BACK auth headers for admin. The gzip
     * flag only adds the Content-Encoding header, so the caller must compress the body itself.
     */
    private static HttpResponse<String> call(String query, String password, byte[] body, boolean gzip) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(
                        "http://localhost:" + tomcat.getConnector().getLocalPort() + "/resto/services/test" + query))
                .header(RPCHeaders.AUTH_TYPE.getName(), "BACK")
                .header(RPCHeaders.LOGIN.getName(), "admin")
                .header(RPCHeaders.PASSWORD.getName(), password)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body));
        if (gzip) {
            request.header("Content-Encoding", "gzip");
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> call(String query, String args) throws Exception {
        // Wraps args in an args element and sends the right password, uncompressed.
        return call(query, "secret", ("<args>" + args + "</args>").getBytes(StandardCharsets.UTF_8), false);
    }

    @Test
    void callAnswersResultPlainAndGzipped() throws Exception {
        HttpResponse<String> plain = call("?methodName=hello", "<name>Bob</name>");
        assertEquals(200, plain.statusCode());
        // The body is passed as the message, so a failure prints what came back.
        assertTrue(plain.body().contains("<result><status>SUCCESS</status><returnValue>Hello Bob</returnValue></result>"), plain.body());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Try-with-resources closes the stream, which writes the gzip trailer before the bytes are
        // read.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write("<args><name>Ann</name></args>".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(call("?methodName=hello", "secret", bytes.toByteArray(), true).body().contains("Hello Ann"));
    }

    /** The store balances such an operation reads refuse to run inside a transaction. */
    @Test
    void operationUsingDatabaseRunsOutsideTransaction() throws Exception {
        assertTrue(call("?methodName=readsDatabase", "").body().contains("<returnValue>false</returnValue>"));
    }

    /** A new entity comes whole where a reference could stand, and another argument may refer to it. */
    @Test
    void argumentsMayReferToNewEntityOfTheCall() throws Exception {
        Guid id = Guid.next();
        // The list carries the whole user, with id and name, while the user argument carries only
        // the id.
        String user = "<id>" + id.format() + "</id><name><customValue>Zed</customValue></name>";
        assertTrue(call("?methodName=link", "<users><i>" + user + "</i></users><user>" + id.format() + "</user>").body()
                .contains("<returnValue>Zedtrue</returnValue>"));
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        // A wrong password gets 403, with AUTH_FAILED in the auth result header.
        HttpResponse<String> response = call("?methodName=hello", "wrong", "<args/>".getBytes(StandardCharsets.UTF_8), false);
        assertEquals(403, response.statusCode());
        assertEquals("AUTH_FAILED", response.headers().firstValue(RPCHeaders.AUTH_RESULT.getName()).orElse(null));
    }

    @Test
    void badRequestsAnswerTheirErrors() throws Exception {
        // Without methodName the answer is 403 with a plain-text message instead of result XML.
        HttpResponse<String> noMethod = call("", "<name>Bob</name>");
        assertEquals(403, noMethod.statusCode());
        assertEquals("Parameter 'methodName' not specified", noMethod.body());

        // An unknown method and an unsupported client type both come back as errors inside the
        // result XML.
        assertTrue(call("?methodName=nope", "").body().contains("<status>SYSTEM_ERROR</status><errorString>Invalid method name"));
        assertTrue(call("?methodName=hello", "<clientType>FRONT_FF</clientType><name>Bob</name>").body()
                .contains("<errorString>Unsupported client type: 'FRONT_FF'"));
        // A missing required argument is reported as INTERNAL_ERROR in the header, with a body
        // that names the argument.
        HttpResponse<String> missing = call("?methodName=hello", "");
        assertEquals("INTERNAL_ERROR", missing.headers().firstValue(RPCHeaders.AUTH_RESULT.getName()).orElse(null));
        assertTrue(missing.body().contains("Required argument 'name'"), missing.body());
        Guid unknown = Guid.next();
        // A reference to an id that no argument defines and ENTITIES lacks gets 403, with the type
        // and id in the body.
        HttpResponse<String> nothing = call("?methodName=link", "<user>" + unknown.format() + "</user>");
        assertEquals(403, nothing.statusCode());
        assertEquals("INTERNAL_ERROR", nothing.headers().firstValue(RPCHeaders.AUTH_RESULT.getName()).orElse(null));
        assertEquals("Referenced entity not found: User(" + unknown + ")", nothing.body());
    }

    @Test
    void fatalProblemRefusesCalls() throws Exception {
        // runChecks is called so the watchdog records the fatal result before the request is sent.
        health = new CheckResult(ProblemSeverity.FATAL, "Database is gone");
        WATCH_DOG.runChecks();
        try {
            assertTrue(call("?methodName=hello", "<name>Bob</name>").body()
                    .contains("<status>DISPLAYABLE_ERROR</status><errorString>Database is gone</errorString>"));
        } finally {
            // Restored in finally, so tests that run later are not refused.
            health = CheckResult.SUCCESS;
            WATCH_DOG.runChecks();
        }
    }

    @Test
    void pagesAreRefusedWhileStartingUnlessAllowed() throws Exception {
        String base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/resto/";
        HttpClient client = HttpClient.newHttpClient();
        // An ordinary page is expected to fail with 500.
        assertEquals(500, client.send(HttpRequest.newBuilder(URI.create(base + "x.jsp")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        // This page is let through and answered 200 by the empty servlet.
        assertEquals(200, client.send(HttpRequest.newBuilder(URI.create(base + "get_server_info.jsp")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
    }
}
