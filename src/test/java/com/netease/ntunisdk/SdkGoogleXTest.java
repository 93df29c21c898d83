package com.netease.ntunisdk;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.Games;
import com.netease.lotr.Client;
import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkGoogleXTest {
    private ActivityController<Client> ctl;
    private Client client;
    private GamerInterface sdk;
    private final List<String> seen = new ArrayList<>();

    @Before
    public void start() {
        GoogleSignIn.setAccount(null);
        Games.calls().clear();
        ctl = Robolectric.buildActivity(Client.class).setup();
        client = ctl.get();
        sdk = SdkMgr.getInst();
        sdk.setLoginListener(code -> seen.add("login " + code));
        sdk.setLogoutListener(code -> seen.add("logout " + code));
        sdk.setExtendFuncListener(json -> seen.add(json));
    }

    @After
    public void signOut() { GoogleSignIn.setAccount(null); }

    // the sign-in screen the channel opened answers with the result code given
    private Intent answerSignIn(int resultCode) {
        ShadowActivity.IntentForResult started = shadowOf(client).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, started.intent.getAction());
        shadowOf(client).receiveResult(started.intent, resultCode, new Intent());
        return started.intent;
    }

    @Test
    public void startCreatesAndInitsTheChannels() {
        assertTrue(sdk instanceof SdkGoogleX);
        assertEquals("google", sdk.getChannel());
        assertTrue(sdk.hasFeature("FEATURE_HAS_RANK"));
        assertTrue(sdk.hasFeature("FEATURE_HAS_FRIEND"));
        // extendFunc reaches the main channel: signOutGoogleAccount answers through extendFuncCall
        sdk.ntExtendFunc("{\"methodId\":\"signOutGoogleAccount\"}");
        assertEquals("{\"methodId\":\"signOutGoogleAccount\",\"complete\":true,\"successful\":true,\"canceled\":false}", seen.get(0));
    }
}
