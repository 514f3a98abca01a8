package com.ellavio.nemt_disptach_hospic_premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ellavio.nemt_disptach_hospic_premium.Activities.LoginActivity;
import com.ellavio.nemt_disptach_hospic_premium.Activities.MainFragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends AppTest {

    @Test
    public void loginScreenStartsWithItsFields() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.userNameET));
        assertNotNull(login.findViewById(R.id.userPasswordET));
        assertNotNull(login.findViewById(R.id.userDomainET));
        assertNotNull(login.findViewById(R.id.loginButton));
    }

    @Test
    public void signInOpensMainScreen() {
        MainFragmentActivity main = signIn("carla", "carla103").get();
        assertEquals("1", server.driver("D103").get("signedin"));
    }
}
