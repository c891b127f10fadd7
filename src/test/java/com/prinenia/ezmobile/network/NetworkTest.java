/*
 * Tests for the network layer against a MockWebServer on a free local port. run wraps a
 * JsonRequest's Retrofit callback so the test knows when the app's own callback has finished,
 * idles the main looper until then, and returns what the listener received: a parsed JSON object
 * or an error string. The other tests drive UploadRequest's HTTPS version check and its multipart
 * file upload, then read the recorded requests in the order they were sent.
 */
package com.prinenia.ezmobile.network;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;

import com.prinenia.ezmobile.TestSupport;

import java.io.*;
import java.util.*;
import java.util.function.Consumer;

import okhttp3.*;
import okhttp3.mockwebserver.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The network layer against mock servers. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private MockWebServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        server = TestSupport.mockServer(0, false);
        url = server.url("/j").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Sends a JsonRequest (answered with code and body when code > 0) and waits until its callback is done. */
    private Object run(String to, int code, String body, Map<String, String> params, Consumer<ApiRequest> how)
            throws Exception {
        // A code of 0 enqueues nothing; it is used for a port with no server listening.
        if (code > 0) server.enqueue(new MockResponse().setResponseCode(code).setBody(body));
        Object[] got = {null};
        boolean[] done = {false};
        JsonRequest request = new JsonRequest(to, params, new ApiRequest.RequestListener() {
            public void onSuccess(Object response) { got[0] = response; }
            public void onError(String message) { got[0] = message; }
        });
        // The app's callback is kept and replaced by a wrapper that runs it first and then sets
        // done. The swap happens before how.accept sends the request.
        Callback<ResponseBody> app = request.callback;
        request.callback = new Callback<ResponseBody>() {
            public void onResponse(Call<ResponseBody> c, Response<ResponseBody> r) { app.onResponse(c, r); done[0] = true; }
            public void onFailure(Call<ResponseBody> c, Throwable t) { app.onFailure(c, t); done[0] = true; }
        };
        how.accept(request);
        // Retrofit posts to the main thread because freshProcess set the VM name, so idling the
        // looper is what delivers the callback.
        TestSupport.idleUntil(() -> done[0]);
        return got[0];
    }

    @Test
    public void jsonRequestAnswers() throws Exception {
        // A JSON array yields its first element, so [{b:2},{b:3}] gives 2 and [] gives an index
        // error. Plain text comes back as is, and HTTP 500 and connection failures come back
        // prefixed "error::".
        assertEquals(1, ((JSONObject) run(url, 200, "{\"a\":1}", null, ApiRequest::get)).getInt("a"));
        assertEquals(2, ((JSONObject) run(url, 200, "[{\"b\":2},{\"b\":3}]", null, ApiRequest::get)).getInt("b"));
        assertEquals("error::Index 0 out of range [0..0)", run(url, 200, "[]", null, ApiRequest::get));
        assertEquals("plain", run(url, 200, "plain", null, ApiRequest::get));
        assertEquals("error::500 Server Error", run(url, 500, "{\"a\":1}", null, ApiRequest::get));
        assertEquals("error::Failed to connect to /127.0.0.1:1", run("http://127.0.0.1:1/j", 0, null, null, ApiRequest::get));
    }

    @Test
    public void apiRequestChoosesCall() throws Exception {
        // Five calls are checked in order. GET puts params in the query and POST form-encodes them
        // in the body. Null or empty params leave both empty, and upload with a null file and null
        // part map still posts the params as a form.
        Map<String, String> params = Collections.singletonMap("k", "v");
        run(url, 200, "{}", params, ApiRequest::get);
        run(url, 200, "{}", null, ApiRequest::get);
        run(url, 200, "{}", params, ApiRequest::post);
        run(url, 200, "{}", new HashMap<>(), ApiRequest::post);
        run(url, 200, "{}", params, r -> r.upload(null, null));
        for (String expected : new String[] {"GET /j?k=v ", "GET /j ", "POST /j k=v", "POST /j ", "POST /j k=v"}) {
            RecordedRequest q = server.takeRequest();
            assertEquals(expected, q.getMethod() + " " + q.getPath() + " " + q.getBody().readUtf8());
        }
    }

    @Test
    public void versionQuery() throws Exception {
        // This server is bound to 443 with the backend certificate because the version check is
        // expected to arrive over HTTPS on the default port.
        MockWebServer https = TestSupport.mockServer(443, true);
        try {
            https.enqueue(new MockResponse().setBody("{\"code\":\"0000\"}"));
            Object[] got = {null};
            new UploadRequest().checkAppVersion(RuntimeEnvironment.getApplication(), (ok, r) -> got[0] = ok + " " + r);
            TestSupport.idleUntil(() -> got[0] != null);
            assertEquals("true {\"code\":\"0000\"}", got[0]);
            RecordedRequest q = https.takeRequest();
            HttpUrl u = q.getRequestUrl();
            // The expected request is a GET whose query holds exactly two parameters, osType 20
            // and appType 002.
            assertEquals("GET ssl.benefit-mall.example /mw/cuser/appInfo/appVersionView.ez 2 20 002", q.getMethod() + " "
                    + q.getHeader("Host") + " " + u.encodedPath() + " " + u.querySize() + " "
                    + u.queryParameter("mwAppInfoBean.osType") + " " + u.queryParameter("appType"));
        } finally {
            https.shutdown();
        }
    }

    @Test
    public void uploadFile() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Map<String, RequestBody> params = Collections.singletonMap("clientCd", RequestBody.create(null, "ibene"));
        // small has a space in its name to check that the part's filename is percent-encoded. big
        // is a real JPEG padded to 5000001 bytes, just over the 5000000 limit checked below, to
        // force re-encoding.
        File small = new File(ctx.getCacheDir(), "a b.txt"), big = new File(ctx.getCacheDir(), "big.JPG");
        try (FileOutputStream out = new FileOutputStream(small)) {
            out.write("DATA".getBytes());
        }
        try (RandomAccessFile out = new RandomAccessFile(big, "rw")) {
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
            out.write(jpg.toByteArray());
            out.setLength(5000001);
        }
        List<String> got = new ArrayList<>();
        // A null file sends nothing and reports false with an empty error JSON, so no response is
        // enqueued for it; n is captured on each pass so each wait counts one more result.
        File[] files = {small, big, null};
        for (int i = 0; i < files.length; i++) {
            int n = i + 1;
            if (files[i] != null) server.enqueue(new MockResponse().setBody("{\"success\":\"OK\"}"));
            new UploadRequest().uploadFile(ctx, url, params, files[i], (ok, r) -> got.add(ok + " " + r));
            TestSupport.idleUntil(() -> got.size() == n);
        }
        // The fourth upload has null params and still posts the file.
        server.enqueue(new MockResponse().setBody("{}"));
        new UploadRequest().uploadFile(ctx, url, null, small, (ok, r) -> got.add(ok + " " + r));
        TestSupport.idleUntil(() -> got.size() == 4);
        assertEquals(Arrays.asList("true {\"success\":\"OK\"}", "true {\"success\":\"OK\"}", "false {\"error\":\"\"}", "true {}"), got);
        // Only 3 requests arrive because the null file made none.
        assertEquals(3, server.getRequestCount());
        String first = server.takeRequest().getBody().readUtf8();
        assertTrue(first, first.contains("name=\"uploadFile\"; filename=\"a%20b.txt\"") && first.contains("DATA")
                && first.contains("name=\"clientCd\"") && first.contains("ibene"));
        // The big file is expected to go out as a re-encoded imageN.jpg written into the cache
        // folder, with a body under 5000000 bytes.
        RecordedRequest second = server.takeRequest(); // the jpg re-encoded
        java.util.regex.Matcher name = java.util.regex.Pattern.compile("filename=\"(image\\d+\\.jpg)\"").matcher(second.getBody().readUtf8());
        assertTrue(second.getBodySize() < 5000000 && name.find() && new File(ctx.getCacheDir(), name.group(1)).length() > 0);
        assertTrue(server.takeRequest().getBody().readUtf8().contains("filename=\"a%20b.txt\"")); // sent without params
    }
}
