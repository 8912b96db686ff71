/*
 * Makes one remote call to another server. The call method writes the name and value pairs into an
 * XML args body, POSTs it with headers that identify this server as a server client logging in as
 * the remote service user, and readResult then walks the result element for status, error text and
 * return value. A single static HttpClient with a 30-second connect timeout serves every instance,
 * and each request may run for up to 10 minutes. A non-200 answer, an I/O or XML failure, an
 * interruption and a status other than SUCCESS all end as a RestoException.
 */
package resto.replication;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ClientTypes;
import resto.RestoException;
import resto.Version;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.PredefinedGuids;
import resto.db.UpdatableConversionContext;
import resto.db.XMLConverter;
import resto.rpc.RPCHeaders;
import resto.rpc.ServiceResultStatus;
import resto.security.passwords.DefaultPasswords;

/**
 * How this server reaches another server of the chain (its chain server, or a restaurant server on
 * the chain): the address ({@code http://host:port}) and edition of the other server; calls go in
 * as its service user {@code remote}, a server client.
 */
public class RemoteServerSettings {
    /**
     * Shared by all instances; the 30 seconds bound only the connection set-up, while call sets
     * the per-request timeout.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

    @NotNull
    private final String address;
    /**
     * Sent in the EDITION header of every call.
     */
    @NotNull
    private final String edition;

    public RemoteServerSettings(@NotNull String address, @NotNull String edition) {
        this.address = address;
        this.edition = edition;
    }

    @NotNull
    public String getAddress() {
        return address;
    }

    /**
     * Calls the operation with the arguments (names and values in turn).
     *
     * @return the operation's return value, read as {@code returnType}
     * @throws RestoException when the call is refused or fails
     */
    @Nullable
    public Object call(@NotNull String service, @NotNull String operation, @NotNull Type returnType, Object... arguments) {
        // Only the operation is URL-encoded; the service name goes into the path as it is given.
        String url = String.format("%s/resto/services/%s?methodName=%s", address, service, URLEncoder.encode(operation, StandardCharsets.UTF_8));
        try {
            StringWriter body = new StringWriter();
            XMLStreamWriter writer = XMLOutputFactory.newFactory().createXMLStreamWriter(body);
            writer.writeStartElement("args");
            // The arguments must come in name and value pairs with String names. An odd count
            // fails at arguments[i + 1], and a name that is not a String fails the cast.
            for (int i = 0; i < arguments.length; i += 2) {
                // A null value is written with Object.class as its type, because it has no class
                // of its own.
                Object value = arguments[i + 1];
                XMLConverter.INSTANCE.write(writer, (String) arguments[i], value == null ? Object.class : value.getClass(), value,
                        (cls, depth) -> false);
            }
            // The args element is closed and the writer flushed, so body.toString() holds the
            // whole document before it is sent.
            writer.writeEndElement();
            writer.flush();
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(10))
                    .header(RPCHeaders.AUTH_TYPE.getName(), ClientTypes.SERVER)
                    .header(RPCHeaders.LOGIN.getName(), PredefinedGuids.USER_SYSTEM_REMOTE.getSystemName())
                    .header(RPCHeaders.PASSWORD.getName(), DefaultPasswords.REMOTE.getRaw())
                    .header(RPCHeaders.BACK_VERSION.getName(), Version.getCurrentVersion().getLongDescription())
                    .header(RPCHeaders.EDITION.getName(), edition)
                    .header("Content-Type", "text/xml")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build();
            // Blocks until the whole answer has been read as a UTF-8 string, or until the
            // 10-minute request timeout ends it.
            HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != 200) {
                // The message carries the auth-result header, or an empty string when it is
                // absent, together with the body, so refused logins can be told apart.
                throw RestoException.format("%s answered %d %s: %s", url, response.statusCode(),
                        response.headers().firstValue(RPCHeaders.AUTH_RESULT.getName()).orElse(""), response.body());
            }
            return readResult(response.body(), returnType);
        } catch (java.io.IOException | XMLStreamException e) {
            // I/O and XML failures are wrapped with the URL in the message.
            throw RestoException.wrap(e).format("Cannot call %s", url);
        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag before throwing, so code further up still sees
            // the interruption, for example one raised by ActivityManager.killCall.
            Thread.currentThread().interrupt();
            throw RestoException.wrap(e).format("Call of %s interrupted", url);
        }
    }

    /** The return value of a {@code <result>}, or the failure it reports as an exception. */
    @Nullable
    private static Object readResult(@NotNull String xml, @NotNull Type returnType) throws XMLStreamException {
        XMLStreamReader reader = XMLInputFactory.newFactory().createXMLStreamReader(new StringReader(xml));
        // Moves to the root element without checking its name; the loop then visits that element's
        // children.
        reader.nextTag();
        String status = null;
        String error = null;
        Object value = null;
        // nextTag returns END_ELEMENT once the root closes, which ends the loop. Text other than
        // whitespace between the children makes nextTag throw.
        while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
            switch (reader.getLocalName()) {
                case "status":
                    // getElementText leaves the reader on the child's end tag, so the next nextTag
                    // moves on to the following sibling.
                    status = reader.getElementText();
                    break;
                case "errorString":
                    error = reader.getElementText();
                    break;
                case "returnValue":
                    // The value is read as returnType, in a conversion context built over this
                    // server's EntityManager.
                    value = XMLConverter.INSTANCE.read(reader, returnType,
                            UpdatableConversionContext.newInstance(RestoServiceLocator.get(EntityManager.class)));
                    break;
                default:
                    // Skips an unknown element by counting depth. For <extra><a/></extra> the
                    // depth goes 1, then 2 at <a>, 1 at </a> and 0 at </extra>, leaving the reader
                    // on the end tag just as the known cases do.
                    for (int depth = 1; depth > 0; ) {
                        int event = reader.next();
                        depth += event == XMLStreamConstants.START_ELEMENT ? 1 : event == XMLStreamConstants.END_ELEMENT ? -1 : 0;
                    }
            }
        }
        // The status is checked only after the whole answer has been read, so the order of the
        // children does not matter; a missing status is null and fails here as "answered null".
        if (!ServiceResultStatus.SUCCESS.name().equals(status)) {
            throw RestoException.format("The remote server answered %s: %s", status, error);
        }
        // Null when the answer has no returnValue element.
        return value;
    }
}
