/*
 * Checks the rules that REST error handling, blocking calls and input checks must keep. The parser
 * cases build Retrofit error responses in memory and check that each failure maps to the expected
 * response code. The interruption case runs a real OkHttp call against a loopback socket that
 * accepts the connection but never replies. The validation cases pin down which server URLs and
 * passwords are accepted.
 */
package com.pelladex.client;

import com.pelladex.client.util.HttpUtils;
import com.pelladex.client.util.ValidationUtils;
import com.pelladex.rest.parser.PelladexErrorParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Response;

import static com.pelladex.rest.PelladexResponseCode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Rules the login, account and node jobs rest on: error mapping, call interruption, input checks.
 */
@RunWith(RobolectricTestRunner.class)
public class RestRulesTest {

    /**
     * Retrofit's Response.error only accepts statuses of 400 and up, so every case here is a
     * failed call whose body is read as JSON.
     */
    private static Response<Void> failed(int status, String body) {
        return Response.error(status, ResponseBody.create(MediaType.parse("application/json"), body));
    }

    @Test
    public void errorParserMapsStatusPerCallAndReadsBodyCode() {
        // The status means what it means for the call; empty and non-JSON bodies are no body
        assertEquals(AUTH_INVALID_USERNAME_PASSWORD, PelladexErrorParser.parseLoginError(failed(401, "")));
        // "{}" is valid JSON but has no error code, so the 401 falls back to what it means for a
        // standard call rather than for a login.
        assertEquals(AUTH_UNAUTHORIZED, PelladexErrorParser.parseStandardError(failed(401, "{}")));
        // An HTML body is not JSON; it must count as no body, leaving the 404 to mean a missing
        // node for a nodes query.
        assertEquals(SERVER_NODE_NOT_FOUND, PelladexErrorParser.parseNodesQueryError(failed(404, "<html>Not found</html>")));
        // "[1]" parses as JSON but is an array, not an object with a code, so the 409 status alone
        // decides the result.
        assertEquals(VALIDATION_FOLDER_ALREADY_EXISTS, PelladexErrorParser.parseFolderCreationError(failed(409, "[1]")));
        assertEquals(SERVER_USER_ALREADY_EXISTS, PelladexErrorParser.parseUserAccountError(failed(409, "taken")));
        assertEquals(SERVER_INSUFFICIENT_STORAGE, PelladexErrorParser.parseCreateFileUploadError(failed(507, "")));
        // A status with no mapping for the call, such as 502, must end as the unknown-error code.
        assertEquals(SERVER_UNKNOWN_ERROR, PelladexErrorParser.parseStandardError(failed(502, "Bad gateway")));

        // An error code in the body tells apart failures that share a status
        assertEquals(AUTH_USER_LOCKED, PelladexErrorParser.parseLoginError(failed(401, "{\"errorCode\":40102}")));
        // Same idea for 403: the code 40301 in the body selects the EULA precondition over a plain
        // forbidden.
        assertEquals(PRECONDITION_MUST_ACCEPT_EULA,
                PelladexErrorParser.parseStandardError(failed(403, "{\"errorCode\":40301}")));
    }

    @Test
    public void interruptedCallEndsWithInterruptedException() throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the test off the
        // network; the server only accepts and never writes a response.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            okhttp3.Call call = new OkHttpClient().newCall(new Request.Builder()
                    .url("http://127.0.0.1:" + server.getLocalPort() + "/").build());
            // Carries whatever the caller thread throws back to the test thread.
            AtomicReference<Throwable> thrown = new AtomicReference<>();
            Thread caller = new Thread(() -> {
                try {
                    // Blocks waiting for a response that never comes until the thread is
                    // interrupted.
                    HttpUtils.executeHttpRequest("test", call);
                } catch (Throwable t) {
                    thrown.set(t);
                }
            });
            caller.start();

            // The request reaches the server, which never answers; the caller is interrupted
            try (Socket connection = server.accept()) {
                // Interrupting only after accept() returns makes sure the interrupt lands while
                // waiting for the response, not during connect.
                caller.interrupt();
                // Waits at most 5 s; the next assertion fails if the call ignored the interrupt.
                caller.join(5000);
            }
            assertFalse(caller.isAlive());
            // The message shows what was thrown instead, or "null" if nothing was.
            assertTrue(String.valueOf(thrown.get()), thrown.get() instanceof InterruptedException);
            // The interrupt must also cancel the OkHttp call itself, not just release the waiting
            // thread.
            assertTrue(call.isCanceled());
        }
    }

    @Test
    public void serverUrlRule() {
        // Accepted: an http or https scheme with a host name, or an IP address with a port;
        // refused: no scheme, another scheme, a path after the host, or a space in the host.
        assertTrue(ValidationUtils.checkIsValidServerUrl("https://files.example.com"));
        assertTrue(ValidationUtils.checkIsValidServerUrl("http://127.0.0.1:8080"));
        assertFalse(ValidationUtils.checkIsValidServerUrl("files.example.com"));
        assertFalse(ValidationUtils.checkIsValidServerUrl("ftp://files.example.com"));
        assertFalse(ValidationUtils.checkIsValidServerUrl("https://files.example.com/api"));
        assertFalse(ValidationUtils.checkIsValidServerUrl("https://files example.com"));
    }

    @Test
    public void passwordRules() {
        // Basic rule: at least 8 characters
        assertFalse(ValidationUtils.checkIsPasswordSecure("Ab-1xyz", false));
        assertTrue(ValidationUtils.checkIsPasswordSecure("abcdefgh", false));
        // Strong rule: lower and upper case, digit and special character as well
        assertFalse(ValidationUtils.checkIsPasswordSecure("abcdefgh", true));
        // The cases leave out one class each: "Abcdefg-h" has no digit, "Abcdefg1h" has no special
        // character, and "Ab-1xyz" is too short.
        assertFalse(ValidationUtils.checkIsPasswordSecure("Abcdefg-h", true));
        assertFalse(ValidationUtils.checkIsPasswordSecure("Abcdefg1h", true));
        assertFalse(ValidationUtils.checkIsPasswordSecure("Ab-1xyz", true));
        assertTrue(ValidationUtils.checkIsPasswordSecure("Alice-Secret-1", true));
    }
}
