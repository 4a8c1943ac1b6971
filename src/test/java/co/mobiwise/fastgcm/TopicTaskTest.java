/*
 * Runs TopicTask's doInBackground directly on the test thread, using a token that InstanceID gets
 * from the test server. It checks the boolean result for subscribe, unsubscribe, a second
 * unsubscribe, an unknown token and an invalid topic.
 */
package co.mobiwise.fastgcm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TopicTaskTest {

    private boolean run(String token, String topic, boolean subscribe) {
        // No executor is involved, so each call finishes before the next assertion.
        return new TopicTask(RuntimeEnvironment.getApplication(), token, topic, subscribe).doInBackground();
    }

    @Test
    public void subscribeAndUnsubscribeReturnThePushServiceResult() throws Exception {
        GCMManagerTest.startServer();
        String token = InstanceID.getInstance(RuntimeEnvironment.getApplication()).getToken("000000000000", "GCM");

        assertTrue(run(token, "edicoes", true));
        assertTrue(run(token, "edicoes", false));
        // The result depends on the server state left by the calls before it.
        assertFalse("not subscribed any more", run(token, "edicoes", false));
        assertFalse("unknown token", run("gcm-unknown", "edicoes", true));
        assertFalse("invalid topic", run(token, "bad topic!", true));
    }
}
