/*
 * Shows a preview of one chosen image before it is sent as a reply to a ticket. onCreate needs
 * both a file URI and a ticket id in the starting intent, or it shows an error and closes. It
 * disables send, shows the progress bar and hands the URI to a UriBitmapTask with this screen as
 * its listener. One of the two listener callbacks then fills in the preview, hides the progress
 * bar and turns send back on. Send returns the image path, the trimmed note and the ticket id as
 * an OK result and closes the screen.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.e.image.BitmapLoadListener;
import com.ralrolor.mobihelp.e.image.UriBitmapTask;
import com.ralrolor.mobihelp.util.MobihelpUtils;

public class AttachmentHandlerActivity extends BaseActionBarActivity implements
		BitmapLoadListener {

	private ImageView attachmentImageView;
	private ProgressBar progressBar;
	private ImageView sendImageView;
	EditText replyText;
	String ticketId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobihelp_activity_attachment_handler);
		// setContentView finishes the screen when inflation fails, so nothing below may touch
		// views.
		if (isFinishing()) {
			return;
		}
		MobihelpUtils.setActionBarTitle(this, R.string.mobihelp_activity_title_attachment_handler);
		MobihelpUtils.configureActionBar(this);
		initViews();
		Intent intent = getIntent();
		if(intent.hasExtra("EXTRA_FILE_URI") && intent.hasExtra("ticket_id")){
			ticketId = intent.getStringExtra("ticket_id");
			String fileUri = intent.getStringExtra("EXTRA_FILE_URI");
			setSendEnabled(false);
			showProgress();
			// Loading runs asynchronously; until a callback arrives, send stays disabled and
			// imagePath is still null.
			new UriBitmapTask(this, this).execute(fileUri);
		}else{
			Toast.makeText(this, getString(R.string.mobihelp_error_image_not_found),Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private void setSendEnabled(boolean enabled) {
		// The enabled state only changes while the send view is visible; a hidden send view keeps
		// its current state.
		if(sendImageView != null && sendImageView.getVisibility() == View.VISIBLE)
			sendImageView.setEnabled(enabled);
	}

	private void initViews() {
		attachmentImageView = (ImageView)findViewById(R.id.mobihelp_attachment_image);
		progressBar = (ProgressBar)findViewById(R.id.mobihelp_attachment_progressbar);
		replyText = (EditText)findViewById(R.id.mobihelp_conversation_reply_text);
		sendImageView = (ImageView) findViewById(R.id.mobihelp_conversation_send_image_view);
		sendImageView.setOnClickListener(sendClickListener);
		replyText.setBackgroundResource(0);
		// The layout reuses the conversation reply bar, so its attach button is hidden here to
		// stop a second image being picked.
		View attachmentButton = findViewById(R.id.mobihelp_conversation_attach_image);
		if(attachmentButton != null && attachmentButton.getVisibility() == View.VISIBLE)
			attachmentButton.setVisibility(View.GONE);
	}

	private void showProgress() {
		if(progressBar != null && progressBar.getVisibility() != View.VISIBLE)
			progressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		// INVISIBLE rather than GONE keeps the space the bar took, so the layout does not shift
		// once the image arrives.
		if(progressBar != null && progressBar.getVisibility() == View.VISIBLE)
			progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onImageLoaded(Bitmap loadedImageBitmap, String fileUri) {
		if(attachmentImageView == null)
			Toast.makeText(this, getString(R.string.mobihelp_error_invalid_image),Toast.LENGTH_LONG).show();
		else {
			attachmentImageView.setImageBitmap(loadedImageBitmap);
			// The URI is saved only when a preview view exists; send reads this field as the file
			// to attach.
			imagePath = fileUri;
		}
		setSendEnabled(true);
		hideProgress();
		
	}
	
	/**
	 * Holds the URI of the loaded image and stays null until onImageLoaded stores it.
	 */
	String imagePath;
	
	@Override
	public void onImageLoadFailed() {
		hideProgress();
		setSendEnabled(true);
		Toast.makeText(this, getString(R.string.mobihelp_error_invalid_image),Toast.LENGTH_LONG).show();
	}
	
	View.OnClickListener sendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent result = new Intent();
			// The output keys differ from the input keys: the ticket id comes in as "ticket_id"
			// and goes back as "EXTRA_TICKET_ID".
			result.putExtra("EXTRA_FILE_URI", imagePath);
			result.putExtra("EXTRA_CONVERSATION_NOTE", replyText.getText().toString().trim());
			result.putExtra("EXTRA_TICKET_ID", ticketId);
			setResult(RESULT_OK, result);
			finish();
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (NavUtils.getParentActivityName(this) != null)
				NavUtils.navigateUpFromSameTask(this);
			else
				super.onBackPressed();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
		
}
