/*
 * Robolectric tests of MainActivity's Flutter wiring. They drive its method channels through a
 * Dart that is created with each test instance and prints nothing. They check that a launch link
 * is the initial link only for a VIEW launch, and how Dart's channel-info answer sets Umeng's
 * channel. They also check that the launch intent reaches Fluwx and that WeChat is set up only
 * after agreement.
 */
package com.example.fixtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.jarvan.fluwx.handlers.FluwxRequestHandler;
import com.jarvan.fluwx.handlers.WXAPiHandler;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Dart dart = new Dart(null);

    @Test
    public void appLinkIsTheInitialLinkOnlyWhenLaunchedWithOne() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        String link = "https://fixtime.example.com/invite?code=7";
        MainActivity viewed = Dart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // A string success prints as its JSON, hence the quoted link.
        assertEquals("success \"" + link + "\"", dart.call(viewed, "uni_links/messages", "getInitialLink", null).toString());
        // The app answers getLatestLink with notImplemented.
        assertEquals("notImplemented", dart.call(viewed, "uni_links/messages", "getLatestLink", null).toString());

        MainActivity plain = Dart.launch(new Intent(Intent.ACTION_MAIN));
        // With no link in the launch intent, getInitialLink is not answered either.
        assertEquals("notImplemented", dart.call(plain, "uni_links/messages", "getInitialLink", null).toString());
    }

    @Test
    public void channelInfoFromDartPreInitsUmeng() {
        String call = "inke_channelinfo getChannelInfoCc";
        dart.answers.put(call, result -> result.success("huawei"));
        Dart.launch(new Intent());
        // A launch makes exactly one call into Dart, with its empty arguments printed as {}.
        assertEquals(List.of(call + " {}"), dart.calls);
        assertEquals("YOUR_UMENG_APP_KEY", UMConfigure.appKey);
        assertEquals("huawei", UMConfigure.channel);

        dart.answers.put(call, result -> result.error("1", "no channel", null));
        Dart.launch(new Intent());
        // An error answer sets the channel to an empty string.
        assertEquals("", UMConfigure.channel);

        // Reset first, so the next launch must set "" itself for the assertion to pass.
        UMConfigure.channel = null;
        dart.answers.remove(call);
        Dart.launch(new Intent());
        // With no answer, which gives notImplemented, the channel also becomes "".
        assertEquals("", UMConfigure.channel);

        UMConfigure.channel = null;
        dart.answers.put(call, result -> result.success(null));
        Dart.launch(new Intent());
        // A null success leaves the channel null.
        assertNull(UMConfigure.channel);
    }

    @Test
    public void launchIntentGoesToFluwxAndAfterAgreeSetsUpWeChat() {
        MainActivity activity = Dart.launch(new Intent(Intent.ACTION_MAIN));
        // At launch the activity hands its own intent object to Fluwx.
        assertSame(activity.getIntent(), FluwxRequestHandler.intent);

        WXAPiHandler.appId = null;
        dart.call(activity, "com.lingxi.fixtime.CommonChannel", "beforeAgree", null);
        // beforeAgree sets no WeChat app id.
        assertNull(WXAPiHandler.appId);
        dart.call(activity, "com.lingxi.fixtime.CommonChannel", "afterAgree", null);
        // afterAgree sets the WeChat app id and the application context.
        assertEquals("YOUR_WECHAT_APP_ID", WXAPiHandler.appId);
        assertSame(MyApp.Companion.getAppContext(), WXAPiHandler.context);
    }
}
