/*
 * Runs a two-page report screen inside a ViewPager: page 0 is a form for filing a report with an
 * optional screenshot, and page 1 lists past reports with their replies. Every form change (text
 * watcher, input listener, type dialog, finished upload) calls refreshSubmitButton. That runs
 * isFormValid, which both enables submit and saves the draft `report` to LocalStore; initReadyView
 * reads that draft back on the next creation. Picking a picture goes from permission, to the
 * picker, to onActivityResult and loadPicture, which uploads while showPicture previews. A
 * successful submit clears the form and moves to page 1, where requestHistory fills the adapter
 * and unread counts come from the activity's UnreadMenuManager.
 */
package com.lanveria.customer.service.inform;

import android.Manifest;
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
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.adapter.ExpandedInformAdapter;
import com.lanveria.customer.service.model.CommentChild;
import com.lanveria.customer.service.model.CommentGroup;
import com.lanveria.customer.service.complain.DateDialog;
import com.lanveria.customer.service.model.InformHistoryDomain;
import com.lanveria.customer.service.model.ReportDomain;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.DeviceUtils;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanveriaKefuInformViewPagerFragment extends Fragment implements View.OnTouchListener,
		LanveriaValiditedItemLayout.InputListener {
	/**
	 * Read from the arguments in onCreate: 0 builds the form, 1 builds the history list.
	 */
	private int position = 0;
	private ExpandedInformAdapter adapter;
	private ExpandableListView listView = null;

	/**
	 * Static, so every instance shares the mode from the most recent newInstance call;
	 * initResponseView hands it to the adapter.
	 */
	private static int listMode;

	/**
	 * 准备举报的相关控件
	 **/
	private LanveriaValiditedItemLayout idLayout;
	private LanveriaValiditedItemLayout typeLayout;
	private LanveriaValiditedItemLayout timeLayout;
	private EditText contentEditText;
	private RelativeLayout screenshotPlaceholder;
	private RelativeLayout screenshotContainer;
	private ImageButton pickPictureButton;
	private ImageView pictureView;
	private Button submitButton;

	private TextView pickTipView;

	private View readyView;
	private View responseView;

	private ImServiceApi uploader;
	/**
	 * The same pattern formats dates picked in DateDialog and parses them in validateInput, so
	 * both sides agree.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private String tempPictureUrl;
	private String pictureUrl;//图片实际url
	/**
	 * Holds at most one uploaded URL, because setPicturePath clears before adding; tmpPicturePaths
	 * holds local content URIs, appended on each preview. Both exist only on the form page and
	 * stay null elsewhere, which the setters check.
	 */
	private List<String> picturePaths = null;
	private List<String> tmpPicturePaths = null;
	/**
	 * Draft built up by isFormValid and saved to LocalStore; the submit click builds its own
	 * ReportDomain instead of sending this one.
	 */
	private ReportDomain report;


	/**
	 * Position goes into the argument bundle and survives recreation; mode is kept only in the
	 * static field.
	 */
	public static LanveriaKefuInformViewPagerFragment newInstance(int position, int mode) {
		LanveriaKefuInformViewPagerFragment f = new LanveriaKefuInformViewPagerFragment();
		Bundle b = new Bundle();
		b.putInt("position", position);
		listMode = mode;
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before any view exists; the upload and submit paths check it for null before
		// use.
		uploader = new ImServiceApi(getActivity());
		position = getArguments().getInt("position");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (getActivity() == null) {
			Log.d("MenuFragment", "inform onCreateView view is null=");
			return null;
		}
		switch (position) {
			case 0:
				readyView = inflater.inflate(R.layout.lanveria_kefu_ready_inform, null);
				picturePaths = new ArrayList<String>();
				tmpPicturePaths = new ArrayList<String>();
				initReadyView();

				// Date mode swaps the id field for the time field; isFormValid and the submit
				// click branch on the same check.
				if (DeviceUtils.isStolenDateMode(getActivity())) {
					idLayout.setVisibility(View.GONE);
					timeLayout.setVisibility(View.VISIBLE);
				} else {
					idLayout.setVisibility(View.VISIBLE);
					timeLayout.setVisibility(View.GONE);
				}
				return readyView;
			case 1:
				responseView = inflater.inflate(R.layout.lanveria_kefu_response_listview, null);
				initResponseView();
				return responseView;
			default:
				return readyView;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * 选择图片
	 */
	private void pickPicture() {
		// One code serves as both the permission request code and the activity request code, so
		// onRequestPermissionsResult and onActivityResult both match on it.
		int permissionCode = Constant.REQUEST_IMAGE_ACTIVITY_REQUEST_CODE;
		boolean permissionGranted = PermissionUtils.requestPermissionIfNeeded(getActivity(), this,
				Manifest.permission.READ_EXTERNAL_STORAGE, permissionCode);
		// When the permission is not yet granted, nothing opens here; onRequestPermissionsResult
		// calls this method again after the user grants it.
		if (permissionGranted) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			// With no app able to handle the pick, the tap does nothing.
			if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
				startActivityForResult(intent, permissionCode);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("MenuFragment", "onActivityResult ---------requestCode=" + requestCode);
		// Only a completed pick counts; cancelling leaves the form as it was. The preview area is
		// shown first, and loadPicture puts the placeholder back if the file can't be read.
		if (requestCode == Constant.REQUEST_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			screenshotPlaceholder.setVisibility(View.GONE);
			screenshotContainer.setVisibility(View.VISIBLE);
			loadPicture(data.getData());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case Constant.REQUEST_IMAGE_ACTIVITY_REQUEST_CODE: {
				// An empty result array, as when the request is interrupted, is treated as a
				// denial.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					pickPicture();
				}
				break;
			}
		}
	}

	/**
	 * 显示图片
	 */
	public void showPicture(Uri uri, File file) {
		InputStream in = null;
		try {
			in = getActivity().getContentResolver().openInputStream(uri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode reads the width and height without allocating a bitmap; the
			// stream is then closed in finally.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			// The preview is scaled down by the sample size: if it comes back as 4, a 1200×1600
			// image is resized to 300×400.
			int sampleSize = ImageUtils.calculateInSampleSize(options, 300, 300);
			// The EXIF rotation of the file is applied so the preview is upright.
			int angle = ImageUtils.getExifRotation(file.getAbsolutePath());
			Picasso.with(getActivity())
					.load(uri)
					.placeholder(R.drawable.lanveria_kefu_panel_pic_icon)
					.resize(options.outWidth / sampleSize, options.outHeight / sampleSize)
					.rotate(angle)
					.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
					.into(pictureView);
			// The URI is recorded only on success, so isFormValid can store it for a later
			// restore; the return still runs the finally block. If the URI can't be opened, the
			// stack trace is printed and nothing is recorded.
			setTempPictureUrl(uri.toString());
			addTmpPicture(uri.toString());
			return;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Uploads the picked file and shows the local preview right away, without waiting for the
	 * upload. Without a readable file, the placeholder shows again and no picture counts as given.
	 */
	private void loadPicture(final Uri uri) {
		// Needs a resolvable, existing file and an uploader; otherwise the else branch restores
		// the placeholder.
		final File file = ImageUtils.getFileFromUri(getContext(), uri);
		if (file != null && file.exists() && uploader != null) {
			// Not cancelable by the user, so the dialog stays up until a callback dismisses it.
			final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "",
					getActivity().getResources().getString(R.string.lanveria_kefu_submiting), true, false);
			uploader.uploadAvatarImage(file, new StringCallback() {
				@Override
				public void onResponse(String response) {
					Log.e("MenuFragment", "uploadAppointImage onResponse:" + response);
						// After the fragment is detached the callback returns at once and touches
						// no views.
						if(getActivity()==null){
							Log.d("MenuFragment", "------------uploadInformPicture activity is null");
							return;
						}
						progressDialog.dismiss();
						try {
							JSONObject data = new JSONObject(response);
							// A missing code defaults to -1 and counts as a failure.
							int code = data.optInt("code", -1);
							if (code == 0) {
								String fileShortPath = data.optString("file");
								String desc = data.optString("desc");
								Log.d("MenuFragment", "uploadAppointImage onResponse desc:" + desc + ";fileShortPath=" + fileShortPath);
								if (!TextUtils.isEmpty(fileShortPath)) {
									// The full URL is the upload host plus the returned short
									// path; refreshSubmitButton then saves the draft with it.
									String filename = Constant.FILE_UPLOAD_HOST + fileShortPath;
									setPictureUrl(filename);
									setPicturePath(filename);
									refreshSubmitButton();
								} else {
									Log.e("MenuFragment", "uploadAppointImage filename is empty:");
									// Each failure is routed through onError with null arguments,
									// which dismisses the dialog, shows the failure message and
									// brings back the placeholder.
									onError(null, null);
								}
							} else {
								Log.e("MenuFragment", "uploadAppointImage return code :" + code);
								onError(null, null);
							}
						} catch (JSONException e) {
							Log.e("MenuFragment", "uploadAppointImage onError:" + e.getMessage());
							progressDialog.dismiss();
							String toastStr = getActivity().getResources().getString(R.string
									.lanveria_kefu_inform_upload_picture_failed);
							Toast.makeText(getActivity(), toastStr, Toast.LENGTH_SHORT);
							onError(null, null);
						}

				}

				@Override
				public void onError(Call call, Exception e) {
					Log.e("MenuFragment", "uploadAppointImage onError:" + e);
					if(getActivity()==null){
						return;
					}
					progressDialog.dismiss();

					String toastStr = getActivity().getResources().getString(R.string
							.lanveria_kefu_inform_upload_picture_failed);
					Toast.makeText(getActivity(), toastStr, Toast.LENGTH_SHORT).show();
					// Hiding the screenshot container makes isFormValid stop counting a picture as
					// given.
					screenshotPlaceholder.setVisibility(View.VISIBLE);
					screenshotContainer.setVisibility(View.GONE);
				}
			});
			// 先显示本地显示图片
			showPicture(uri, file);
		} else {
			Picasso.with(getActivity()).load(R.drawable.lanveria_kefu_panel_pic_icon).into(pictureView);
			screenshotPlaceholder.setVisibility(View.VISIBLE);
			screenshotContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * 获取举报记录
	 */
	private void requestHistory(final boolean read) {
		// read is false on the first load, which pushes the unread count to the activity;
		// page-select refreshes pass true and leave the count alone.
		uploader.obtainUserInformHistory(0, 50, new StringCallback() {
			@Override
			public void onResponse(String response) {
				if(getActivity()==null){
					Log.d("MenuFragment", "------------requireData activity is null");
					return;
				}
				try {
					// An empty body leaves whatever the list already shows.
					if (TextUtils.isEmpty(response)) {
						return;
					}
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.optInt("code", -1);
					if (code == 0) {
						JSONArray data = jsonObject.optJSONArray("data");
						if (data == null || getActivity() == null) {
							return;
						}
						// Cleared before parsing, so an empty data array leaves the list empty and
						// shows the empty view.
						adapter.clearData();
						int length = data.length();
						if (length > 0) {
							List<InformHistoryDomain> list = new LinkedList<InformHistoryDomain>();
							List<Pair<Integer, String>> unreadables = new ArrayList<Pair<Integer, String>>();//举报的id与回复，用于统计未读数
							for (int i = 0; i < length; i++) {
								// Each entry is parsed in its own try, so one bad entry is skipped
								// and the rest are kept.
								try {
									JSONObject obj = data.optJSONObject(i);
									String avatarGid = obj.optString("gid");
									String clientId = obj.optString("client_id");
									String gid = obj.optString("gid");
									int history_id = obj.optInt("id");
									String report_mid = obj.optString("report_mid");
									String report_data = obj.optString("report_data");
									int report_type = obj.optInt("report_type");
									String report_content = obj.optString("report_content");
									String report_pics = obj.optString("report_pics");
									long clock = obj.optLong("clock");
									String reply = obj.optString("reply");

									// Every entry's id and reply go into the unread count, whether
									// or not its own unread check succeeded.
									unreadables.add(new Pair<Integer, String>(history_id, reply));
									boolean unread = ((LanveriaKefuInformActivity)getActivity()).getUnreadMenuManager().isUnread(UnreadMenuManager.MenuType.
											INFORM, String.valueOf(history_id), reply, 0);
									// In date mode the shown number is the part of report_data
									// before the first space: a value shaped like yyyy-MM-dd HH:mm
									// keeps the yyyy-MM-dd part, and a value with no space keeps
									// report_mid.
									if (DeviceUtils.isStolenDateMode(getActivity())) {
										// 日期模式下只取日期部分代替举报ID显示
										if (!TextUtils.isEmpty(report_data) && report_data.trim().indexOf(" ") != -1) {
											report_mid = report_data.trim().substring(0, report_data.trim().indexOf(" "));
										}
									}
									list.add(new InformHistoryDomain
											.Builder(avatarGid, clientId, gid)
											.id(history_id)
											.reportMid(report_mid)
											.reportType(InformTypeResolver.fromCode(report_type).toString())
											.reportContent(report_content)
											.reportPics(report_pics)
											.clock(clock)
											.reply(reply)
											.unread(unread)
											.build());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							int unreadNums = ((LanveriaKefuInformActivity)getActivity()).getUnreadMenuManager().countUnread(UnreadMenuManager.MenuType
									.INFORM, unreadables);

							// Sorted by id, highest first: ids 7, 12, 3 come out as 12, 7, 3.
							Collections.sort(list, new Comparator<InformHistoryDomain>() {

								@Override
								public int compare(InformHistoryDomain lhs, InformHistoryDomain rhs) {
									Integer left = lhs.getId();
									Integer right = rhs.getId();
									return right.compareTo(left);
								}
							});


							// Empty only when every entry failed to parse; the list then stays
							// cleared and no count is pushed.
							if (list.size() == 0) {
								Log.d("MenuFragment", "--------obtainInform history size is zero");
								return;
							}
							Log.d("MenuFragment", "lastCount : data.length()" +
									"：" + data.length() + ";unreadadbleNums=" + unreadNums);
							if (!read) {
								((LanveriaKefuInformActivity)getActivity()).setUnreadCount(unreadNums);
							}
							showHistory(list);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onError(Call call, Exception e) {
				Log.e("MenuFragment", "obtainUserInformHistroy failed.");
				e.printStackTrace();
			}
		});
	}

	/**
	 * 初始化准备举报页面
	 */
	private void initReadyView() {
		// The three validated fields live inside the item view; the other views are looked up on
		// the whole page.
		View view = readyView.findViewById(R.id.lanveria_kefu_inform_item);
		idLayout = (LanveriaValiditedItemLayout) view.findViewById(R.id.lanveria_kefu_id_inform_id_value);
		typeLayout = (LanveriaValiditedItemLayout) view.findViewById(R.id.lanveria_kefu_id_inform_type_select_layout);
		timeLayout = (LanveriaValiditedItemLayout) view.findViewById(R.id.lanveria_kefu_id_inform_time_value);

		screenshotContainer = (RelativeLayout) readyView.findViewById(R.id.lanveria_kefu_id_screenshot_picture);
		contentEditText = (EditText) readyView.findViewById(R.id.lanveria_kefu_id_inform_content);
		screenshotPlaceholder = (RelativeLayout) readyView.findViewById(R.id.lanveria_kefu_id_screenshot);
		pickPictureButton = (ImageButton) readyView.findViewById(R.id.lanveria_kefu_id_pick_picture_btn);
		pictureView = (ImageView) readyView.findViewById(R.id.lanveria_kefu_id_picture_show);
		submitButton = (Button) readyView.findViewById(R.id.lanveria_kefu_id_inform_submit);
		pickTipView = (TextView) readyView.findViewById(R.id.lanveria_kefu_id_pick_picture_tip);

		contentEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		pickTipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

		pickPictureButton.setOnClickListener(clickListener);
		submitButton.setOnClickListener(clickListener);
		pictureView.setOnClickListener(clickListener);

		// The type field gets only a touch listener, since its text comes from TypeDialog, whose
		// callback refreshes the button. The time field also gets a touch listener so a tap opens
		// DateDialog.
		idLayout.setInputListener(this);
		typeLayout.getEidtText().setOnTouchListener(this);
		timeLayout.setInputListener(this);
		timeLayout.getEidtText().setOnTouchListener(this);
		contentEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				refreshSubmitButton();
			}
		});
		try {
			if (DeviceUtils.isStolenDateMode(getActivity())) {
				pickTipView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A fresh draft is created before the restore, so values from an earlier instance can't
		// leak in.
		report = new ReportDomain();

		// The record is the JSON text isFormValid saved from report.toString(); any parse error
		// falls to the catch below.
		String informRecord = LocalStore.getInformRecord(getActivity());
		Log.d("MenuFragment", "-------inform---reset value is history:" + informRecord);
		if (!TextUtils.isEmpty(informRecord)) {
			try {
				JSONObject obj = new JSONObject(informRecord);
				String report_mid = obj.optString("report_mid");
				String report_data = obj.optString("report_data");
				int report_type = obj.optInt("report_type");
				String report_content = obj.optString("report_content");
				String report_pics = obj.optString("report_pics");
				String report_tmp_pics = obj.optString("report_tmp_pics");
				// The uploaded url goes with the restored preview, so it is sent again.
				if (!TextUtils.isEmpty(report_pics))
					setPicturePath(new JSONArray(report_pics).optString(0));
				idLayout.setEditText(report_mid);
				timeLayout.setEditText(report_data);
				InformTypeResolver type = InformTypeResolver.fromCode(report_type);
				// OTHER is put in as a hint only, so the type field's text stays empty.
				if (type == InformTypeResolver.OTHER) {
					typeLayout.getEidtText().setHint(type.toString());
				} else {
					typeLayout.setEditText(type.toString());
				}
				contentEditText.setText(report_content);

				if (!TextUtils.isEmpty(report_tmp_pics)) {
					JSONArray jsonArray = new JSONArray(report_tmp_pics);
					int length = jsonArray.length();
					screenshotPlaceholder.setVisibility(View.GONE);
					screenshotContainer.setVisibility(View.VISIBLE);
					// Each saved local URI is previewed again, and showPicture re-adds it to
					// tmpPicturePaths. A missing file shows the placeholder, and a later file does
					// not switch it back, because showPicture never changes visibility.
					for(int i=0;i<length;i++){
						Uri uri=Uri.parse(jsonArray.getString(i));
						File file = ImageUtils.getFileFromUri(getContext(), uri);
						if (file != null && file.exists()) {
							// 先显示本地显示图片
							showPicture(uri, file);
						} else {
							screenshotPlaceholder.setVisibility(View.VISIBLE);
							screenshotContainer.setVisibility(View.GONE);
						}
					}
				} else {
					screenshotPlaceholder.setVisibility(View.VISIBLE);
					screenshotContainer.setVisibility(View.GONE);
				}

			} catch (Exception e) {
				screenshotPlaceholder.setVisibility(View.VISIBLE);
				screenshotContainer.setVisibility(View.GONE);
				Log.d("MenuFragment", "-----inform-----reset value is error:" + e.getMessage());
			}
		}
		// Recomputes the button and re-saves the draft from the restored state.
		refreshSubmitButton();
	}

	private void initResponseView() {
		listView = (ExpandableListView) responseView.findViewById(R.id
				.lanveria_kefu_id_inform_listview);
		listView.setEmptyView(responseView.findViewById(R.id.layout_show_upfloor));

		listView.setGroupIndicator(null);//去掉默认带的箭头
		// Starts empty; requestHistory fills it through showHistory.
		adapter = new ExpandedInformAdapter(getActivity(), null, null, listMode);
		listView.setAdapter(adapter);

		// The first load passes false so the activity gets the unread count.
		requestHistory(false);

		((LanveriaKefuInformActivity)getActivity()).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (position == 1 ) {
					((LanveriaKefuInformActivity)getActivity()).updateUnreadHint((LanveriaKefuInformActivity) getActivity(),
							false);
					if (((LanveriaKefuInformActivity)getActivity()).needRefreshHistory()) {
						requestHistory(true);
						((LanveriaKefuInformActivity)getActivity()).setNeedRefreshHistory(false);
					}
					((LanveriaKefuInformActivity)getActivity()).setUnreadCount(0);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// showHistory builds exactly one child per group, so child 0 is the group's only
				// child.
				CommentChild child = (CommentChild) adapter.getChild(groupPosition, 0);
				CommentGroup group = (CommentGroup) adapter.getGroup(groupPosition);
				if (group.isUnread()) {
					group.setUnread(false);
					((LanveriaKefuInformActivity)getActivity()).getUnreadMenuManager().markRead(UnreadMenuManager.MenuType.
							INFORM, child.getId(), child.getReply(), 0);
					adapter.notifyDataSetChanged();
				}
				// Returning false lets the list still expand or collapse the group.
				return false;
			}
		});
	}

	/**
	 * 提交用户举报数据
	 *
	 * @param domain
	 */
	protected void submitInform(ReportDomain domain) {
		// Does nothing when uploader is null; the dialog can't be cancelled and is dismissed only
		// in the callbacks.
		Log.d("MenuFragment", "submitUserInformData domain=" + domain);
		if (uploader != null) {
			final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "",
					getString(R.string.lanveria_kefu_submiting), true, false);
			uploader.submitReport(domain, new StringCallback() {
				@Override
				public void onResponse(String response) {
					Log.d("MenuFragment", "submitUserInform onResponse:" + response);
					if(getActivity()==null){
						return;
					}
					progressDialog.dismiss();
					try {
						JSONObject data = new JSONObject(response);
						int code = data.optInt("code", -1);
						String desc = data.optString("desc", "");
						// On success the form is cleared, the history is flagged for reload, and
						// the pager moves to page 1, where the page listener does the reload. A
						// non-zero code only dismisses the dialog and keeps the form.
						if (code == 0) {
							Log.d("MenuFragment", "submitUserInform success desc=" + desc);
							resetForm();
							((LanveriaKefuInformActivity)getActivity()).setNeedRefreshHistory(true);
							((LanveriaKefuInformActivity)getActivity()).setCurrentPage(1);
						}
					} catch (Exception e) {
						Log.e("MenuFragment", "submitUserInformData onError:" + e.getMessage());
						String toastStr = getActivity().getResources().getString(R.string.lanveria_kefu_inform_submit_failed);
						Toast.makeText(getActivity(), toastStr, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onError(Call call, Exception e) {
					Log.d("MenuFragment", "submitUserAppeal onError:" + e);
					if(getActivity()==null){
						return;
					}
					progressDialog.dismiss();
					String toastStr = getActivity().getResources().getString(R.string.lanveria_kefu_inform_submit_failed);
					Toast.makeText(getActivity(), toastStr, Toast.LENGTH_SHORT).show();
				}
			}, getActivity());
		}
	}

	/**
	 * 重置表单
	 */
	private void resetForm() {
		// The next report starts without this one's draft, time and pictures.
		report = new ReportDomain();
		// Clearing the fields fires the text listeners, which save the draft again, so clearing
		// the stored record must come last, as it does.
		picturePaths.clear();
		tmpPicturePaths.clear();
		timeLayout.setEditText("");
		idLayout.setEditText("");
		typeLayout.setEditText("");
		submitButton.setEnabled(false);
		contentEditText.setText("");
		submitButton.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
		screenshotPlaceholder.setVisibility(View.VISIBLE);
		screenshotContainer.setVisibility(View.GONE);
		if (getActivity() != null) {
			Log.d("MenuFragment", "----------clearState inform history:");
			LocalStore.saveInformRecord(getActivity(), "");
		}
	}

	/**
	 * 表单必填项都有效且内容不为空时才可提交；只要有输入就记录到本地
	 */
	private boolean isFormValid() {
		// The form is valid only when content is non-empty and every required field passed: the
		// type, plus the id in normal mode or the time in date mode. In normal mode, the type
		// matching the activity's screenshot-required type also needs a visible screenshot.
		// Example: date mode with a valid type, a valid time and the content "abc" returns true.
		boolean valid = false;
		boolean changed;
		// Setters run only for valid fields, so an earlier value stays in the draft after its
		// field turns invalid.
		if (typeLayout.isValid()) {
			report.setReportType(InformTypeResolver.fromText(typeLayout.getText().toString()).getCode());
			changed = true;
		} else {
			changed = false;
		}
		boolean fieldsValid = changed;
		if (!DeviceUtils.isStolenDateMode(getActivity())) {
			if (idLayout.isValid()) {
				report.setReportMid(idLayout.getText().toString());
				changed = true;
			} else {
				fieldsValid = false;
			}
			if (((LanveriaKefuInformActivity)getActivity()).getScreenshotRequiredType().equals
					(typeLayout.getText().toString()) && screenshotContainer.getVisibility() !=
					View.VISIBLE) {
				fieldsValid = false;
			}
		} else if (timeLayout.isValid()) {
			report.setReportData(timeLayout.getText());
			changed = true;
		} else {
			fieldsValid = false;
		}
		// Both lists are stored as JSON arrays so initReadyView can restore the preview and the
		// uploaded URL.
		if (screenshotContainer.getVisibility() == View.VISIBLE) {
			report.setReportTmpPics(new JSONArray(tmpPicturePaths).toString());
			report.setReportPics(new JSONArray(picturePaths).toString());
			changed = true;
		}
		if (!TextUtils.isEmpty(contentEditText.getText().toString())) {
			report.setReportContent(contentEditText.getText().toString());
			changed = true;
			valid = fieldsValid;
		}
		// 本地记录输入的信息
		if (changed && getActivity() != null) {
			LocalStore.saveInformRecord(getActivity(), report.toString());
		}
		return valid;
	}

	/**
	 * Public, because dialogs, input callbacks and the upload callback all call it after a change.
	 */
	public void refreshSubmitButton() {
		if (isFormValid()) {
			submitButton.setEnabled(true);
			submitButton.setBackgroundResource(R.drawable.lanveria_kefu_submit_click);
		} else {
			submitButton.setEnabled(false);
			submitButton.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Tapping the preview picks a replacement picture.
			if (id == R.id.lanveria_kefu_id_pick_picture_btn || id == R.id.lanveria_kefu_id_picture_show) {
				pickPicture();
			} else if (id == R.id.lanveria_kefu_id_inform_submit) {
				// Built from the current fields: date mode sends an empty id with the time, normal
				// mode sends the id with an empty time. Pictures are the uploaded URL list,
				// possibly "[]"; local URIs are not sent.
				ReportDomain domain = new ReportDomain();
				String time = "";

				if (DeviceUtils.isStolenDateMode(getActivity())) {
					domain.setReportMid("");
					time = timeLayout.getText().toString();

				} else {
					domain.setReportMid(idLayout.getText().toString());
				}
				domain.setReportData(time);
				InformTypeResolver typeEnum = InformTypeResolver.fromText(typeLayout.getEidtText()
						.getText()
						.toString());
				domain.setReportType(typeEnum.getCode());
				domain.setReportContent(contentEditText.getText().toString());
				domain.setReportPics(new JSONArray(picturePaths).toString());
				submitInform(domain);
			}
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Dialogs open only when the finger lifts; returning false lets the field still handle the
		// touch itself.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int id = v.getId();
			if (id == R.id.lanveria_kefu_id_inform_type_value) {
				new TypeDialog(getActivity(), new TypeDialog.TypeSelectListener() {
					@Override
					public void onTypeSelected(String type) {
						Log.i("MenuFragment", "getType=" + type);
						typeLayout.getEidtText().setText(type);
						refreshSubmitButton();
					}
				}).show();
			} else if (id == R.id.lanveria_kefu_inform_et_stolen_date) {
				new DateDialog(getActivity(), new DateDialog.DateSelectedListener() {
					@Override
					public void onDateSet(Date date) {
						// Formatted with sdf, so validateInput can parse it back.
						timeLayout.setEditText(sdf.format(date));
					}
				}).show();
			}
		}
		return false;
	}

	@Override
	public void onInputChanged(Editable s) {
		refreshSubmitButton();
	}

	/**
	 * Builds one group and one child per record at the same index, which the group click listener
	 * relies on. An empty reply is shown as the default reply text.
	 */
	public void showHistory(List<InformHistoryDomain> domains){
		List<CommentGroup> groups = new ArrayList<>();
		List<CommentChild> childs = new ArrayList<>();

		for (InformHistoryDomain domain : domains) {
			CommentGroup group = new CommentGroup();
			CommentChild child = new CommentChild();

			group.setTitle(domain.getReportType());
			child.setId(domain.getId()+"");
			child.setNum(domain.getReportMid());
			child.setReportType(domain.getReportType());
			child.setContent(domain.getContent());
			child.setPics(domain.getPics());
			String reply = domain.getReply();
			if (TextUtils.isEmpty(reply)) {
				reply = getString(R.string.lanveria_kefy_mqtt_menu_replay_default);
			}

			child.setReply(reply);

			if (!TextUtils.isEmpty(domain.getClock() + "")) {
				group.setClock(domain.getClock());
			}

			group.setUnread(domain.isUnread());

			groups.add(group);
			childs.add(child);
		}
		adapter.updateData(groups, childs, false);
	}

	public void setTempPictureUrl(String url){
		tempPictureUrl=url;
	}

	public void setPictureUrl(String url) {
		pictureUrl=url;
	}

	/**
	 * Keeps only the newest uploaded URL; a null list, as on the history page, or an empty path is
	 * ignored.
	 */
	public void setPicturePath(String path){
		if(picturePaths==null)
			return;
		if(TextUtils.isEmpty(path))
			return;
		picturePaths.clear();
		picturePaths.add(path);
	}

	/**
	 * Appends without checking duplicates, so picking the same image twice lists it twice.
	 */
	public void addTmpPicture(String path){
		if(tmpPicturePaths==null)
			return;
		if(TextUtils.isEmpty(path))
			return;
		tmpPicturePaths.add(path);
	}
	@Override
	public boolean validateInput(int viewId, String input) {
		// In date mode the time must parse with sdf and not be in the future; a time equal to now
		// passes, and unparseable text fails.
		if (DeviceUtils.isStolenDateMode(getActivity()) && viewId == R.id.lanveria_kefu_id_inform_time_value) {
			try {
				Date date = sdf.parse(input);
				Date now = new Date();
				if (now.before(date)) return false;
				else return true;
			} catch (ParseException e) {
				return false;
			}
		} else if (viewId == R.id.lanveria_kefu_id_inform_id_value) {
			try {
				Long.parseLong(idLayout.getText());
			} catch (NumberFormatException e) {
				return false;
			}
		}

		return true;
	}
}
