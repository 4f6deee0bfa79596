/*
 * Drives the server-backed jobs as a user would, after start, against the stub server AppTestBase
 * runs. The jobs are the page sign-in dialog, the logout buttons, Facebook login and logout, the
 * mailing list and the promo popup. Replies come back on other threads, so tests run the main
 * looper with waitFor before checking views. The shared result slot records what each job's
 * listener reported, with null meaning it has not been called.
 */
package com.evvitor;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.evvitor.AppsBuilderApplication.ABResult;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that talk to the server, from the start as a user runs them */
public class ServerJobsTest extends AppTestBase {

	/**
	 * The one slot the listeners write to; a test sets it back to null before a check that needs a
	 * fresh answer.
	 */
	private final ABResult[] result = new ABResult[1];

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void pageSignInRefusesAWrongPasswordThenSignsIn() throws Exception {
		start();
		final View page = new View(activity);
		// A pageoption holding an auth object asks for sign-in, so the page is hidden behind the
		// login dialog.
		application.checkAuthApp(activity, page, new JSONObject("{\"pageoption\": {\"auth\": {}}}"), r -> result[0] = r, false);
		waitFor(() -> activity.findViewById(R.id.ab_txt_password) != null);
		assertEquals(View.INVISIBLE, page.getVisibility());

		type(R.id.ab_txt_email, "ann@example.com");
		// The stub server accepts only the password in AppTestBase's data file, so this one is
		// refused.
		type(R.id.ab_txt_password, "wrong");
		activity.findViewById(R.id.ab_btn_yes).performClick();
		waitFor(() -> activity.findViewById(R.id.ab_message_text) != null);
		assertEquals("The login failed, please try again.", text(activity, R.id.ab_message_text));
		// A refused sign-in keeps the dialog up and does not call the listener.
		assertNull(result[0]);

		type(R.id.ab_txt_password, "secret");
		activity.findViewById(R.id.ab_btn_yes).performClick();
		waitFor(() -> result[0] == ABResult.SUCCESS);
		assertEquals(View.VISIBLE, page.getVisibility());
		// The dialog is gone, and with it the password field.
		assertNull(activity.findViewById(R.id.ab_txt_password));
		assertTrue(application.getTimeoutAuthentication(activity) != -1);
		// false was passed as isHome, so the logout button is set, but not the home menu one.
		assertTrue(application.getButtonLogoutEnabled(activity) && !application.isButtonMenuLogoutHome(activity));

		// Signed in, or with auth disabled, a page opens at once
		result[0] = null;
		// A null JSON has no auth option, and the stored sign-in would pass anyway; either way the
		// listener runs before the call returns.
		application.checkAuthApp(activity, page, null, r -> result[0] = r, false);
		assertEquals(ABResult.SUCCESS, result[0]);
	}

	@Test
	public void logoutButtonsAreClearedWhenTheAppHasNoAuth() throws Exception {
		start();
		// Starts with both logout flags on; checkForAuth keeps them while the app JSON has an auth
		// option and clears both when it has none.
		application.setButtonLogout(activity, true, true);
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\": [{}], \"pageoption\": {\"auth\": {}}}"));
		application.checkForAuth(activity);
		assertTrue(application.getButtonLogoutEnabled(activity));
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\": [{}], \"pageoption\": {}}"));
		application.checkForAuth(activity);
		assertFalse(application.getButtonLogoutEnabled(activity) || application.isButtonMenuLogoutHome(activity));
	}

	@Test
	public void facebookLoginStoresTheProfileAndLogoutClearsIt() throws Exception {
		start();
		// The login reports at once; the profile is stored later, hence the wait.
		application.facebookLoginClicked(activity, "facebook-app", null, r -> result[0] = r);
		assertEquals(ABResult.SUCCESS, result[0]);
		assertTrue(application.getFacebookAuthenticate());
		waitFor(() -> application.enabledUserProfile(activity));
		String token = Session.getActiveSession().getAccessToken();
		// The stored profile carries the session's access token.
		assertEquals(token, new JSONObject(application.getUserProfile(activity)).getString("token"));

		application.setTimeoutAuthentication(activity);
		final String[] answer = new String[1];
		// logout signs out locally at once; the wait is only for the server's answer on the
		// download thread.
		application.logout(activity, data -> answer[0] = data._result);
		waitFor(() -> answer[0] != null);
		assertEquals("", application.getUserProfile(activity));
		assertEquals(-1, application.getTimeoutAuthentication(activity));
		assertTrue(Session.getActiveSession().isClosed());
		assertFalse(application.getFacebookAuthenticate());

		// After a restart no session is active, though the Facebook flag is still set
		Session.setActiveSession(null);
		application.setFacebookPreferences(true);
		// logout must still take the Facebook branch with no active session; the test passes if
		// this does not throw.
		application.logout(activity, data -> {});
	}

	@Test
	public void mailingListRefusesAnInvalidEmailThenThanks() throws Exception {
		start();
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\": [{}], \"mailing_list\": "
				+ "{\"enable\": true, \"message\": \"Join us\", \"message_thx\": \"Thanks\"}}"));
		application.mailingList(activity, r -> result[0] = r);
		waitFor(() -> activity.findViewById(R.id.layoutMailingList) != null);
		assertEquals("Join us", text(activity, R.id.ab_txt_message));

		// An invalid address shows a message, keeps the form open and registers nothing.
		type(R.id.ab_txt_email, "not an email");
		activity.findViewById(R.id.ab_btn_yes).performClick();
		assertEquals("Please insert a valid email.", text(activity, R.id.ab_message_text));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutMailingList).getVisibility());
		assertFalse(application.getMailingListRegistered());

		type(R.id.ab_txt_email, "ann@example.com");
		activity.findViewById(R.id.ab_btn_yes).performClick();
		// A valid address hides the form, shows the message_thx text and marks the list as
		// answered.
		assertEquals(View.GONE, activity.findViewById(R.id.layoutMailingList).getVisibility());
		assertEquals("Thanks", text(activity, R.id.ab_message_text));
		assertTrue(application.getMailingListRegistered());
		// The listener runs only when the thank-you bar's button is pressed.
		activity.findViewById(R.id.ab_message_action).performClick();
		assertEquals(ABResult.SUCCESS, result[0]);

		// Once answered, it is not asked again
		result[0] = null;
		// Once answered, mailingList reports SUCCESS at once without showing the form.
		application.mailingList(activity, r -> result[0] = r);
		assertEquals(ABResult.SUCCESS, result[0]);
	}

	@Test
	public void mailingListNoIsRemembered() throws Exception {
		start();
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\": [{}], \"mailing_list\": {\"enable\": true}}"));
		application.mailingList(activity, r -> result[0] = r);
		waitFor(() -> activity.findViewById(R.id.layoutMailingList) != null);
		// Declining removes the form and also counts as answered, so it is not shown again.
		activity.findViewById(R.id.ab_btn_no).performClick();
		assertEquals(ABResult.SUCCESS, result[0]);
		assertNull(activity.findViewById(R.id.layoutMailingList));
		assertTrue(application.getMailingListRegistered());
	}

	@Test
	public void promoPopupShowsTheServersMessageUntilOk() throws Exception {
		start();
		application.promoPopup(activity, r -> result[0] = r);
		final View promo = activity.findViewById(R.id.ab_adv);
		// The popup view exists from start; it turns visible once the server's message has loaded.
		waitFor(() -> promo.getVisibility() == View.VISIBLE);
		WebView web = (WebView) promo.findViewById(R.id.ab_adv_wb);
		// The WebView shows the promo HTML from the stub server's data file.
		assertEquals("<b>Welcome</b>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertNull(result[0]);

		// The result stays null until the popup is dismissed.
		promo.findViewById(R.id.ab_adv_btn_cancel).performClick();
		assertEquals(View.INVISIBLE, promo.getVisibility());
		assertEquals(ABResult.SUCCESS, result[0]);
	}

	@Test
	public void promoPopupGoesOnWithoutAServer() throws Exception {
		start();
		// With the server stopped the request fails; the popup stays hidden and the job still
		// reports SUCCESS, so the chain goes on.
		server.stop(0);
		server = null;
		application.promoPopup(activity, r -> result[0] = r);
		waitFor(() -> result[0] == ABResult.SUCCESS);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ab_adv).getVisibility());
	}
}
