/*
 * Exercises the HTTP client and ApiClient against the test server that AppTestBase starts for each
 * test. A demo sign-in runs first and stores an API key; single calls, batches and raw streams are
 * then sent, and their answers or errors are checked. Every test relies on signInDemo having set
 * the http and key fields, so a new test starts with a signed-in client and the key the app itself
 * would send.
 */
package com.obvorix.linode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.quavivia.manager.ApiClient;
import com.quavivia.manager.AppTestBase;
import com.quavivia.manager.Datastore;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinodeHttpClientTest extends AppTestBase {

    /**
     * Both fields are filled in signInDemo before each test; key is read back from Datastore after
     * signIn stored what logIn returned.
     */
    private LinodeHttpClient http;
    private String key;

    @Before
    public void signInDemo() throws Exception {
        signIn("demo", "Demo-pass1");
        http = instance(LinodeHttpClient.class);
        key = instance(Datastore.class).getApiKey();
    }

    private static BasicNameValuePair arg(String name, String value) {
        return new BasicNameValuePair(name, value);
    }

    @Test
    public void getConsoleTokenReturnsTheTokenTheServerIssued() throws Exception {
        // The expected token is asked from the server for the same linode, so the test holds for
        // whatever token the server issues.
        String token = instance(ApiClient.class).getConsoleToken(1001);
        assertEquals(server.issuedConsoleToken(1001), token);
    }

    @Test
    public void executeTurnsANonzeroErrorCodeIntoLinodeExceptionWithThatCode() throws Exception {
        try {
            // LinodeID 99 is unknown to the server, so its response carries error code 5, which
            // execute must raise as a LinodeException with the server's message.
            http.execute(key, API_ACTION.LINODE_WEBCONSOLETOKEN, arg("LinodeID", "99"));
            fail("no exception");
        } catch (LinodeException e) {
            assertEquals(5, e.getErrorCode());
            assertEquals("LINODEID 99 not found", e.getMessage());
        }
    }

    @Test
    public void batchExecuteAnswersEachRequestInOrderAndThrowsWhenOneFails() throws Exception {
        // The answers come back in request order: the first is a list call's array, the second
        // echoes its argument back.
        List<LinodeResponse> responses = http.batchExecute(key,
                new LinodeRequest(API_ACTION.LINODE_LIST, arg("LinodeID", "1003")),
                new LinodeRequest(API_ACTION.TEST_ECHO, arg("x", "y")));
        assertEquals(2, responses.size());
        assertEquals("web1", responses.get(0).getDataAsJSONArray().getJSONObject(0).getString("LABEL"));
        assertEquals("y", responses.get(1).getDataAsJSONObject().getString("x"));
        try {
            // The failing request is the second one, so this checks that an error anywhere in a
            // batch makes the whole call throw, not only an error in the first slot.
            http.batchExecute(key, new LinodeRequest(API_ACTION.TEST_ECHO),
                    new LinodeRequest(API_ACTION.LINODE_WEBCONSOLETOKEN, arg("LinodeID", "99")));
            fail("no exception");
        } catch (LinodeException e) {
            assertEquals(5, e.getErrorCode());
        }
    }

    @Test
    public void batchAndStreamFormsSendTextOutsideLatin1Intact() throws Exception {
        // The same text goes out two ways, through batchExecute and through getStreamFromUrl with
        // api_key and api_action as plain arguments. Each echoed label must match exactly; the
        // stream's bytes are decoded as UTF-8 below.
        List<LinodeResponse> responses = http.batchExecute(key,
                new LinodeRequest(API_ACTION.TEST_ECHO, arg("Label", "Zürich – Łódź")));
        assertEquals("Zürich – Łódź", responses.get(0).getDataAsJSONObject().getString("Label"));
        try (InputStream in = http.getStreamFromUrl(System.getProperty("quavivia.api"), arg("api_key", key),
                arg("api_action", "test.echo"), arg("Label", "Zürich – Łódź"))) {
            assertEquals("Zürich – Łódź", new LinodeResponse(new JSONObject(new String(in.readAllBytes(),
                    StandardCharsets.UTF_8))).getDataAsJSONObject().getString("Label"));
        }
    }

    @Test
    public void aNon200AnswerThrowsHttpException() throws Exception {
        try {
            // The stats URL comes from a system property and gets a key the server answers with
            // 403; that status must surface as HttpException carrying the code in its message.
            http.getStreamFromUrl(System.getProperty("quavivia.stats"), arg("apikey", "not-a-key"), arg("width", "10"),
                    arg("height", "10"), arg("linode", "1001"), arg("graph", "cpu"), arg("span", "daily"));
            fail("no exception");
        } catch (HttpException e) {
            assertEquals("Non-200 HTTP Status code returned: 403", e.getMessage());
        }
    }
}
