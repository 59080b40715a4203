package com.pelladex.client;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pelladex.client.activity.login.StartActivity;
import com.pelladex.client.service.user.AuthService;
import com.pelladex.host.AndroidSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        AndroidSystem system = new AndroidSystem(AuthService.class);
        Activity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        system.settle(500);
        assertNotNull(a.findViewById(R.id.button));
    }
}
