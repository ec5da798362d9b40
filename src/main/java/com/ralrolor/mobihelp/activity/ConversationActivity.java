/*
 * Shows the message thread of one ticket and lets the user reply, attach an image or act on the
 * ticket's status. A ConversationLoader with id 1 receives the ticket id through a bundle, and
 * each load replaces the contents of the list and id set that the adapter shares by reference.
 * Every load, and every timer tick while the screen is resumed, starts a mark-as-read request.
 * Replies and image notes go to ReplyTicketService. Picking an image runs in two steps: the system
 * chooser (request 1) and then AttachmentHandlerActivity (request 111). The loaded status picks
 * which bottom bar is shown, unless the user has declined closing; that choice survives
 * recreation.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.adapter.ConversationAdapter;
import com.ralrolor.mobihelp.loader.ConversationLoader;
import com.ralrolor.mobihelp.e.image.BitmapCache;
import com.ralrolor.mobihelp.e.image.ImageUtils;
import com.ralrolor.mobihelp.model.Conversation;
import com.ralrolor.mobihelp.service.ReplyTicketService;
import com.ralrolor.mobihelp.service.codec.ServiceUtils;
import com.ralrolor.mobihelp.service.request.GenericResponse;
import com.ralrolor.mobihelp.service.request.MarkAsReadRequest;
import com.ralrolor.mobihelp.util.MobihelpSettings;
import com.ralrolor.mobihelp.util.MobihelpUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConversationActivity extends EventfulActionBarActivity implements LoaderManager.LoaderCallbacks {
	private ConversationAdapter adapter;
	String ticketId;
	private String description;
	private ListView listView;
	private String conversationStatus ;
	EditText replyText;
	private View replyGroup;
	private View closeConfirmationGroup;
	private View startNewGroup;
	private ImageView attachImageButton;
	private ImageView sendImageView;
	private CountDownTimer timer;
	private Button closeYesButton;
	private Button closeNoButton;
	private Button newConversationButton;
	private BitmapCache imageCache;
	/**
	 * The adapter holds this set and the items list, so loads must change their contents in place
	 * and never replace the objects.
	 */
	private Set uniqueIds = new HashSet();
	private List items = new ArrayList();
	private MobihelpSettings settings;
	private Conversation conversation;
	/**
	 * Once true, loaded statuses no longer change the bottom bar and onResume starts no polling
	 * timer; it is saved under "onNoClicked".
	 */
	boolean noClicked;
	
	/**
	 * tickIntervalMs is the tick interval. With 14000 ms, a 300000 ms window gives about 21 ticks.
	 * onFinish then starts a new window, so polling continues until cancelTimer.
	 */
	private void restartTimer(final long tickIntervalMs){
		// Cancelling first keeps at most one countdown running, so ticks never double up after
		// repeated resumes.
		cancelTimer();
		 timer = new CountDownTimer(300000L, tickIntervalMs) {
			
				@Override
				public void onTick(long millisUntilFinished) {
					requestMarkAsRead();
				}
				
				@Override
				public void onFinish() {
					// The restart keeps the same interval, so polling runs in back-to-back
					// five-minute windows.
					restartTimer(tickIntervalMs);
				}
			};
			timer.start();
	}

	final boolean validateReplyText() {
		// A missing reply field counts as valid; text that is blank after trimming, such as "   ",
		// shows an error and blocks sending.
		if( replyText != null && replyText.getText().toString().trim().isEmpty()) {
			replyText.setError(getResources().getString(R.string.mobihelp_error_note_text_empty));
			return false;
		}
		return true;
	}

	private void restoreNoClicked(Bundle savedInstanceState) {
		if(savedInstanceState != null && savedInstanceState.containsKey("onNoClicked"))
			noClicked = savedInstanceState.getBoolean("onNoClicked");
		else
			noClicked = false;
	}

	final void cancelTimer(){
		if(timer != null)
			timer.cancel();
	}
	
	View.OnClickListener attachClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			String imageType = "image/*";
			intent.setType(imageType);
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Request code 1 marks the chooser result in onActivityResult.
			startActivityForResult(
					Intent.createChooser(
							intent,
							getString(R.string.mobihelp_attachment_choose)),
					1);

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1){
			if (resultCode == RESULT_OK && data != null) {
				Uri uri = data.getData(); 
				
					// Null data, a URI that is neither content nor file and any result other than OK
					// or cancel all fall through to the invalid-image toast.
					if (ImageUtils.isContentOrFileUri(uri)) {
						Intent intent = new Intent(ConversationActivity.this, AttachmentHandlerActivity.class);
						intent.putExtra("EXTRA_FILE_URI", uri.toString());
						intent.putExtra("ticket_id", ticketId);
						// Request code 111 brings the user's note and file URI back to the branch
						// below.
						startActivityForResult(intent, 111);
						return;
					} 
			} else if (resultCode == RESULT_CANCELED) {
				// A cancelled pick returns quietly; only real failures reach the toast.
				return;
			}
			Toast.makeText(this, getString(R.string.mobihelp_error_invalid_image),Toast.LENGTH_LONG).show();	
		} else if(requestCode == 111 && resultCode == RESULT_OK && data != null) {
			// The attachment screen hands back the saved image and the note typed with it; both
			// go out as one reply.
			startService(ReplyTicketService.getIntentForSendNote(getApplicationContext(), ticketId,
					data.getStringExtra("EXTRA_CONVERSATION_NOTE")).putExtra("EXTRA_FILE_URI", data.getStringExtra("EXTRA_FILE_URI")));
		}
	}

	View.OnClickListener sendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(validateReplyText()){
				startService(ReplyTicketService.getIntentForSendNote(getApplicationContext(), ticketId, replyText.getText().toString().trim()));
				// The field is cleared only after the service has been started with the trimmed
				// text.
				replyText.setText("");
			}
		}
	};
	
	View.OnClickListener closeYesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Confirming the close sends a fixed note text as an ordinary reply; this listener
			// does not switch bars itself.
			startService(ReplyTicketService.getIntentForSendNote(getApplicationContext(), ticketId, getString(R.string.mobihelp_conversation_close_note_string)));
		}
	};
	
	View.OnClickListener closeNoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			noClicked = true;
			// "2" falls into the default branch of showGroupForStatus, which restores the reply
			// bar.
			showGroupForStatus("2");
		}
	};
	
	View.OnClickListener newConversationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(ConversationActivity.this, NewConversationActivity.class));
		}
	};
	// status "4" asks to confirm closing, "5" offers a new conversation, any other allows replies
	private void showGroupForStatus(String status){
		if("4".equals(status)){
			replyGroup.setVisibility(View.GONE);
			closeConfirmationGroup.setVisibility(View.VISIBLE);
			startNewGroup.setVisibility(View.GONE);
		} else if("5".equals(status)){
			replyGroup.setVisibility(View.GONE);
			closeConfirmationGroup.setVisibility(View.GONE);
			startNewGroup.setVisibility(View.VISIBLE);
		} else {
			replyGroup.setVisibility(View.VISIBLE);
			closeConfirmationGroup.setVisibility(View.GONE);
			startNewGroup.setVisibility(View.GONE);
		}
	}
	
	private void initViews() {
		listView = (ListView)findViewById(android.R.id.list);
		replyText = (EditText)findViewById(R.id.mobihelp_conversation_reply_text);
		replyGroup = (LinearLayout)findViewById(R.id.mobihelp_conversation_reply_group);
		startNewGroup = (LinearLayout)findViewById(R.id.mobihelp_start_new_conversation_group);
		closeConfirmationGroup = (LinearLayout)findViewById(R.id.mobihelp_conversation_close_confirmation_group);
		attachImageButton = (ImageView) findViewById(R.id.mobihelp_conversation_attach_image);
		sendImageView = (ImageView) findViewById(R.id.mobihelp_conversation_send_image_view);
		closeYesButton = (Button)findViewById(R.id.mobihelp_conversation_close_yes);
		closeNoButton = (Button)findViewById(R.id.mobihelp_conversation_close_no);
		newConversationButton = (Button)findViewById(R.id.mobihelp_conversation_new);
		replyText.setBackgroundResource(0);
		attachImageButton.setOnClickListener(attachClickListener);
		sendImageView.setOnClickListener(sendClickListener);
		closeYesButton.setOnClickListener(closeYesClickListener);
		closeNoButton.setOnClickListener(closeNoClickListener);
		newConversationButton.setOnClickListener(newConversationClickListener);
		
		replyGroup.setVisibility(View.VISIBLE);
		startNewGroup.setVisibility(View.GONE);
		closeConfirmationGroup.setVisibility(View.GONE);
		// In enhanced privacy mode the attach button is removed, so no image can be picked from
		// this screen.
		if(settings.isEnhancedPrivacyModeEnabled())
			attachImageButton.setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		restoreNoClicked(savedInstanceState);
		settings = new MobihelpSettings(this);
		// finish() does not end onCreate, so the method returns right after it.
		if(settings.isAccountSuspended()) {
			MobihelpUtils.handleAccountSuspended(this);
			finish();
			return;
		}
		setContentView(R.layout.mobihelp_activity_conversation);
		if(isFinishing()) {
			return;
		}
		MobihelpUtils.setActionBarTitle(this, 0);
		MobihelpUtils.configureActionBar(this);
		initViews();
		Intent intent = getIntent();
		// All three extras, including the key "tickt_time" as spelled here, must be present;
		// otherwise ticketId and description stay null and the loader still starts with a null id.
		if(intent.hasExtra("ticket_id") && intent.hasExtra("ticket_desc") && intent.hasExtra("tickt_time")){
			ticketId = intent.getStringExtra("ticket_id");
			description = intent.getStringExtra("ticket_desc");
		} else 
			Log.d("MOBIHELP","TicketID "+ ticketId +" Received for Processing without necessary Info");
		imageCache = new BitmapCache();
		adapter = new ConversationAdapter(this, items, imageCache, uniqueIds);
		listView.setAdapter(adapter);
		listView.setDivider(null);
	    listView.setDividerHeight(10);
	    Bundle bundle = new Bundle();
	    bundle.putString("ticket_id", ticketId);
	    // initLoader reuses an existing loader with id 1 after recreation, and onCreateLoader
	    // reads the ticket id back out of this bundle.
	    getSupportLoaderManager().initLoader(1, bundle, this);
	    if (description != null) {
		    // Titles are cut to 80 characters: a 120-character description shows its first 80, and
		    // a 30-character one is shown whole.
		    int end = description.length() > 80 ? 80 : description.length();
			getSupportActionBar().setTitle(description.substring(0, end));
	    }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	void requestMarkAsRead() {
		MarkAsReadRequest request = new MarkAsReadRequest();
		request.setTicketId(ticketId);
		ServiceUtils.startRequest(this,request);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		conversation = null;
		return new ConversationLoader(this, args.getString("ticket_id"));
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onConversationsLoaded(loader, (List)data);
	}

	public void onConversationsLoaded(Loader loader, List data) {
		items.clear();
		// Clearing and refilling in place keeps the list the adapter holds; uniqueIds is filled
		// only when the loader is a ConversationLoader.
		items.addAll(data);
		uniqueIds.clear();
		if(loader instanceof ConversationLoader)
			uniqueIds.addAll(((ConversationLoader)loader).getUniqueIds());
		adapter.notifyDataSetChanged();
		// Each finished load marks the ticket read at once, in addition to the timer ticks.
		requestMarkAsRead();
		if(loader instanceof ConversationLoader){
			conversation = ((ConversationLoader)loader).getConversation();
			// A null conversation keeps the status from the previous load; a null status falls
			// into the default branch and shows the reply bar.
			if(conversation != null)
				conversationStatus = conversation.getStatus();
			if(!noClicked)
				showGroupForStatus(conversationStatus);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		conversation = null;
		items.clear();
		uniqueIds.clear();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("onNoClicked", noClicked);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected String[] getReceiverActions() {
		return new String[]{"com.ralrolor.mobihelp.actions.AccountSuspensionResponseAction"};
	}

	@Override
	protected void onBroadcastReceived(Context context, Intent intent) {
		// The service result arrives as a string in "MobihelpServiceResult"; a decoded response
		// that reports failure is treated as a suspended account.
		GenericResponse response = (GenericResponse) ServiceUtils.getObject(intent.getExtras().getString("MobihelpServiceResult"));
		if(response != null && !response.isSuccess())
			MobihelpUtils.handleAccountSuspended(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Polling stops while paused and starts again in onResume.
		cancelTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(!noClicked)
			restartTimer(14000L);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The bitmap cache belongs to this screen and its adapter, so it is cleared when the
		// screen is destroyed.
		if(imageCache != null)
			imageCache.evictAll();
	}
}
