package com.ralrolor.mobihelp.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.ralrolor.mobihelp.MobihelpConfig;
import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.service.codec.ServiceUtils;
import com.ralrolor.mobihelp.service.request.TicketCreateRequest;
import com.ralrolor.mobihelp.util.MobihelpSettings;

import org.json.JSONObject;

/**
 * The contact-us screen: the user writes a message, and submitting it creates a ticket. The name
 * and email fields are shown as the app config's feedback type asks, filled with what the help
 * desk already knows. A "subject" extra becomes the ticket's subject.
 */
public class FeedbackActivity extends BaseActionBarActivity {

	private EditText nameText;
	private EditText emailText;
	private EditText descriptionText;
	private MobihelpSettings settings;

	private MobihelpConfig.FeedbackType getFeedbackType() {
		JSONObject config = settings.getAppConfig();
		String type = config != null ? config.optString("FEEDBACK_TYPE", "") : "";
		return type.isEmpty() ? MobihelpConfig.FeedbackType.NAME_AND_EMAIL : MobihelpConfig.FeedbackType.valueOf(type);
	}

	/**
	 * Empty or whitespace-only text shows an error and returns false.
	 */
	private boolean validateDescription() {
		if (descriptionText.getText().toString().trim().isEmpty()) {
			descriptionText.setError(getResources().getString(R.string.mobihelp_error_note_text_empty));
			return false;
		}
		return true;
	}

	private void submitTicket() {
		TicketCreateRequest request = new TicketCreateRequest();
		request.setSubject(getIntent().getStringExtra("subject"));
		request.setDescription(descriptionText.getText().toString().trim());
		// Hidden fields send nothing, and the help desk then uses the stored name and email.
		if (nameText.getVisibility() == View.VISIBLE) {
			request.setUsername(nameText.getText().toString().trim());
		}
		if (emailText.getVisibility() == View.VISIBLE) {
			request.setEmail(emailText.getText().toString().trim());
		}
		ServiceUtils.startRequest(this, request);
	}

	/**
	 * Runs once the ticket request is on its way; this screen then closes.
	 */
	void onTicketSubmitted() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new MobihelpSettings(this);
		setContentView(R.layout.mobihelp_activity_feedback);
		if (isFinishing()) {
			return;
		}
		com.ralrolor.mobihelp.util.MobihelpUtils.setActivityTitle(this, R.string.mobihelp_activity_title_feedback);
		com.ralrolor.mobihelp.util.MobihelpUtils.setupActionBar(this);
		nameText = (EditText) findViewById(R.id.mobihelp_feedback_name);
		emailText = (EditText) findViewById(R.id.mobihelp_feedback_email);
		descriptionText = (EditText) findViewById(R.id.mobihelp_feedback_description);
		nameText.setText(settings.getName());
		emailText.setText(settings.getEmail());
		MobihelpConfig.FeedbackType type = getFeedbackType();
		if (type != MobihelpConfig.FeedbackType.NAME_AND_EMAIL) {
			nameText.setVisibility(View.GONE);
		}
		if (type == MobihelpConfig.FeedbackType.ANONYMOUS) {
			emailText.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mobihelp_feedback, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mobihelp_menu_item_submit) {
			if (validateDescription()) {
				submitTicket();
				onTicketSubmitted();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
