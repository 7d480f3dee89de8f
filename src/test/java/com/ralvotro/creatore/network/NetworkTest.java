/*
 * Exercises Setting.loadSetting and AsyncHttpURLConnectionClient directly against TestBackend,
 * with no screen involved. Requests run asynchronously and results come back through listener
 * callbacks, which write into mCalls or a local array. Each test waits with idleUntil on that
 * count, then checks the values and the request log kept by mServer. TestBackend.reply fixes the
 * body served for a file name and must come before the call that fetches it.
 */
package com.ralvotro.creatore.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralvotro.creatore.TestBackend;
import com.ralvotro.creatore.common.DesignSetting;
import com.ralvotro.creatore.common.DeviceUuidFactory;
import com.ralvotro.creatore.common.Setting;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;

import backend.BackendServer;

/** Settings load and the HTTP client against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private BackendServer mServer;
	/**
	 * Holds one entry per callback. Tests check it with contains rather than by index, because two
	 * requests may finish in either order.
	 */
	private final ArrayList<String> mCalls = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		mServer = TestBackend.start();
	}

	@Test
	public void loadSettingFillsSettingsFromTheServer() throws Exception {
		// Index 0 gets the Setting and index 1 the DesignSetting; the array lets the anonymous
		// listener hand values back to the test.
		final Object[] loaded = new Object[2];
		Application app = RuntimeEnvironment.getApplication();
		Setting.loadSetting(app, new Setting.SettingLoadedListener() {
			@Override
			public void onSettingLoaded(Setting setting, DesignSetting designSetting) {
				loaded[0] = setting;
				loaded[1] = designSetting;
			}
		});
		// Waiting on index 0 is enough, since one listener call sets both entries.
		TestBackend.idleUntil(() -> loaded[0] != null);

		Setting setting = (Setting) loaded[0];
		DesignSetting design = (DesignSetting) loaded[1];
		assertEquals("C51600", setting.code);
		// headerColor is a packed ARGB int with full alpha.
		assertEquals(0xFF1565C0, setting.headerColor);
		assertEquals(6, design.getTopMenuSize());
		assertEquals("クーポン", design.getTopMenuText(0));
		Map<String, String> sent = mServer.lastRequest("APISetting.php").params;
		assertEquals("51600", sent.get("s"));
		assertEquals("Android", sent.get("os"));
		// The test relies on a second DeviceUuidFactory for the same application giving the UUID
		// the app sent.
		assertEquals(new DeviceUuidFactory(app).getDeviceUuid().toString(), sent.get("id"));
		assertEquals("1.0.0", sent.get("ver"));
	}

	@Test
	public void objectAndArrayRepliesReachTheirListenersAndLeaveTheOwnerList() throws Exception {
		TestBackend.reply("object.php", "{\"Update\":1}");
		TestBackend.reply("array.php", "[{\"Title\":\"a\"},{\"Title\":\"b\"}]");
		// Each handler is added to owner and is expected to remove itself once its reply is
		// handled, so the list ends empty.
		ArrayList<ApiResponseHandler> owner = new ArrayList<>();
		// The lambda's declared parameter type picks the constructor: JSONObject for object
		// replies, JSONArray for array replies.
		ApiResponseHandler objectHandler = new ApiResponseHandler(
				(JSONObject json) -> mCalls.add("object " + json.optInt("Update")), () -> mCalls.add("failure"), owner);
		ApiResponseHandler arrayHandler = new ApiResponseHandler(
				(JSONArray json) -> mCalls.add("array " + json.length()), () -> mCalls.add("failure"), owner);
		owner.add(objectHandler);
		owner.add(arrayHandler);

		AsyncHttpURLConnectionClient client = new AsyncHttpURLConnectionClient();
		// Files live under app/ on the server; the name after it is the one reply and lastRequest
		// use.
		client.get(mServer.getUrl() + "app/object.php", new RequestParams(), objectHandler);
		client.get(mServer.getUrl() + "app/array.php", new RequestParams(), arrayHandler);
		TestBackend.idleUntil(() -> mCalls.size() == 2);

		assertTrue(mCalls.contains("object 1"));
		assertTrue(mCalls.contains("array 2"));
		assertTrue(owner.isEmpty());
	}

	@Test
	public void missingFileAndNonJsonBodyEndInFailure() throws Exception {
		TestBackend.reply("text.php", "Not JSON");
		AsyncHttpURLConnectionClient client = new AsyncHttpURLConnectionClient();
		// No reply is set for missing.php, and the label expects it to end in the failure callback
		// as a 404.
		client.get(mServer.getUrl() + "app/missing.php", new RequestParams(),
				new ApiResponseHandler((JSONObject json) -> mCalls.add("object"), () -> mCalls.add("failure 404")));
		// A body that does not parse as JSON must also reach the failure callback, not the object
		// listener.
		client.get(mServer.getUrl() + "app/text.php", new RequestParams(),
				new ApiResponseHandler((JSONObject json) -> mCalls.add("object"), () -> mCalls.add("failure text")));
		TestBackend.idleUntil(() -> mCalls.size() == 2);

		assertTrue(mCalls.contains("failure 404"));
		assertTrue(mCalls.contains("failure text"));
	}

	@Test
	public void postSendsItsEncodedBody() throws Exception {
		TestBackend.reply("post.php", "{\"Update\":1}");
		RequestParams params = new RequestParams();
		// The value contains &, a space and =, which must be form-encoded to arrive as one intact
		// value; the int 3 arrives as the string "3".
		params.put("Code", "a&b c=");
		params.put("n", 3);
		new AsyncHttpURLConnectionClient().post(mServer.getUrl() + "app/post.php", params,
				new ApiResponseHandler((JSONObject json) -> mCalls.add("object"), () -> mCalls.add("failure")));
		TestBackend.idleUntil(() -> mCalls.size() == 1);

		BackendServer.Request request = mServer.lastRequest("post.php");
		assertEquals("POST", request.method);
		assertEquals("a&b c=", request.params.get("Code"));
		assertEquals("3", request.params.get("n"));
		// The object callback firing shows the POST reply was parsed like a GET reply.
		assertEquals("object", mCalls.get(0));
	}
}
