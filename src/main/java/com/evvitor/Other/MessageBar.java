/*
 * Shows a bar with one message and one button over an activity's content. getInstance keeps a
 * single bar and replaces it when another activity asks for one. init must run before show, since
 * it inflates the view once and sets whether the bar is anonymous. An anonymous bar hides itself
 * ANONYMOUS_DURATION ms after each show. Pressing the button hides the bar and then runs the
 * listener.
 */
package com.evvitor.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evvitor.R;

/** A message with one action over the bottom of the screen */
public class MessageBar {

	/** How long an anonymous note stays on the screen */
	private static final int ANONYMOUS_DURATION = 3000;

	/**
	 * Shared across calls and tied to the activity it was made for.
	 */
	private static MessageBar instance;

	private final Activity activity;
	private View view;
	private boolean anonymous;

	private final Runnable hide = new Runnable() {

		@Override
		public void run() {
			// Only hides; the view stays attached so the next show reuses it.
			view.setVisibility(View.GONE);
		}
	};

	public interface OnMessageClickListener {
		void onMessageClick();
	}

	private MessageBar(Activity activity) {
		this.activity = activity;
	}

	/** One bar per activity */
	public static MessageBar getInstance(Activity a) {
		// Compared by identity, so a new or recreated activity gets a fresh bar with no view, and
		// the next init inflates one for it.
		if(instance == null || instance.activity != a) {
			instance = new MessageBar(a);
		}
		return instance;
	}

	/** Attach the bar to the activity's content once; an anonymous bar hides itself */
	public void init(Activity a, boolean anonymous) {
		this.anonymous = anonymous;
		if(view == null) {
			ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
			view = a.getLayoutInflater().inflate(R.layout.ab_message_bar, content, false);
			content.addView(view);
		}
	}

	public void show(String message, String action, int icon, final OnMessageClickListener listener) {
		TextView text = (TextView) view.findViewById(R.id.ab_message_text);
		text.setText(message);
		// -1 means no icon; passing 0 shows no drawable.
		text.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);

		Button button = (Button) view.findViewById(R.id.ab_message_action);
		button.setText(action);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hide.run();
				if(listener != null) {
					listener.onMessageClick();
				}
			}
		});

		// A hide still pending from an earlier show would otherwise cut this message short.
		view.removeCallbacks(hide);
		view.setVisibility(View.VISIBLE);
		view.bringToFront();

		if(anonymous) {
			// A bar that is not anonymous stays until its button is pressed.
			view.postDelayed(hide, ANONYMOUS_DURATION);
		}
	}
}
