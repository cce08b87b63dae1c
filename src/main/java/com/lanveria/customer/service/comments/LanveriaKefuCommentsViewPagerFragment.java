/*
 * Runs one of two pages of a comments ViewPager, chosen by the "position" argument. Page 0 is a
 * feedback form with contact, type, content and one picture, and page 1 is an expandable list of
 * past submissions loaded from the server. On page 0, every edit runs saveDraft, which copies the
 * fields into adviseData, stores them as a JSON draft in LocalStore and reports whether submitting
 * is allowed; initReadyView reads that draft back. A picked picture is previewed and uploaded at
 * once, and the returned URL is what submitComment sends. A successful submit clears the form and
 * draft, flags the activity for a history refresh and switches to page 1, whose page listener then
 * reloads the list. onCreate must run before onCreateView, because the view setup needs uploader
 * and phoneMode.
 */
package com.lanveria.customer.service.comments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.model.AdviceDomain;
import com.lanveria.customer.service.model.AdviceHistoryDomain;
import com.lanveria.customer.service.activity.BaseComponentActivity;
import com.lanveria.customer.service.adapter.LanveriaKefuTabIndectorAdapter;
import com.lanveria.customer.service.adapter.CommentExpandableAdapter;
import com.lanveria.customer.service.model.CommentChild;
import com.lanveria.customer.service.model.CommentGroup;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.main.Conversation;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.ImServiceApi;
import com.lanveria.customer.service.utils.ImageUtils;
import com.lanveria.customer.service.utils.LocalStore;
import com.lanveria.customer.service.utils.PermissionUtils;
import com.lanveria.customer.service.utils.UnreadMenuManager;
import com.lanveria.customer.service.widget.LanveriaValiditedItemLayout;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the touch listener that opens the type picker, and as the contact layout's
 * InputListener, so contact text is checked through validateInput and each change reaches
 * onInputChanged.
 */
public class LanveriaKefuCommentsViewPagerFragment extends Fragment implements
		View.OnTouchListener, LanveriaValiditedItemLayout.InputListener {

	/**
	 * Each instance inflates only one of these, depending on pagePosition; the other stays null.
	 */
	private View readyView, responseView;

	/**
	 * Read from the "position" argument in onCreate: 0 selects the form page and 1 the history
	 * page.
	 */
	private int pagePosition = 0;

	private CommentExpandableAdapter adapter;
	private ExpandableListView historyListView = null;

	private LanveriaValiditedItemLayout contactLayout;
	private LanveriaValiditedItemLayout typeLayout;
	private ImageButton pickPictureButton;
	private RelativeLayout screenshotLayout;
	private RelativeLayout pictureLayout;
	private EditText contentEdit;
	private Button submitButton;
	private ImageView pictureView;
	/**
	 * Holds at most one server URL, because setUploadedPic clears the list before adding. Both
	 * lists are created only for the page 0 instance, so on page 1 the adders return without doing
	 * anything.
	 */
	private List<String> uploadedPics = null;
	/**
	 * Local content URIs of shown pictures. showPickedPicture appends one each time, and only
	 * resetForm empties the list.
	 */
	private List<String> tmpPicPaths = null;
	private ImServiceApi uploader;

	private String pendingUrl;
	private String lastPicUrl;
	/**
	 * Draft object that saveDraft refills and serializes into LocalStore; resetForm replaces it
	 * with a fresh one.
	 */
	private AdviceDomain adviseData;
	private View commentLayout;
	/**
	 * Set in onCreate by loadUserType. It decides whether the contact field is stored as phone or
	 * as mail, both in the draft and in the submission.
	 */
	private boolean phoneMode;

	/**
	 * Only type is stored, under "position", which onCreate reads to choose the page.
	 */
	public static LanveriaKefuCommentsViewPagerFragment newInstance(int type,
			int initPageIocn, LanveriaKefuTabIndectorAdapter indicatorAdapter) {
		LanveriaKefuCommentsViewPagerFragment fragment = new LanveriaKefuCommentsViewPagerFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("position", type);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Reads the active conversation's config on every call, so a config change applies the next
	 * time the form is built.
	 */
	private boolean canShowContact() {
		return Conversation.getActiveInstance().getConfig().isContactEnabled();
	}

	/**
	 * Binds the form views, wires the listeners and then restores any saved draft. The submit
	 * button starts disabled and is enabled only when saveDraft reports a complete form.
	 */
	private void initReadyView() {
		commentLayout = readyView
				.findViewById(R.id.lanveria_kefu_id_comment_layout);
		this.contactLayout = (LanveriaValiditedItemLayout) commentLayout
				.findViewById(R.id.bvitem_control_id);

		if (!canShowContact()) {
			this.contactLayout.setVisibility(View.GONE);
		}

		this.typeLayout = (LanveriaValiditedItemLayout) commentLayout
				.findViewById(R.id.bvitem_type_id);
		this.contentEdit = (EditText) commentLayout
				.findViewById(R.id.lanveria_kefu_id_content_value);
		this.screenshotLayout = (RelativeLayout) readyView
				.findViewById(R.id.lanveria_kefu_id_screenshot_comment);
		this.pickPictureButton = (ImageButton) readyView
				.findViewById(R.id.lanveria_kefu_id_pick_picture_btn_comment);
		this.pictureLayout = (RelativeLayout) readyView
				.findViewById(R.id.lanveria_kefu_id_screenshot_picture_comment);
		this.pictureView = (ImageView) readyView
				.findViewById(R.id.lanveria_kefu_id_picture_show_comment);
		this.submitButton = (Button) readyView
				.findViewById(R.id.lanveria_kefu_id_comment_submit);
		this.submitButton.setEnabled(false);

		// 设置字体大小
		this.contentEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		this.submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

		this.contactLayout.setInputListener(this);
		typeLayout.getEidtText().setOnTouchListener(this);

		this.pickPictureButton.setOnClickListener(this.clickListener);
		this.pictureView.setOnClickListener(this.clickListener);
		submitButton.setOnClickListener(this.clickListener);
		this.contentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each content edit both saves the draft and sets the button state from the same
				// saveDraft result.
				if (saveDraft()) {
					submitButton.setEnabled(true);
					submitButton
							.setBackgroundResource(R.drawable.lanveria_kefu_submit_click);
				} else {
					submitButton.setEnabled(false);
					submitButton
							.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
				}
			}
		});
		// Created before the draft is read, because the setText calls below trigger the watcher,
		// and its saveDraft writes into this object.
		adviseData = new AdviceDomain();

		String saveAdive = LocalStore.getAdviceDraft(getActivity());
		Log.d("MenuFragment", "----------reset value is history:" + saveAdive);
		if (TextUtils.isEmpty(saveAdive)) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(saveAdive);
			String text = jsonObject.optString("content");
			String phone = jsonObject.optString("phone");
			int type = jsonObject.optInt("advise_type");
			String email = jsonObject.optString("mail");
			this.contactLayout.setEditText(email);
			// In phone mode the stored phone replaces the email that was just written into the
			// same field.
			if (phoneMode) {
				this.contactLayout.setEditText(phone);
			}
			String picturePaths = jsonObject.optString("advise_pics");
			String tmpPicPaths = jsonObject.optString("advise_tmp_pics");
			// The uploaded url goes with the restored preview, so it is sent again.
			if (!TextUtils.isEmpty(picturePaths))
				setUploadedPic(new JSONArray(picturePaths).optString(0));
			// A missing "advise_type" reads as 0 through optInt.
			AdviseType adviseType = AdviseType.fromCode(type);
			// For EXCEPTION the label is set only as a hint, so the type field's text stays empty.
			if (adviseType == AdviseType.EXCEPTION) {
				this.typeLayout.getEidtText().setHint(adviseType.toString());
			} else {
				this.typeLayout.setEditText(adviseType.toString());
			}
			contentEdit.setText(text);
			// Each stored path is checked against a real file. A missing file shows the picker
			// button again and is skipped. Later valid entries do not restore the preview layout,
			// so any missing entry leaves the picker button showing. Valid entries go through
			// showPickedPicture, which appends them to tmpPicPaths again.
			if (!TextUtils.isEmpty(tmpPicPaths)) {
				JSONArray array = new JSONArray(tmpPicPaths);
				int len = array.length();
				screenshotLayout.setVisibility(View.GONE);
				pictureLayout.setVisibility(View.VISIBLE);
				for (int i = 0; i < len; i++) {
					Uri picUri = Uri.parse(array.getString(i));
					File iconFile = ImageUtils
							.getFileFromUri(getContext(), picUri);
					if (iconFile == null || !iconFile.exists()) {
						screenshotLayout.setVisibility(View.VISIBLE);
						pictureLayout.setVisibility(View.GONE);
						continue;
					}
					showPickedPicture(picUri, iconFile);
				}
			} else {
				screenshotLayout.setVisibility(View.VISIBLE);
				pictureLayout.setVisibility(View.GONE);
			}

			// contentEdit.setText above already ran saveDraft through the watcher, before the
			// pictures were restored. This call saves the draft again with the restored picture
			// lists and sets the button state.
			if (this.saveDraft()) {
				this.submitButton.setEnabled(true);
				this.submitButton
						.setBackgroundResource(R.drawable.lanveria_kefu_submit_click);
			} else {
				this.submitButton.setEnabled(false);
				this.submitButton
						.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
			}
		} catch (Exception e) {
			// On any parse failure the picker button is shown; fields restored before the failure
			// keep their values.
			screenshotLayout.setVisibility(View.VISIBLE);
			pictureLayout.setVisibility(View.GONE);
			Log.d("MenuFragment", "----------reset value is error:" + e.getMessage());
		}
	}

	/**
	 * Returns whether the form can be submitted and, as a side effect, copies the fields into
	 * adviseData and saves the draft. The form can be submitted when the contact is empty or
	 * valid, the type is valid and the content is not empty. The draft is saved unless every part
	 * is unusable. For example, contact "abc" that fails validation, an invalid type, empty
	 * content and no picture give false and save nothing. An empty contact with content "hi" and
	 * an invalid type gives false but saves the draft.
	 */
	private boolean saveDraft() {
		boolean canwork = false;
		boolean canSave = false;
		// An empty contact counts as acceptable, and in that case an empty string is written into
		// phone or mail.
		if (!TextUtils.isEmpty(this.contactLayout.getText())
				&& !contactLayout.isValid()) {
			canwork = false;
		} else {
			canwork = true;
			if (phoneMode) {
				adviseData
						.setPhone(this.contactLayout.getText().toString().trim());
			} else {
				adviseData.setMail(this.contactLayout.getText().toString()
						.trim());
			}
			canSave = true;
		}

		if (typeLayout.isValid()) {
			canSave = true;
			String typeValue = typeLayout.getEidtText().getText().toString();
			adviseData.setAdviseType(AdviseType.fromLabel(typeValue).getCode());
		} else {
			canwork = false;
		}
		if (!TextUtils.isEmpty(contentEdit.getText())) {
			canSave = true;
			adviseData.setContent(contentEdit.getText().toString().trim());
		} else {
			canwork = false;
		}
		// Picture lists go into the draft only while the preview is shown, so a reverted upload
		// leaves them out.
		if (pictureLayout.getVisibility() == View.VISIBLE) {
			adviseData.setAdviseTmpPics(new JSONArray(this.tmpPicPaths).toString());
			adviseData.setAdvisePics(new JSONArray(uploadedPics).toString());
			canSave = true;
		}

		if (canSave) {
			// Guards calls that happen after the fragment has lost its activity.
			if (getActivity() != null)
				LocalStore
						.saveAdviceDraft(getActivity(), adviseData.toString());
		}
		return canwork;
	}

	/**
	 * Builds the history page with an empty adapter and starts the first load with isNotify false,
	 * which sets the unread badge. It also registers a page listener on the activity that reloads
	 * the list when page 1 is selected after a submit.
	 */
	private void initResponseView() {
		historyListView = (ExpandableListView) responseView
				.findViewById(R.id.lanveria_kefu_id_inform_listview);
		historyListView.setEmptyView(responseView
				.findViewById(R.id.layout_show_upfloor));
		historyListView.setGroupIndicator(null);

		adapter = new CommentExpandableAdapter(this, null, null, (LanveriaKefuCommentsActivity)getActivity(),phoneMode);
		historyListView.setAdapter(adapter);
		loadHistory(false);

		((BaseComponentActivity) getActivity()).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// 判断是哪个页卡
				if (position == 1) {
					boolean flag = ((BaseComponentActivity) getActivity())
							.needRefreshHistory();
					if (flag) {
						loadHistory(true);

						((BaseComponentActivity) getActivity())
								.setNeedRefreshHistory(false);
					}
					((BaseComponentActivity) getActivity())
							.setUnreadCount(0);
				}
			}
		});

		historyListView
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						// Child 0 of each group carries the advice id and replies that the unread
						// manager tracks.
						CommentChild ceilChild = (CommentChild) adapter
								.getChild(groupPosition, 0);
						CommentGroup group = (CommentGroup) adapter
								.getGroup(groupPosition);
						if (group.isUnread()) {
							group.setUnread(false);

							// The number of replies is passed along so the manager records how
							// many replies were already seen. With no replies list the count is 0.
							int additionNums = ceilChild.getReplies() != null ? ceilChild
									.getReplies().size() : 0;
							((LanveriaKefuCommentsActivity) getActivity())
									.getUnreadMenuManager().markRead(
											UnreadMenuManager.MenuType.COMMENT,
											ceilChild.getId(),
											ceilChild.getReply(),
											additionNums);
							adapter.notifyDataSetChanged();
						}
						// Returning false keeps the list's default expand and collapse behaviour.
						return false;
					}
				});
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.lanveria_kefu_id_comment_submit:
				submitComment();
				break;
			case R.id.lanveria_kefu_id_pick_picture_btn_comment:
			// Tapping the preview opens the picker again, so the shown picture can be replaced.
			case R.id.lanveria_kefu_id_picture_show_comment:
				pickPicture();
				break;
			}
		}
	};

	/**
	 * The picker starts only when the permission helper returns true and some app can handle
	 * ACTION_PICK for images. The chosen image comes back in onActivityResult under the same
	 * request code.
	 */
	private void pickPicture() {
		if (PermissionUtils.requestPermissionIfNeeded(getActivity(), this,
				"android.permission.READ_EXTERNAL_STORAGE", Constant.REQUEST_IMAGE_ACTIVITY_REQUEST_CODE)) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			PackageManager packageManager = getActivity().getPackageManager();
			if (intent.resolveActivity(packageManager) != null) {
				startActivityForResult(intent, Constant.REQUEST_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		}
	}

	private boolean hasText(String text) {
		return !TextUtils.isEmpty(text);
	}

	// 提交回复
	private void submitComment() {

		// Builds a fresh AdviceDomain instead of reusing adviseData, so the draft object is left
		// untouched. The contact field the mode does not use is sent as an empty string, and only
		// uploaded URLs are sent, not local paths. The progress dialog cannot be cancelled and is
		// closed by the callback.
		final AdviceDomain adviceData = new AdviceDomain();
		adviceData.setContent(contentEdit.getText().toString().trim());
		adviceData.setAdviseType(AdviseType.fromLabel(this.typeLayout.getEidtText()
				.getText().toString()).getCode());
		if (phoneMode) {
			adviceData.setPhone(this.contactLayout.getText().toString()
					.trim());
			adviceData.setMail("");
		} else {
			adviceData.setMail(this.contactLayout.getText().toString()
					.trim());
			adviceData.setPhone("");
		}
		adviceData.setAdvisePics(new JSONArray(uploadedPics).toString());
		final ProgressDialog progress = ProgressDialog.show(
				getActivity(), "",
				getString(R.string.lanveria_kefu_submiting), true, false);

		uploader.submitAdvice(adviceData,new StringCallback() {

			public void handleResponse(String response) {
				Log.d("MenuFragment", "submitUserAdvise onResponse:" + response);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(response);
					// A missing code reads as -1, so only an explicit {"code":0} counts as
					// success.
					int code = jsonObject.optInt("code", -1);
					String desc = jsonObject.optString("desc", "");
					if (code == 0) {
						Log.d("MenuFragment", "submitUserAdvise success desc="
								+ desc);
						progress.dismiss();
						// The order matters: the form is reset, the refresh flag is set, and then
						// page 1 is selected, so its listener sees the flag and reloads the
						// history.
						resetForm();
						((BaseComponentActivity) getActivity())
								.setNeedRefreshHistory(true);
						((BaseComponentActivity) getActivity()).setCurrentPage(1);
					} else {
						// A non-zero code and a parse failure both go to onError, which closes the
						// dialog and shows the failure toast.
						onError(null, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
					onError(null, e);
				}
			}

			@Override
			public void onError(Call request, Exception e) {
				Log.d("MenuFragment", "submitUserAdvise onError:" + e);
				progress.dismiss();
				Toast.makeText(getActivity(),
						getString(R.string.lanveria_kefu_submit_complain_fail),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onResponse(Object t) {
				handleResponse((String)t);
			}
		}, getActivity());
	}

	private void resetForm() {
		// The next advice starts without this one's draft and pictures.
		adviseData = new AdviceDomain();
		// Lists are cleared in place, and exist only on the page 0 instance.
		uploadedPics.clear();
		tmpPicPaths.clear();
		contentEdit.setText("");
		typeLayout.setEditText("");
		contactLayout.setEditText("");
		submitButton.setEnabled(false);
		submitButton.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
		pictureLayout.setVisibility(View.GONE);
		screenshotLayout.setVisibility(View.VISIBLE);
		// The setText calls above trigger saveDraft while the form is only partly cleared, which
		// can store a draft again. Writing the empty draft last overwrites whatever those saves
		// stored.
		if (getActivity() != null) {
			Log.d("MenuFragment", "----------clearState comment history:");
			LocalStore.saveAdviceDraft(getActivity(), "");
		}
	}

	/**
	 * Any contact type other than "phone", including null, selects mail mode.
	 */
	private void loadUserType() {
		phoneMode = "phone".equals(Conversation
                .getActiveInstance().getConfig().getContactType());
	}

	/**
	 * Shared by the contact input listener, the type picker and a successful upload, so every
	 * change saves the draft and updates the button in the same way.
	 */
	public void refreshSubmitState() {
		if (saveDraft()) {
			this.submitButton.setEnabled(true);
			this.submitButton.setBackgroundResource(R.drawable.lanveria_kefu_submit_click);
		} else {
			this.submitButton.setEnabled(false);
			this.submitButton.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
		}
	}

	/**
	 * The first decode reads only the image bounds (inJustDecodeBounds), to get the size without
	 * loading pixels. The size is divided by the sample size from ImageUtils; for example, a
	 * sample size of 4 on a 1200x900 image resizes it to 300x225. Picasso opens the URI itself,
	 * applies the EXIF rotation of the file and skips its memory cache. The URI is recorded only
	 * when the stream opened.
	 */
	public void showPickedPicture(Uri picUri, File iconFile) {
		InputStream inputStream = null;
		try {
			inputStream = getActivity().getContentResolver()
					.openInputStream(picUri);
			android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream, null, options);

			int inSampleSize = ImageUtils.calculateInSampleSize(options,
					300, 300);

			int exifRotation = ImageUtils.getExifRotation(iconFile
					.getAbsolutePath());
			Picasso.with(getActivity()).load(picUri)
					.placeholder(R.drawable.lanveria_kefu_panel_pic_icon)
					.resize(options.outWidth / inSampleSize,
							options.outHeight / inSampleSize)
					.rotate(exifRotation)
					.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
					.into(pictureView);

			setLastPicUrl(picUri.toString());
			addTmpPicPath(picUri.toString());

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Called by the contact layout on each edit.
	 */
	@Override
	public void onInputChanged(Editable editable) {
		refreshSubmitState();
	}

	public void setLastPicUrl(String lastPicUrl) {
		this.lastPicUrl = lastPicUrl;
	}

	/**
	 * Builds one group and one child per history item at the same index. The group holds the
	 * summary and unread state, and the child holds the details and replies. An empty latest reply
	 * is shown as the default reply text.
	 */
	public void showHistory(List<AdviceHistoryDomain> list) {
		List<CommentGroup> groups = new ArrayList<CommentGroup>();
		List<CommentChild> childs = new ArrayList<CommentChild>();

		for (AdviceHistoryDomain adviseReplayData : list) {
			CommentGroup group = new CommentGroup();
			CommentChild child = new CommentChild();
			group.setContent(adviseReplayData.getContent());
			group.setClock(adviseReplayData.getClock());
			child.setTitle(adviseReplayData.getAdviseType());
			child.setPhone(adviseReplayData.getPhone());
			child.setEmail(adviseReplayData.getMail());
			child.setClientId(adviseReplayData.getClientId());
			child.setId("" + adviseReplayData.getId());
			child.setContent(adviseReplayData.getContent());
			child.setReply(adviseReplayData.getReply());
			child.setClock((adviseReplayData.getClock()));
			child.setReplies((adviseReplayData.getReplies()));
			String replyStr = adviseReplayData.getLatestReply();
			if (TextUtils.isEmpty(replyStr)) {
				replyStr = getString(R.string.lanveria_kefy_mqtt_menu_replay_default);
			}
			child.setLatestReply(replyStr);
			if (!TextUtils.isEmpty("" + adviseReplayData.getUnreadCount())) {
				group.setUnreadCount(adviseReplayData.getUnreadCount());
			}
			group.setUnread(adviseReplayData.isUnread());
			groups.add(group);
			childs.add(child);
		}
		// Replaces the adapter's data with the new groups and children.
		adapter.updateData(groups, childs, false);
	}

	/**
	 * Fetches the history and rebuilds the list. With isNotify false, which is the first load, the
	 * unread total is pushed to the activity badge. With true, which is a refresh after a submit,
	 * the adapter is notified instead. Items that fail to parse are skipped one by one, and the
	 * rest are sorted by descending id.
	 */
	public void loadHistory(final boolean isNotify) {

		uploader.obtainUserAdviceHistory(0,50,new StringCallback() {

			public void handleResponse(String response) {

				Log.d("MenuFragment", "obtainUserAdviceHistroy success isNotify="
						+ isNotify + ";data=" + response);

				if (getActivity() == null) {
					Log.d("MenuFragment", "------------requireData activity is null");
					return;
				}
				JSONArray data = null;
				try {
					if (!TextUtils.isEmpty(response)) {
						JSONObject jsonObject = null;
						jsonObject = new JSONObject(response);

						int result = jsonObject.optInt("code", -1);
						if (result == 0) {
							data = jsonObject.optJSONArray("data");
							// The adapter is cleared only when a data array came back, so an empty
							// array leaves an empty list and skips showHistory.
							if (data != null && getActivity() != null) {
								adapter.clearData();
								Log.d("MenuFragment",
										"obtainUserAdviceHistroy lastCount : data.length()："
												+ data.length());
								int len = data.length();
								if (len > 0) {
									List<AdviceHistoryDomain> historyList = new LinkedList<AdviceHistoryDomain>();
									List<Map<Pair<Integer, String>, Boolean>> mapList = new ArrayList<Map<Pair<Integer, String>, Boolean>>();
									Map<Integer,Integer> groupAdditionReplyMap = new HashMap<>();
									JSONArray replies = null;
									int repliesNums;
									for (int i = 0; i < len; i++) {
										try {
											JSONObject item = data
													.optJSONObject(i);
											String gid = item.optString("gid");
											String clientId = item
													.optString("client_id");
											String gidForAvtar = item
													.optString("gid") ;
											int adviceId = item.optInt("id");
											String content = item.optString("content");
											long timeStamp = item.optLong("clock");
											String lastReply = item
													.optString("reply");

											String email = item.optString("mail");
											String phone = item.optString("phone");
											int advise_type = item
													.optInt("advise_type");
											replies = item
													.optJSONArray("replies");
											// By default an item's last-reply map holds its main
											// reply as not yet read. It is replaced by the
											// manager's map when the item has extra replies.
											Map<Pair<Integer,String>,Boolean> lastReplyMap = new HashMap<Pair<Integer, String>, Boolean>();
											lastReplyMap.put(new Pair<Integer, String>(adviceId,lastReply),false);
											
											// Each item starts with 0 extra replies; the count is
											// replaced once the replies array is parsed.
											groupAdditionReplyMap.put(adviceId,0);
											List addtionReplies = null;
											repliesNums = 0;
											if (replies != null) {
												repliesNums = replies.length();
												Log.d("MenuFragment", "obtainUserAdviceHistroy getAddtionReply : repliesNums："
														+ repliesNums);
												if (repliesNums > 0) {
													addtionReplies = ((LanveriaKefuCommentsActivity) getActivity())
															.getUnreadMenuManager().parseReplies(repliesNums, replies,false);
													lastReplyMap = ((LanveriaKefuCommentsActivity) getActivity())
															.getUnreadMenuManager().buildLastReplyMap(repliesNums, addtionReplies);
													Log.d("MenuFragment", "get lastReply: " + lastReply);
													groupAdditionReplyMap.put(adviceId,repliesNums);
												}
											}
											mapList.add(lastReplyMap);

											// Unread state depends on the id, the main reply text
											// and the reply count together.
											boolean unread = ((LanveriaKefuCommentsActivity) getActivity())
													.getUnreadMenuManager().isUnread(
															UnreadMenuManager.MenuType.COMMENT,
															String.valueOf(adviceId),
															lastReply,
															repliesNums);

											AdviceHistoryDomain e = new AdviceHistoryDomain.AdviseItemBuilder(gidForAvtar,clientId,gid)
													.id(adviceId)
													.content(content)
													.clock(timeStamp)
													.mail(email).phone(phone)
													.reply(lastReply)
													.unread(unread)
													.adviseType(AdviseType.fromCode(advise_type).toString())
													.replies(addtionReplies)
													.build();

											historyList.add(e);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									// Totals unread entries across all items from the per-item
									// reply maps and the extra-reply counts.
									final int unreadadbleNums = ((LanveriaKefuCommentsActivity) getActivity())
											.getUnreadMenuManager().countUnread(UnreadMenuManager.MenuType.COMMENT,mapList,groupAdditionReplyMap);
									// Compares rhs to lhs, so the sort is descending: ids 3, 7 and
									// 5 come out as 7, 5, 3.
									Collections.sort(historyList,new Comparator<AdviceHistoryDomain>() {

										@Override
										public int compare(AdviceHistoryDomain lhs,AdviceHistoryDomain rhs) {
											int lastId = lhs.getId();
											int curId = rhs.getId();
											return Integer.valueOf(curId).compareTo(lastId);
										}
									});
									// The list is empty only when every item failed to parse.
									if (historyList.size() == 0) {
										Log.d("MenuFragment", "--------obtainComment history size is zero");
										return;
									}
									Log.d("MenuFragment",
											" data.length()："
													+ data.length()
													+ ";unreadadbleNums="
													+ unreadadbleNums);
									if (!isNotify) {
										((LanveriaKefuCommentsActivity) getActivity())
												.setUnreadCount(unreadadbleNums);
									} else {
										adapter.notifyDataSetChanged();
									}
									showHistory(historyList);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(Call request, Exception e) {
				Log.e("MenuFragment", "obtainUserAdviceHistroy failed.");
				e.printStackTrace();
			}

			@Override
			public void onResponse(Object t) {
				handleResponse((String) t);
				
			}
		});
	}

	/**
	 * Validation callback for the form fields. Contact text passes when Constant.isAbroad is set
	 * or it matches the phone or the email pattern. Content must not be empty. Any other field
	 * passes.
	 */
	@Override
	public boolean validateInput(int resourceId, String text) {
		if (resourceId == R.id.bvitem_control_id) {
			if (Constant.isAbroad || isValidPhone(text)
					|| isValidEmail(text)) {
				return true;
			} else {
				return false;
			}
		} else if (resourceId == R.id.lanveria_kefu_id_content_value) {
			return hasText(text);
		} else {
			return true;
		}
	}

	/**
	 * Does nothing on the page 1 instance, where the list is null, and ignores empty paths.
	 */
	public void addTmpPicPath(String picPath) {
		if (this.tmpPicPaths == null) {
			return;
		}
		if (TextUtils.isEmpty(picPath)) {
			return;
		}
		this.tmpPicPaths.add(picPath);
	}

	/**
	 * Keeps a single URL, so a new upload replaces the earlier one.
	 */
	public void setUploadedPic(String uploadedPic) {
		if (this.uploadedPics == null) {
			return;
		}
		if (TextUtils.isEmpty(uploadedPic)) {
			return;
		}
		this.uploadedPics.clear();
		this.uploadedPics.add(uploadedPic);

	}

	public void setPendingUrl(String pendingUrl) {
		this.pendingUrl = pendingUrl;
	}

	public boolean isValidEmail(String source) {
		Pattern emailer = Pattern
				.compile("^[a-zA-Z0-9._%+-]+@(?!.*\\.\\..*)[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}$");
		return emailer.matcher(source).matches();
	}

	/**
	 * Accepts exactly 11 digits that start with 13, 15, 17 or 18. For example "13812345678" passes
	 * and "12812345678" fails.
	 */
	public boolean isValidPhone(String phone) {
		Pattern p = Pattern
				.compile("^((13[0-9])|(15[0-9])|(18[0-9])|(17[0-9]))\\d{8}$");
		return p.matcher(phone).matches();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * Only a successful pick with the picker's request code is handled. The preview layout is
	 * shown before the upload starts, and a failed upload switches it back.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("MenuFragment","onActivityResult ---------requestCode="+requestCode);
		if(requestCode == Constant.REQUEST_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			screenshotLayout.setVisibility(View.GONE);
			pictureLayout.setVisibility(View.VISIBLE);
			uploadPickedImage(data.getData());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}



	/**
	 * uploader and phoneMode are set here, before onCreateView, because both view setups use them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uploader = new ImServiceApi(getActivity());
		pagePosition = getArguments().getInt("position");
		loadUserType();
		Log.d("sample_kefu", "onCreate go in pagePosition=" + pagePosition);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.d("sample_kefu", "onCreateView go in pagePosition=" + pagePosition
				+ ";this=" + this);
		// Each instance builds only its own page; the picture lists are created only for the form
		// page.
		switch (pagePosition) {
		case 0:
			uploadedPics = new ArrayList<String>();
			tmpPicPaths = new ArrayList<String>();
			readyView = inflater.inflate(R.layout.lanveria_kefu_ready_comments,null);
			initReadyView();
			return readyView;

		case 1:
			responseView = inflater.inflate(R.layout.lanveria_kefu_response_listview,null);
			initResponseView();
			return responseView;
		}

		// Any position other than 0 or 1 returns readyView, which is still null at this point.
		return readyView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Opens the type picker when the finger lifts on the type field. Returning false leaves
		// the field's normal touch handling in place.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			switch (v.getId()) {
			case R.id.lanveria_kefu_id_comment_type_value:
				new TypePickerDialog(getActivity(),new TypePickerDialog.OnTypeSelectedListener() {
							@Override
							public void onTypeSelected(String type) {
								Log.i("MenuFragment","getType=" + type);
								typeLayout.getEidtText().setText(type);
								refreshSubmitState();
							}
						}).show();
				break;
			}
		}
		return false;
	}


	/**
	 * Uploads the picked file and shows its preview right away, without waiting for the result. On
	 * success the URL is FILE_UPLOAD_HOST followed by the returned "file" path; it replaces the
	 * stored upload, and refreshSubmitState saves the draft. If the file is missing or there is no
	 * uploader, only the placeholder icon is shown.
	 */
	private void uploadPickedImage(Uri uri) {
		final File file = ImageUtils.getFileFromUri(getContext(),uri);
		if(file == null|| !file.exists() || uploader == null) {
			Picasso.with(getActivity()).load(R.drawable.lanveria_kefu_panel_pic_icon).into(pictureView);
			return;
		}
		final ProgressDialog progress = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.lanveria_kefu_submiting),true, false);
		uploader.uploadAvatarImage(file, new StringCallback() {

			public void handleResponse(String response) {
				Log.e("MenuFragment","uploadAppointImage onResponse:" + response);
				// Results that arrive after the fragment has lost its activity are dropped.
				if (getActivity() == null) {
					Log.d("MenuFragment","------------uploadInformPicture activity is null");
					return;
				}
				progress.dismiss();
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(response);

					int result = jsonObj.optInt("code", -1);
					if (result == 0) {
						String data = jsonObj.optString("file");
						String msg = jsonObj.optString("desc");
						Log.d("MenuFragment","uploadAppointImage onResponse desc:" + msg
								+ ";fileShortPath=" + data);
						if (!TextUtils.isEmpty(data)) {
							String fileUrl = Constant.FILE_UPLOAD_HOST
									+ data;
							setPendingUrl(fileUrl);
							setUploadedPic(fileUrl);
							refreshSubmitState();
							return;
						} else {
							Log.e("MenuFragment",
									"uploadAppointImage filename is empty:");
						}
					} else {
						Log.e("MenuFragment",
								"uploadAppointImage return code :"
										+ result);
					}
					// Reached when the code is non-zero or the file name is empty; both are
					// treated as a failed upload.
					onError(null,null);

				} catch (JSONException e) {
					Log.e("MenuFragment",
							"uploadAppointImage onError:"
									+ e.getMessage());
					onError(null,null);
					return;
				}

			}

			@Override
			public void onError(Call request, Exception e) {
				Log.e("MenuFragment", "uploadAppointImage onError:" + e);
				progress.dismiss();
				String uploadFailed = getActivity().getResources()
						.getString(R.string.lanveria_kefu_inform_upload_picture_failed);
				Toast.makeText(getActivity(), uploadFailed, Toast.LENGTH_SHORT).show();
				// After a failed upload the picker button is shown again; an earlier uploaded URL
				// stays in uploadedPics.
				screenshotLayout.setVisibility(View.VISIBLE);
				pictureLayout.setVisibility(View.GONE);

			}

			@Override
			public void onResponse(Object t) {
				handleResponse((String) t);
			}
		});
		showPickedPicture(uri, file);
	}

}
