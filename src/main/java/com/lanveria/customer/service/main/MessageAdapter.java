/*
 * Feeds a ListView with chat messages. It keeps them in an in-memory list, inflates a row layout
 * for each message's type and direction, and binds text, robot-menu, hint, image and voice rows.
 * Binding a sent message whose status is not yet settled goes through sendMessage. That method
 * saves the message to the local database, shows progress, arms a 30-second timeout and publishes
 * through Conversation. Success, failure or timeout then reaches refreshStatus, which updates the
 * row and its database record and posts a refresh-and-scroll through the Handler. History is paged
 * first from the local database, using the count in messageIds, and then fetched from the network
 * through the hosting activity. Voice playback shares one MediaPlayer and static click and playing
 * flags across rows.
 */
package com.lanveria.customer.service.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseActivity;
import com.lanveria.customer.service.activity.LanveriaImageBrowser;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.ChatType;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.Direct;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.Status;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.Type;
import com.lanveria.customer.service.domain.BoyimProto;
import com.lanveria.customer.service.domain.DaoMaster;
import com.lanveria.customer.service.domain.DaoSession;
import com.lanveria.customer.service.domain.Message;
import com.lanveria.customer.service.domain.MessageDao;
import com.lanveria.customer.service.okhttp.OkHttpUtils;
import com.lanveria.customer.service.okhttp.callback.FileCallBack;
import com.lanveria.customer.service.utils.AvatarLoader;
import com.lanveria.customer.service.utils.AvatarUtils;
import com.lanveria.customer.service.utils.ChatMessageFactory;
import com.lanveria.customer.service.utils.DensityUtils;
import com.lanveria.customer.service.utils.DialogUtils;
import com.lanveria.customer.service.utils.EmojiParser;
import com.lanveria.customer.service.utils.ImServiceApi;
import com.lanveria.customer.service.utils.ImageUtils;
import com.lanveria.customer.service.utils.PermissionUtils;
import com.lanveria.customer.service.utils.TimeUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As the player's error listener, it resets the shared MediaPlayer. As the long-click listener on
 * text and robot rows, it opens the copy popup for the message stored in the view's tag.
 */
public class MessageAdapter extends BaseAdapter implements OnErrorListener,
		OnLongClickListener {
	/**
	 * Static, so it is shared by every adapter instance. onPrepared sets it true and stopVoice
	 * sets it false; a voice click reads it to stop the playing clip before deciding whether to
	 * start another.
	 */
	public static boolean isPlaying = false;
	/**
	 * playVoice sets it false at the start of each clip and the completion listener sets it true.
	 * isSameItemClicked only counts a repeat click while this is false.
	 */
	public static boolean hasPlayCompleted = false;
	/**
	 * Rows in display order; the list position is the row position. addMessage appends at the end,
	 * and history pages are inserted at index 0.
	 */
	List<MqttMessage> messages = null;
	private LayoutInflater inflater;
	private Activity activity;
	private Conversation chatManager;
	private String userId;
	private BaseActivity baseActivity;
	private String peerId;
	private String serviceId;
	/**
	 * Holder of the row whose voice clip is playing, recorded in onPrepared together with
	 * pendingMessage, so that the next voice click can stop that row's animation.
	 */
	private ViewHolder viewHolder;
	/**
	 * Created in the constructor. stopVoice and the completion listener release it and set it to
	 * null, and playVoice creates a new one when it finds null.
	 */
	private MediaPlayer mediaPlayer;
	private MqttMessage pendingMessage;
	/**
	 * Animation of the row that is playing; stopVoice stops it before restoring the static icon.
	 */
	private AnimationDrawable voiceAnimation = null;
	/**
	 * Only stored here and returned by isTimeVisible. Timestamp visibility in getView is decided
	 * from message times.
	 */
	private boolean timeVisible = true;
	private Map<String, Timer> timers = new Hashtable<String, Timer>();
	/**
	 * Starts true. It turns false once a local page comes back short or the remaining rows are
	 * read. After that, loadMore and refreshHistory ask the network instead of the database.
	 */
	private boolean hasMoreHistory = true;
	/**
	 * Number of rows already paged from the end of the local message set. It is reset to 0 when
	 * the remainder is read.
	 */
	private int historyOffset = 0;
	/**
	 * Maps keys 0..n-1 to database ids and is filled once by loadMessageIds. The paging code uses
	 * only its size as the count of stored rows; saveToDb does not add to it.
	 */
	private SparseArray<Long> messageIds = new SparseArray<Long>();
	private DaoMaster daoMaster;
	private DaoSession daoSession;
	private MessageDao messageDao;
	private SQLiteDatabase db;
	/**
	 * The client key from Conversation. Every local query filters the From column on it.
	 */
	private String currentUserIdentity;
	protected PopupWindow copyMenu;
	protected PopupWindow userInfoMenu;
	private ClipboardManager clipboard;
	/**
	 * Read once in the constructor and passed to TimeUtils.formatTime for every timestamp.
	 */
	private boolean realtimeEnabled;
	/**
	 * Daemon Timer created lazily by scheduleTimeout and shared by all send timeouts, so it does
	 * not keep the process alive.
	 */
	private Timer timer;
	/**
	 * Guard that keeps loadMore and refreshHistory from starting a second load. setLoading(true)
	 * raises it, and the onLoaded step of the database tasks lowers it.
	 */
	private boolean loadingHistory;
	/**
	 * Static, like the counter below, so repeated clicks are tracked across all adapters; it holds
	 * the position of the last clicked voice row, with -1 meaning none yet.
	 */
	private static int preClickedPosition = -1;
	private static int itemSameClickedCount = 0;
	/**
	 * Set by onLongClick and read by the copy menu's click handler.
	 */
	private MqttMessage longClickedMessage;
	/**
	 * Used when an image or voice row in RESEND has no upload URL; it must be set through
	 * setFileUploader before such a row is bound.
	 */
	protected ImServiceApi fileUploader;
	/**
	 * Key sent with network history requests. getCacheKey fills it from getLastTime when it is
	 * empty.
	 */
	protected String cacheKey;
	private ChatType chatType;

	/**
	 * Views looked up once for each inflated row and stored as the row's tag. Which fields are set
	 * depends on the message type and the rest stay null. content is a TextView on text rows but a
	 * RelativeLayout on voice rows.
	 */
	public static class ViewHolder {
		ImageView picture;
		ImageView userHead;
		View content;
		TextView lengthLabel;
		ProgressBar sendingProgress;
		ImageView statusIcon;
		TextView userIdLabel;
		TextView sizeLabel;
		ImageView chatStatusButton;
		LinearLayout statusContainer;
		LinearLayout chatContainer;
		ImageView unreadIcon;
		TextView fileName;
		TextView fileSize;
		TextView fileState;
		TextView title;
		LinearLayout linksLayout;
	}

	/**
	 * A Handler made without a Looper argument binds to the thread that constructs the adapter.
	 * Posting through it lets timer and callback threads trigger a refresh (what 0), a scroll to
	 * the last row (what 1) or a scroll to arg1 (what 2).
	 */
	Handler handler = new MessageHandler(this);
	/**
	 * Pending send-timeout task for each message. It is a Hashtable because the timer thread
	 * removes entries while the UI thread adds and cancels them.
	 */
	private Map<MqttMessage, TimerTask> taskMap = new Hashtable<MqttMessage, TimerTask>();

	/**
	 * Holds the adapter through a WeakReference, so messages still queued do not keep the adapter
	 * and its activity alive.
	 */
	private static final class MessageHandler extends Handler {
		private WeakReference<MessageAdapter> adapter;

		public MessageHandler(MessageAdapter adapter) {
			this.adapter = new WeakReference<MessageAdapter>(adapter);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			if (adapter == null) {
				return;
			}
			MessageAdapter ma = adapter.get();
			// Codes 1 and 2 act only when the host is a BaseActivity, since only that type exposes
			// getListView.
			switch (msg.what) {
			case 0:
				notifyAdapter();
				break;
			case 1:
				if (ma.activity instanceof BaseActivity) {
					ListView lv = ((BaseActivity) ma.activity).getListView();
					// Skips the scroll on an empty list, where size minus one would be -1.
					if (ma.messages.size() > 0) {
						lv.setSelection(ma.messages.size() - 1);
					}
				}
				break;
			case 2:
				int position = msg.arg1;
				if (ma.activity instanceof BaseActivity) {
					ListView lv = ((BaseActivity) ma.activity).getListView();
					lv.setSelection(position);
				}
				break;
			}
		}

		/**
		 * Routes code 0 to notifyDataSetChanged on the handler's thread.
		 */
		private void notifyAdapter() {
			if (adapter != null)
				adapter.get().notifyDataSetChanged();
		}
	}

	public void setViewHolder(ViewHolder viewHolder) {
		this.viewHolder = viewHolder;
	}

	public ViewHolder getViewHolder() {
		return viewHolder;
	}

	public void setFileUploader(ImServiceApi fileUploader) {
		this.fileUploader = fileUploader;
	}

	public MqttMessage getPendingMessage() {
		return pendingMessage;
	}

	/**
	 * Leaves the inflater, activity, database and player unset, with messages null so getCount is
	 * 0. Binding rows or sending needs the other constructor.
	 */
	public MessageAdapter() {
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * The order of steps matters. chatManager must exist before initDatabase, which reads its
	 * client key, and before initUserInfoMenu, which reads its config. The inflater must exist
	 * before both menus are inflated. A context that is not an Activity fails at the cast below.
	 */
	public MessageAdapter(Context context, String userId, String peerId,
			String serviceId, ChatType chatType) {
		this.userId = userId;
		this.peerId = peerId;
		this.serviceId = serviceId;
		if (context instanceof BaseActivity) {
			this.baseActivity = (BaseActivity) context;
		} else {
			Log.e("MessageAdapter", "adapter is illegal");
		}
		this.chatManager = Conversation.getInstance(context);
		// Read once, so a later config change does not affect timestamps shown by this adapter.
		this.realtimeEnabled = chatManager.getConfig().isRealtimeEnabled();

		messages = new ArrayList<MqttMessage>();
		inflater = LayoutInflater.from(context);
		activity = (Activity) context;
		this.chatType = chatType;
		mediaPlayer = new MediaPlayer();
		// Registers this adapter's onError, so a playback error resets the player.
		mediaPlayer.setOnErrorListener(this);
		initDatabase();
		initLongClickMenu();
		initUserInfoMenu();
	}

	/**
	 * Chooses the row layout by type and then direction. TXT and any type without its own case are
	 * treated the same: voice-call, then video-call attribute, then plain text. A sent ROBOT
	 * message reuses the sent text layout. SPLIT and HINT ignore direction. Inflating with no
	 * parent leaves the ListView to supply the row's layout params.
	 */
	private View createRowView(final MqttMessage mqttMessage, int position) {
		View convertView;
		switch (mqttMessage.getType()) {
		default:
			if (mqttMessage.getBooleanAttribute(
					"is_voice_call", false)) {

				if (mqttMessage.direct == Direct.RECEIVE) {
					convertView = inflater.inflate(
							R.layout.row_received_voice_call, null);
				} else {
					convertView = inflater.inflate(
							R.layout.row_sent_voice_call, null);
				}
			} else if (mqttMessage.getBooleanAttribute(
					"is_video_call", false)) {
				if (mqttMessage.direct == Direct.RECEIVE) {
					convertView = inflater.inflate(
							R.layout.row_received_video_call, null);
				} else {
					convertView = inflater.inflate(
							R.layout.row_sent_video_call, null);
				}
			} else {
				if (mqttMessage.direct == Direct.RECEIVE) {
					convertView = inflater.inflate(
							R.layout.row_received_message, null);
				} else {
					convertView = inflater.inflate(
							R.layout.row_sent_message, null);
				}
			}
			break;
		case ROBOT:
			if (mqttMessage.direct == Direct.RECEIVE) {
				convertView = inflater
						.inflate(R.layout.row_received_menu, null);
			} else {
				convertView = inflater.inflate(
						R.layout.row_sent_message, null);
			}
			break;
		case TXT:
			if (mqttMessage.getBooleanAttribute(
					"is_voice_call", false)) {

				if (mqttMessage.direct == Direct.RECEIVE) {
					convertView = inflater.inflate(
							R.layout.row_received_voice_call, null);
				} else {
					convertView = inflater.inflate(
							R.layout.row_sent_voice_call, null);
				}
			} else if (mqttMessage.getBooleanAttribute(
					"is_video_call", false)) {
				if (mqttMessage.direct == Direct.RECEIVE) {
					convertView = inflater.inflate(
							R.layout.row_received_video_call, null);
				} else {
					convertView = inflater.inflate(
							R.layout.row_sent_video_call, null);
				}
			} else {
				if (mqttMessage.direct == Direct.RECEIVE) {
					convertView = inflater.inflate(
							R.layout.row_received_message, null);
				} else {
					convertView = inflater.inflate(
							R.layout.row_sent_message, null);
				}
			}
			break;
		case IMAGE:
			if (mqttMessage.direct == Direct.RECEIVE) {
				convertView = inflater.inflate(
						R.layout.row_received_picture, null);
			} else {
				convertView = inflater.inflate(
						R.layout.row_sent_picture, null);
			}
			break;
		case SPLIT:
			convertView = inflater
					.inflate(R.layout.row_history_hint, null);
			break;
		case HINT:
			convertView = inflater
					.inflate(R.layout.row_received_hint, null);
			break;
		case LOCATION:
			if (mqttMessage.direct == Direct.RECEIVE) {
				convertView = inflater.inflate(
						R.layout.row_received_location, null);
			} else {
				convertView = inflater.inflate(
						R.layout.row_sent_location, null);
			}
			break;
		case VOICE:
			if (mqttMessage.direct == Direct.RECEIVE) {
				convertView = inflater.inflate(
						R.layout.row_received_voice, null);
			} else {
				convertView = inflater.inflate(
						R.layout.row_sent_voice, null);
			}
			break;
		case VIDEO:
			if (mqttMessage.direct == Direct.RECEIVE) {
				convertView = inflater.inflate(
						R.layout.row_received_video, null);
			} else {
				convertView = inflater.inflate(
						R.layout.row_sent_video, null);
			}
			break;
		case FILE:
			if (mqttMessage.direct == Direct.RECEIVE) {
				convertView = inflater
						.inflate(R.layout.row_received_file,
								null);
			} else {
				convertView = inflater
						.inflate(R.layout.row_sent_file, null);
			}
			break;

		}
		return convertView;
	}

	/**
	 * Builds the inline form of a robot menu. Each array element is itself a JSON string. Its text
	 * becomes a RobotLinkSpan that carries the raw element string as the payload sent on click.
	 * The head, two non-breaking spaces and the links, joined with no separator, form the result.
	 */
	private void setLinkText(TextView tvContent, String head, JSONArray links) {
		try {
			int size = links.length();
			Spanned result = null;
			if (size > 0) {
				CharSequence linksText = null;
				SpannableStringBuilder builder = new SpannableStringBuilder();
				for (int i = 0; i < size; i++) {
					String itemStr = links.getString(i);
					JSONObject item = new JSONObject(itemStr);
					String text = item.getString(Constant.ROBOT_MESSAGE_LINKS_ITEM_TEXT);
					SpannableString spannableString = new SpannableString(
							text);
					final RobotLinkSpan clickLink = new RobotLinkSpan(itemStr,
							text);
					spannableString.setSpan(clickLink, 0, text.length(),
							Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					builder.append(spannableString);
				}

				// Html.fromHtml supplies the spacing as Spanned text, so concat returns a Spanned
				// and the cast below holds.
				linksText = TextUtils.concat(head,
						Html.fromHtml("&nbsp;&nbsp;"), builder);

				result = (Spanned) linksText;
			} else {
				result = (Spanned) TextUtils.concat(head);

			}

			tvContent.setText(result);
			// Without LinkMovementMethod the ClickableSpans draw but do not receive taps.
			tvContent.setMovementMethod(LinkMovementMethod.getInstance());// 添加此句，能使下划线链接可用
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sent rows show the local user's avatar and received rows go through loadAvatar. A tap on a
	 * sent, non-hint avatar opens userInfoMenu, offset half the avatar's width to the right and
	 * lifted by the avatar's height plus 30dp, so it appears above the avatar.
	 */
	private void bindAvatar(final MqttMessage message, ImageView icon) {
		if (message.direct == Direct.SEND) {
			AvatarLoader.loadSelfAvatar(baseActivity, icon);
		} else {
			AvatarLoader.loadAvatar(baseActivity, "", icon);
		}
		icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// check status
				if (message.getDirect() == Direct.SEND
						&& message.getType() != Type.HINT) {
					userInfoMenu.showAsDropDown(
							v,
							v.getWidth()
									/ 2,
							-(v.getHeight() + DensityUtils
									.dip2px(baseActivity, 30)));
				}

			}
		});
	}

	/**
	 * Rebuilds the button menu of a received robot message on every bind; removeAllViews is needed
	 * because recycled rows keep the old buttons. Link type 11 is a rating row: horizontal,
	 * unnumbered, each option with a heart icon. Other types stack vertically and are numbered. A
	 * click sends the link's raw JSON back as a ROBOT message, except type 21, which opens the
	 * leave-message screen.
	 */
	private void buildRobotMenu(MqttMessage message, LinearLayout linksLayout,
			JSONArray links, int linkType) {
		// Makes only the first rating option get the filled heart; every later option gets the
		// empty one.
		boolean satisfacted = true;
		try {
			linksLayout.removeAllViews();
			// 11: satisfaction rating links, laid out horizontally with heart icons
			if (linkType == 11) {
				linksLayout.setOrientation(LinearLayout.HORIZONTAL);
			}
			for (int i = 0; i < links.length(); i++) {
				final String linkStr = links.getString(i);
				final JSONObject link = new JSONObject(linkStr);
				final int type = link
						.getInt(Constant.ROBOT_MESSAGE_LINKS_ITEM_TYPE);
				TextView tvLink = new TextView(baseActivity);
				final String displayText = link
						.getString(Constant.ROBOT_MESSAGE_LINKS_ITEM_TEXT);
				final int value = link
						.getInt(Constant.ROBOT_MESSAGE_LINKS_ITEM_VALUE);
				// Numbering uses the array index plus one and is skipped for value 0. For three
				// links with values 5, 0 and 7 the labels read "1.A", "B", "3.C".
				if (linkType == 11 || value == 0) {
					tvLink.setText(displayText);
				} else {
					tvLink.setText((i + 1) + "." + displayText);
				}

				tvLink.setTextSize(15f);
				tvLink.setMaxWidth(DensityUtils.dip2px(activity, 200));
				tvLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				// The color state list comes from an XML resource. If parsing fails the default
				// text color stays, and the row is still built.
				try {
					XmlResourceParser xrp = baseActivity
							.getResources()
							.getXml(R.drawable.lanveria_kefu_menu_msg_text_color);
					ColorStateList csl = ColorStateList.createFromXml(
							baseActivity.getResources(), xrp);
					tvLink.setTextColor(csl);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Options recorded as already clicked on this message get the clicked color and
				// override the state list; the record survives recycling because it lives on the
				// message.
				List<Integer> clickedIndexs = message
						.getViewIndexs();
				for (int item : clickedIndexs) {
					if (item == i) {
						tvLink.setTextColor(activity.getResources()
								.getColor(R.color.lanveria_kefu_robot_msg_clicked));
					}
				}

				// Once a rating is given, every option of this message is disabled on later binds.
				if (message
						.isAcked()) {
					tvLink.setEnabled(false);
				}

				final TextView textView = tvLink;
				final int index = i;

				tvLink.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The clicked color is applied before the test-mode check, so in test mode
						// the option changes color but nothing is sent.
						textView.setTextColor(activity.getResources()
								.getColor(R.color.lanveria_kefu_robot_msg_clicked));
						if (chatManager.isTestMode()) {
							ToastHelper.showToast(baseActivity, baseActivity.getString(R.string.lanveria_kefy_self_service_not_available), Toast.LENGTH_SHORT);
							return;
						}
						// Rating clicks mark the message acked, so the next bind disables the
						// whole rating row; other menus stay clickable.
						if (linkType == 11) {
							message
									.setAcked(true);
						}
						// Records the clicked index so the color is restored when the row is
						// rebound.
						message
								.setViewIndexs(index);

						if (type == 21) {
							((BaseActivity)(activity)).showLeaveMessage();
						} else {
							// The reply carries the session header, a millisecond sequence id, the
							// ROBOT enum position plus one as decimal text for the type, and the
							// raw link JSON as the body. It is sent with a null callback and is
							// not added to messages here.
							BoyimProto.ChatMessage protoMessage = BoyimProto.ChatMessage
									.newBuilder()
									.setHeader(
											chatManager.getHeaderOrCreate())
									.setSessionId(
											Conversation
													.getInstance(
															activity)
													.getConfig()
													.getSessionId())
									.setSeqId(System.currentTimeMillis())
									.setType(
											Type.ROBOT.ordinal() + 1
													+ "").setMsg(linkStr)
									.build();
							MqttMessage msg = new MqttMessage(
									protoMessage.toByteArray());
							msg.setTextMessageBody(displayText);
							msg.setType(Type.ROBOT);
							msg.setMsgTime(System
									.currentTimeMillis());
							msg.direct = Direct.SEND;
							chatManager.sendMessage(
									activity, serviceId, peerId,
									msg, null);
						}

					}
				});

				// Applies 3dp above and below each vertical button. In rating rows the same params
				// place the heart icon instead.
				LinearLayout.LayoutParams lp = new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				lp.bottomMargin = DensityUtils.dip2px(
						baseActivity, 3);
				lp.topMargin = DensityUtils.dip2px(
						baseActivity, 3);
				// Each rating option becomes a small horizontal container: heart icon, then text
				// with a 4dp left gap. Options after the first are pushed 20dp from the previous
				// one through the icon's left margin.
				if (linkType == 11) {
					LinearLayout satisfactionContainer = new LinearLayout(
							baseActivity);
					LinearLayout.LayoutParams containerParams = new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					ImageView icon = new ImageView(
							baseActivity);
					if (satisfacted) {
						icon.setImageResource(R.drawable.lanveria_kefu_satisfacted_heart);
						satisfacted = false;
					} else {
						icon.setImageResource(R.drawable.lanveria_kefu_notsatisfacted_heart);
					}
					if (i != 0) {
						lp.leftMargin = DensityUtils
								.dip2px(baseActivity, 20);
					}
					satisfactionContainer.addView(icon, lp);
					containerParams.leftMargin = DensityUtils
							.dip2px(baseActivity, 4);
					satisfactionContainer.addView(tvLink, containerParams);
					linksLayout.addView(satisfactionContainer);
				} else {
					linksLayout.addView(tvLink, lp);
				}



			}
		} catch (JSONException e) {
			Log.d("MessageAdapter",
					e.getMessage());
		}
	}

	/**
	 * Only sent rows show status. SUCCESS, FAIL and INPROGRESS only change visibility. RESEND
	 * resends without saving again. Any other status goes to bindMessage, which saves and sends,
	 * so a new outgoing text is first sent when its row is bound. sendMessage then sets
	 * INPROGRESS, so later binds do not send it again.
	 */
	private void bindTextMessage(MqttMessage m, ViewHolder holder, int position) {
		Spannable span = EmojiParser.parse(baseActivity, m.getTextMessageBody());
		// 设置内容
		((TextView) holder.content).setText(span,
				BufferType.SPANNABLE);
		// 设置长按事件监听
		holder.content.setTag(m);
		holder.content.setOnLongClickListener(this);
		if (m.direct == Direct.SEND) {
			// 显示发送中，发送失败，等
			Log.d("MessageAdapter", "send text:" + m.getTextMessageBody()
					+ ";status=" + m.status);
			switch (m.status) {
			case SUCCESS:
				holder.sendingProgress.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.GONE);
				break;
			case FAIL:
				holder.sendingProgress.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.VISIBLE);
				break;
			case INPROGRESS:
				holder.sendingProgress.setVisibility(View.VISIBLE);
				holder.statusIcon.setVisibility(View.GONE);
				break;
			case RESEND:
				bindSentMessage(m, holder);
				break;
			default:
				bindMessage(m, holder);
				break;
			}

		}
	}

	/**
	 * When the hint contains the reconnect text, that text is turned into a tap target by
	 * linkifyHint; if linkifyHint declines, or the text is absent, the hint is shown as plain
	 * text.
	 */
	private void bindHintMessage(final MqttMessage m, final ViewHolder holder,
			int position, View convertView) {
		String messageText = new String(m.getTextMessageBody());
		Log.d("MessageAdapter", "handleHintMessage send text:" + messageText);
		TextView tvHint = (TextView) holder.content;
		String netException = baseActivity.getResources().getString(
				R.string.lanveria_kefu_reconnect_message);
		if (messageText.contains(netException)) {
			if (!linkifyHint(tvHint, m, messageText, netException)) {
				tvHint.setText(messageText);
			}

		} else {
			tvHint.setText(messageText);
		}
	}

	/**
	 * Width in dp grows with voice length in seconds: 84 up to 2 s, plus 8 per second up to 10 s
	 * (148), plus 2 per second up to 30 s (188), plus 1 per second up to 50 s (208), and 225 above
	 * that. A 20 s clip gets 84 + 64 + 20 = 168dp. holder.content must be a RelativeLayout, as it
	 * is in voice rows.
	 */
	private void setBubbleWidth(ViewHolder holder, long length) {
		ViewGroup.LayoutParams lParams = ((RelativeLayout) holder.content)
				.getLayoutParams();
		int width = 0;
		if (length <= 2) {
			width = 84;
		} else if (length <= 10) {
			width = (int) (84 + (length - 2) * 8);
		} else if (length <= 30) {
			width = (int) (84 + 64 + (length - 10) * 2);
		} else if (length <= 50) {
			width = (int) (84 + 64 + 40 + (length - 30) * 1);
		} else {
			width = 225;
		}
		lParams.width = DensityUtils.dip2px(activity, width);
		((RelativeLayout) holder.content)
				.setLayoutParams(lParams);
	}

	/**
	 * Rebuilds the hint as the text before the first occurrence of key, two non-breaking spaces,
	 * then key as a span. For "AB" + key + "CD" the view shows "AB", the spaces and key; text
	 * after key is not shown. Callers pass text that contains key, so startIndex is not negative.
	 */
	private boolean linkifyHint(TextView view, final MqttMessage message,
			String text, String key) {
		int startIndex = text.indexOf(key);
		if (startIndex > (startIndex + key.length())) {
			return false;
		}

		CharSequence result = null;
		SpannableStringBuilder builder = new SpannableStringBuilder();
		SpannableString spannableString = new SpannableString(key);
		String head = text.substring(0, startIndex);
		// 设置底部文字样式
		if (message
				.isAcked()) {
			// After a reconnect was triggered the key is only recolored, and the ReconnectSpan is
			// no longer attached, so further taps do nothing.
			view.setClickable(false);
			spannableString.setSpan(
					new ForegroundColorSpan(baseActivity.getResources().getColor(
							R.color.lanveria_kefu_robot_msg_clicked)), 0, key.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		} else {
			final ReconnectSpan clickLink = new ReconnectSpan(
					message);
			spannableString.setSpan(clickLink, 0, key.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}

		builder.append(spannableString);

		result = TextUtils.concat(head, Html.fromHtml("&nbsp;&nbsp;"), builder);

		view.setText(result);
		view.setMovementMethod(LinkMovementMethod.getInstance());

		return true;
	}

	/**
	 * Returns true only when the local file exists. Otherwise it starts a download from the upload
	 * URL, if there is one and no download of it is running or has failed, and returns false. The
	 * callbacks change the status and refresh the list, and the next bind finds the file.
	 */
	private boolean ensureMediaFile(final MqttMessage message, Type type) {
		File sourceFile = null;
		if (!TextUtils.isEmpty(message.getSourceRealPath(baseActivity))) {
			sourceFile = new File(message.getSourceRealPath(baseActivity));
		}
		if (sourceFile == null || !sourceFile.exists()) {
			// 从网络下载
			String url = message.getUploadUrl();
			if (!TextUtils.isEmpty(url) && message.status != Status.INPROGRESS && message.status != Status.FAIL) {
				// The download target is the message's own source path, the place the next bind
				// checks; onResponse also stores the written file's absolute path on the message.
				File destFile = new File(message.getSourceRealPath(baseActivity));
				String dir = destFile.getParent();
				String fileName = destFile.getName();
				OkHttpUtils.get().url(url).build()
						.execute(new FileCallBack(dir, fileName) {
							@Override
							public void inProgress(float progress, long total) {
							}

							@Override
							public void onError(Call call, Exception e) {
								// Each callback changes the status and refreshes. Because FAIL and
								// INPROGRESS block a new download in the check above, one download
								// runs per message.
								message.setStatus(Status.FAIL);
								notifyDataSetChanged();

							}

							@Override
							public void onBefore(Request request) {
								message.setStatus(Status.INPROGRESS);
								notifyDataSetChanged();
							}

							@Override
							public void onResponse(File r) {
								String filePath = r.getAbsolutePath();
								Log.d("MessageAdapter", "onResponse. "
										+ r.getAbsolutePath());
								message.setSourceRealPath(filePath);
								message.setStatus(Status.SUCCESS);
								notifyDataSetChanged();
							}

						});
			}
		} else {
			return true;
		}

		return false;
	}

	/**
	 * A sent robot choice is bound like sent text; RESEND and any status other than the three
	 * listed go to bindMessage. saveToDb skips ROBOT messages, so that only sends. For a received
	 * message the body is a JSON object whose links string decides between plain text, a button
	 * menu and inline links.
	 */
	private void bindRobotMessage(MqttMessage m, ViewHolder holder, int position) {
		if (m.direct == Direct.SEND) {
			// 设置长按事件监听
			holder.content.setTag(m);
			holder.content.setOnLongClickListener(this);
			Spannable span = EmojiParser.parse(baseActivity, m.getTextMessageBody());
			// 设置内容
			((TextView) holder.content).setText(span,
					BufferType.SPANNABLE);

			// 显示发送中，发送失败，等
			switch (m.status) {
			case SUCCESS:
				holder.sendingProgress.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.GONE);
				break;
			case FAIL:
				holder.sendingProgress.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.VISIBLE);
				break;
			case INPROGRESS:
				holder.sendingProgress.setVisibility(View.VISIBLE);
				holder.statusIcon.setVisibility(View.GONE);
				break;
			default:
				bindMessage(m, holder);
				break;
			}

		} else {
			holder.chatContainer.setTag(m);
			// The long-click target for received robot rows is the container, matching the
			// ll_chatcontent id accepted by onLongClick.
			holder.chatContainer.setOnLongClickListener(this);
			// 设置机器人菜单布局
			Log.d("MessageAdapter", "Robot message:" + m.getTextMessageBody());
			try {
				String content = m.getTextMessageBody();
				JSONObject object = new JSONObject(content);
				String links = object.optString(Constant.ROBOT_MESSAGE_LINKS);
				Log.d("MessageAdapter", "Robot message linkes:" + links);
				// optString can give the text "null" for a JSON null, so that is treated the same
				// as a missing links field.
				if (TextUtils.isEmpty(links) || "null".equals(links)) {
					holder.linksLayout.setVisibility(View.GONE);
					String tail = object.optString(Constant.ROBOT_MESSAGE_FOOT);
					String info = null;
					// With no links, the footer is preferred over the header. The chosen text is
					// rendered as HTML with 15dp of vertical padding.
					if (!TextUtils.isEmpty(tail)) {
						info = tail;
					} else {
						info = object.optString(Constant.ROBOT_MESSAGE_HEAD);

					}
					final int _15dp = DensityUtils.dip2px(
							baseActivity, 15);
					holder.title.setPadding(0, _15dp, 0, _15dp);
					holder.title
							.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					holder.title.setText(Html.fromHtml(info));
				} else {
					holder.linksLayout.setVisibility(View.VISIBLE);
					JSONArray arrays = new JSONArray(links);
					int size = arrays.length();
					// The type of the first link decides the layout for the whole array.
					if (size > 0) {
						String modelStr = arrays.getString(0);
						JSONObject model = new JSONObject(modelStr);
						int linkType = model
								.getInt(Constant.ROBOT_MESSAGE_LINKS_ITEM_TYPE);

						// Types 1, 2 and 11 always get buttons. Type 31 gets buttons only with
						// exactly three links, and type 21 only with exactly two. Other counts of
						// types 31 and 21 fall through to inline links below.
						if (linkType == 1
								|| linkType == 2
								|| linkType == 11
								|| (size == 3 && linkType == 31)
								|| (size == 2 && linkType == 21)) {

							holder.title
									.setText(object.getString(Constant.ROBOT_MESSAGE_HEAD));

							buildRobotMenu(m, holder.linksLayout, arrays,
									linkType);

						} else if (linkType == 31
								|| linkType == 21) {
							// Inline links are drawn inside the title, so the button layout is
							// hidden.
							holder.linksLayout.setVisibility(View.GONE);
							holder.title.setPadding(0, 15, 0, 15);
							holder.title
									.setGravity(Gravity.CENTER_VERTICAL
											| Gravity.LEFT);
							String head = object
									.getString(Constant.ROBOT_MESSAGE_HEAD);
							setLinkText(holder.title, head, arrays);

						}

					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Binding stops early while the file is not local; ensureMediaFile has started a download, and
	 * its callbacks trigger a rebind. Once the file exists, the picture loads scaled toward 400 by
	 * 400 when storage can be read. The send status is then shown, or the send or upload is
	 * started.
	 */
	private void bindImageMessage(final MqttMessage m, ViewHolder holder,
			int position, View convertView) {
		if (!ensureMediaFile(m, Type.IMAGE)) {
			Log.d("demo_kefu", "handleImageMessage checkIfFileExist result : false");
			return;
		}
		if (PermissionUtils.checkPermission(baseActivity, Manifest.permission.READ_EXTERNAL_STORAGE, 101, false)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inJustDecodeBounds reads only the image dimensions into options, with no pixel
			// memory, so the sample size can be picked before Picasso loads the file.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(m.getSourceRealPath(baseActivity), options);
			int size = ImageUtils.calculateInSampleSize(options, 400, 400);
			// The decoded size is divided by the sample size. A 1600 by 1200 image with a sample
			// size of 4 is loaded at 400 by 300. A file whose size can't be read is loaded as it is.
			RequestCreator picture = Picasso.with(baseActivity).load(m.getSourceUri());
			if (options.outWidth > 0) {
				picture.resize(options.outWidth / size, options.outHeight / size);
			}
			picture.into(holder.picture);
			if (chatManager.isServiceRole()) {
				holder.picture
						.setBackgroundResource(R.drawable.lanveria_kefu_chatto_vip_bg);
			} else {
				holder.picture.setBackgroundResource(R.drawable.lanveria_kefu_chatto_bg);
			}

			// A tap opens the image browser with a one-element path array; an empty path does
			// nothing.
			holder.picture.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 查看大图
					String imagePath = m.getSourceRealPath(baseActivity);
					if (TextUtils.isEmpty(imagePath)) {
						return;
					}
					Intent intent = new Intent(baseActivity,
							LanveriaImageBrowser.class);
					intent.putExtra("imagePaths", new String[] { imagePath });
					baseActivity.startActivity(intent);
				}
			});
		} else {
			// Without read permission only a placeholder icon is shown, and the tap handler is not
			// set.
			Picasso.with(baseActivity).load(R.drawable.appkefu_panel_pic_icon_pressed).into(holder.picture);
		}

		if (m.direct == Direct.SEND) {

			// 显示发送中，发送失败，或者发送成功的状态
			switch (m.status) {
			case SUCCESS:
				holder.sendingProgress.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.GONE);
				holder.lengthLabel.setVisibility(View.GONE);
				break;
			case FAIL:
				holder.sendingProgress.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.VISIBLE);
				holder.lengthLabel.setVisibility(View.GONE);
				break;
			// A resend with no upload URL means the upload never finished, so the file is uploaded
			// again and the status is left to the uploader. With a URL the message is resent
			// without a new database row.
			case RESEND:

				String identifier = m.getUploadUrl();
				if (TextUtils.isEmpty(identifier)) {
					File file = new File(m.getSourceRealPath(baseActivity));
					fileUploader.uploadFile(m, file, Type.IMAGE);
					return;
				}
				bindSentMessage(m, holder);
				break;
			case INPROGRESS:
				// 显示进度
				holder.sendingProgress.setVisibility(View.VISIBLE);
				holder.statusIcon.setVisibility(View.GONE);
				holder.lengthLabel.setVisibility(View.VISIBLE);
				// getCurUploadLenght is shown as a percentage, e.g. 37 becomes "37%".
				holder.lengthLabel.setText(m.getCurUploadLenght() + "%");
				break;
			default:
				bindMessage(m, holder);
				break;

			}

		}
	}

	/**
	 * Shows the length as seconds with a double-tick suffix, e.g. "12''", and sizes the bubble
	 * from the same length. The row position is stored in the bubble's tag for the click handler.
	 * Send status follows the same rules as images, including re-upload on RESEND without a URL.
	 */
	private void bindVoiceMessage(final MqttMessage m, final ViewHolder holder,
			final int position, View convertView) {
		if (!ensureMediaFile(m, Type.VOICE)) {
			Log.d("demo_kefu", "handleVoiceMessage checkIfFileExist result : false");
			return;
		}
		holder.lengthLabel.setText(m.getVoiceLength() + "''");
		holder.content.setTag(position);
		setBubbleWidth(holder, m.getVoiceLength());
		holder.content
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int itemId = Integer.parseInt(v.getTag().toString());
						Uri voiceUri = m.getSourceUri();
						Log.d("demo_kefu", "do adapter OnClickListener sourceUri=" + voiceUri + ";position="
								+ itemId + ";isPlaying=" + isPlaying);

						String voicePath = "";
						if (voiceUri != null) {
							voicePath = voiceUri.getPath();
						}
						// Any playing clip is stopped first, using the message and holder recorded
						// in onPrepared, whichever row was tapped.
						if (isPlaying) {
							stopVoice(getPendingMessage(), getViewHolder());
						}
						// Tapping the row that is playing stops it and does not restart it. Trace
						// on row 3: first tap, the position differs, so it plays. Second tap while
						// playing, count 1 is odd, so only stop. Third tap, count 2 is even, so it
						// plays again.
						boolean sameItem = isSameItemClicked(itemId);
						if (!sameItem) {
							playVoice(voicePath, m, holder);
						}
					}

				});
		if (m.direct == Direct.SEND) {
			// 显示发送中，发送失败，或者发送成功的状态
			switch (m.status) {
			case SUCCESS:
				holder.sendingProgress.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.GONE);
				break;
			case FAIL:
				holder.sendingProgress.setVisibility(View.GONE);
				holder.statusIcon.setVisibility(View.VISIBLE);
				break;
			case RESEND:
				String identifier = m.getUploadUrl();
				if (TextUtils.isEmpty(identifier)) {
					File file = new File(m.getSourceRealPath(baseActivity));
					fileUploader.uploadFile(m, file, Type.VOICE);
					return;
				}
				bindSentMessage(m, holder);
				break;
			case INPROGRESS:
				holder.sendingProgress.setVisibility(View.VISIBLE);
				holder.statusIcon.setVisibility(View.GONE);
				break;
			default:
				bindMessage(m, holder);
				break;
			}

		}
	}

	/**
	 * The cast holds only if these animation resources inflate to an AnimationDrawable. The
	 * reference is kept so stopVoice can stop it.
	 */
	private void startVoiceAnimation(MqttMessage pendingMessage,
			ViewHolder viewHolder) {
		if (pendingMessage.direct == Direct.RECEIVE) {
			viewHolder.picture
					.setImageResource(R.anim.lanveria_kefu_voice_from_icon);
		} else {
			viewHolder.picture
					.setImageResource(R.anim.lanveria_kefu_voice_to_icon);
		}
		voiceAnimation = (AnimationDrawable) viewHolder.picture.getDrawable();
		voiceAnimation.start();

	}

	/**
	 * Called from the timer thread and from publish callbacks, so view changes are posted to the
	 * UI thread. FILE rows use INVISIBLE and keep their space; other types use GONE. The database
	 * row is updated only when it already exists, and ROBOT messages and storage mode "1" skip the
	 * database entirely.
	 */
	private void refreshStatus(final MqttMessage update,
			final ViewHolder holder) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (update.getType() == Type.VIDEO) {
					holder.content.setVisibility(View.GONE);
				}
				Log.d("MessageAdapter", "message status : " + update.status);
				if (update.status == Status.SUCCESS) {
					// 消息发送成功，显示消息发送状态ok
					if (update.getType() == Type.FILE) {
						holder.sendingProgress.setVisibility(View.INVISIBLE);
						holder.statusIcon.setVisibility(View.INVISIBLE);
					} else {
						holder.sendingProgress.setVisibility(View.GONE);
						holder.statusIcon.setVisibility(View.GONE);
					}
				} else if (update.status == Status.FAIL) {
					// 消息发送失败 ， 需要显示为消息发送失败状态
					if (update.getType() == Type.FILE) {
						holder.sendingProgress.setVisibility(View.INVISIBLE);
					} else {
						holder.sendingProgress.setVisibility(View.GONE);
					}
					holder.statusIcon.setVisibility(View.VISIBLE);

				}

				if (update.getType() != Type.ROBOT
						&& !"1".equals(chatManager.getConfig().getStorageMode())) {
					Message entity = ChatMessageFactory
							.toEntity(update);
					Long dbKey = messageDao.getKey(entity);
					if (dbKey != null) {
						messageDao.update(entity);
					}

					// Refreshes inside the UI runnable only on the database path; notifyAndScroll
					// below queues a refresh and a scroll to the last row in every case.
					notifyDataSetChanged();
				}

			}
		});

		notifyAndScroll();
	}

	/**
	 * Opens, or creates, the named database file for writing and builds the DAO chain from it.
	 * chatManager must already be set, since the client key that filters every query comes from
	 * it.
	 */
	private void initDatabase() {
		db = (new DaoMaster.DevOpenHelper(baseActivity,
				"lanveria_kefu.db", null)).getWritableDatabase();
		daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();
		messageDao = daoSession.getMessageDao();
		currentUserIdentity = chatManager.getClientKey();
		// Loads the id table that history paging counts, so it must run after currentUserIdentity
		// is set.
		loadMessageIds();
	}

	/**
	 * clipboard is obtained in initLongClickMenu, so this works only after construction has
	 * finished.
	 */
	public void copyToClipboard(String text) {
		ClipData clip = ClipData.newPlainText("simple text", text);
		clipboard.setPrimaryClip(clip);
		Log.d("MessageAdapter", "copy to clipboard.");
	}

	public MqttMessage getMessage(int index) {
		// An index at or past the end gives null; a negative index is not checked and reaches
		// List.get.
		if (messages != null && index < messages.size()) {
			return messages.get(index);
		}

		return null;
	}

	private void loadMessageIds() {
		List<Message> list = messageDao
				.queryBuilder()
				.where(MessageDao.Properties.From
						.eq(currentUserIdentity)).list();
		int i = 0;
		// After the reverse, index 0 holds the id of the last row of the query. History paging
		// uses only the count of messageIds.
		Collections.reverse(list);
		for (Message m : list) {
			messageIds.put(i, m.getId());
			i++;
		}
	}

	/**
	 * The copy popup is focusable and dismisses on outside touches. Its background is a color with
	 * zero alpha, so only the inflated layout is visible. The copy button closes the popup before
	 * copying.
	 */
	private void initLongClickMenu() {
		clipboard = (ClipboardManager) baseActivity
				.getSystemService(Context.CLIPBOARD_SERVICE);
		View window = inflater.inflate(
				R.layout.lanveria_kefu_longclick_menu_layout, null);
		copyMenu = new PopupWindow(window, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		copyMenu.setOutsideTouchable(true);
		copyMenu.setTouchable(true);
		copyMenu.setFocusable(true);

		ColorDrawable cd = new ColorDrawable(0x0000000);
		copyMenu.setBackgroundDrawable(cd);

		window.findViewById(R.id.menu_copy).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dismissCopyMenu();
						// The copied text always starts with the literal prefix "lanveria_kefu".
						String text = "lanveria_kefu"
								+ longClickedMessage.getCopyContent();
						Log.d("MessageAdapter", "copy text is:" + text);
						copyToClipboard(text);
					}
				});
	}

	/**
	 * Builds the popup opened from a sent avatar. Unless the configured user name is the empty
	 * string, its text becomes the user name and user id joined by a slash.
	 */
	private void initUserInfoMenu() {
		View userInfo = inflater.inflate(
				R.layout.lanveria_kefu_show_user_info, null);
		userInfoMenu = new PopupWindow(userInfo, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		userInfoMenu.setOutsideTouchable(true);
		userInfoMenu.setTouchable(true);
		userInfoMenu.setFocusable(true);

		ColorDrawable cd = new ColorDrawable(0x00000000);
		userInfoMenu.setBackgroundDrawable(cd);
		final String userName = chatManager.getConfig().getUserName();
		final String userId = chatManager.getConfig().getUserId();
		if (!"".equals(userName)) {
			String userString = userName + "/" + userId;
			TextView user = (TextView) userInfo.findViewById(R.id.show_user_info);
			user.setText(userString);
		}
	}

	public List<MqttMessage> getMessages() {
		return messages;
	}

	/**
	 * Reads a page of num rows in the background and prepends it on the UI thread. A full page
	 * goes to the activity's addMessages. A short page ends local history, is prepended here, and
	 * the missing count is requested from the network.
	 */
	public void loadHistory(final int num) {

		new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] args) {
				// The raw AsyncTask gets the empty Void array passed to execute, so the cast
				// holds.
				return loadMessages((Void[]) args);
			}

			protected List<MqttMessage> loadMessages(Void... args) {
				List<Message> list;
				int currentSize = messageIds.size();
				Log.d("MessageAdapter",
						"------------ loadHistoryMeassageFromDB currentUserIdentity="
								+ currentUserIdentity + ";currentSize="
								+ currentSize);
				if (currentSize > 0 && hasMoreHistory) {
					// Example with 50 stored rows and num 20. The first call reads rows 30-49
					// (offset 30) and moves historyOffset to 20. The second reads rows 10-29 and
					// moves it to 40. The third has temp -10, reads the remaining rows 0-9 and
					// ends local history.
					int temp = currentSize - historyOffset - num;
					if (temp >= 0) {
						// loading from db
						list = messageDao
								.queryBuilder()
								.where(MessageDao.Properties.From
										.eq(currentUserIdentity))
								.limit(num)
								.offset(temp)
								.list();
						historyOffset += num;
					} else {
						// load remain from db
						list = messageDao
								.queryBuilder()
								.where(MessageDao.Properties.From
										.eq(currentUserIdentity))
								.limit(currentSize - historyOffset)
								.offset(0).list();
						hasMoreHistory = false;
						historyOffset = 0;
					}

				} else {
					list = new ArrayList<Message>();
				}

				return ChatMessageFactory.toMqttMessages(list,
						baseActivity);
			}

			@Override
			protected void onPostExecute(Object result) {
				onLoaded((List<MqttMessage>) result);
			}

			protected void onLoaded(List<MqttMessage> result) {
				Log.d("MessageAdapter",
						"------------ loadHistoryMeassageFromDB result=" + result);
				if (result != null && result.size() >= num) {
					// result not empty, add to messages
					baseActivity.addMessages(result, 0);
				} else {
					hasMoreHistory = false;
					// With num 20 and 8 rows found, the 8 rows are prepended and
					// requestHistory(12, 8) asks the network for the rest.
					int missingCount = num;
					int loadedSize = result.size();
					if (result != null) {
						addMessages(result, 0);
						missingCount = num - loadedSize;
					}
					requestHistory(missingCount, loadedSize);
				}
				// Clears the guard set by loadMore, so another page can be requested.
				loadingHistory = false;
			}
		}.execute(new Void[0]);
	}

	/**
	 * request history through the hosting activity
	 * 
	 * @param num
	 */
	public void requestHistory(int num, int currentSize) {
		// The key comes from getCacheKey, which falls back to the time of the first timed message
		// in the list.
		String cacheKey = getCacheKey();
		baseActivity.getImServiceApi().obtainNetworkHistory(cacheKey, num, null, currentSize);
	}

	/**
	 * Appends at the end, so the message shows as the last row after the next refresh.
	 */
	public void addMessage(MqttMessage m) {
		if (messages == null) {
			messages = new ArrayList<MqttMessage>();
		}
		messages.add(m);
	}

	/**
	 * Restores the static voice icon for the message's direction and releases the player
	 * completely; playVoice creates a new player next time. m and holder must not be null.
	 */
	public void stopVoice(MqttMessage m, final ViewHolder holder) {
		if (voiceAnimation != null) {
			voiceAnimation.stop();
		}
		if (m.direct == Direct.RECEIVE) {
			holder.picture
					.setImageResource(R.drawable.chatfrom_voice_playing);
		} else {
			holder.picture.setImageResource(R.drawable.chatto_voice_playing);
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		isPlaying = false;
		notifyDataSetChanged();
	}

	/**
	 * The order matters. The status becomes INPROGRESS first, so rebinding the row does not send
	 * again. The row is saved before publishing, so the key exists when refreshStatus updates it
	 * later. The timeout is armed before publishing, so a publish that never answers turns FAIL
	 * after 30 seconds. notify is true for first sends and false for resends.
	 */
	public void sendMessage(final MqttMessage msg, final ViewHolder holder,
			boolean notify) {
		Log.d("MessageAdapter", "sendMsgInBackground message=" + msg.getType());
		msg.setStatus(Status.INPROGRESS);
		if (notify) {
			saveToDb(msg);
		}
		ChatPublishAction publishAction = null;
		((BaseActivity) activity).onMessageSend();
		holder.statusIcon.setVisibility(View.GONE);
		holder.sendingProgress.setVisibility(View.VISIBLE);
		scheduleTimeout(msg, holder);
		publishAction = new ChatPublishAction(activity, ChatPublishAction.ActionType.PUBLISH, serviceId) {
			@Override
			public void onFailure(Throwable e) {
				msg.setStatus(Status.FAIL);
				refreshStatus(msg, holder);
			}

			@Override
			public void onSuccess() {
				// Success cancels the pending timeout, so the timer does not later mark the
				// message FAIL.
				cancelTimeout(msg);
				msg.setStatus(Status.SUCCESS);
				chatManager.markLoginFlag(false);
				refreshStatus(msg, holder);
			}
		};
		chatManager.sendMessage(activity, serviceId, peerId, msg, publishAction);
	}

	public void setPeerId(String id) {
		this.peerId = id;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	/**
	 * getLastTime can return an empty string, and then the key stays empty and is computed again
	 * on the next call.
	 */
	public String getCacheKey() {
		if (TextUtils.isEmpty(cacheKey)) {
			cacheKey = getLastTime();
		}
		return cacheKey;
	}

	/**
	 * A missing file returns without any change. reset clears the previous source before the new
	 * one is set. Playback starts asynchronously in onPrepared, which records the message and
	 * holder for stopVoice and starts the row animation. Exceptions from the player are printed
	 * and swallowed.
	 */
	public void playVoice(String filePath, final MqttMessage message,
			final ViewHolder holder) {
		try {
			hasPlayCompleted = false;
			File file = new File(filePath);
			if (!file.exists()) {
				return;
			}
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnErrorListener(this);
			}
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			if (!TextUtils.isEmpty(filePath)) {
				mediaPlayer.reset();
				mediaPlayer.setDataSource(filePath);
				mediaPlayer
						.setOnPreparedListener(new OnPreparedListener() {

							@Override
							public void onPrepared(final MediaPlayer mp) {
								isPlaying = true;
								mp.start();
								setPendingMessage(message);
								setViewHolder(holder);
								startVoiceAnimation(message, holder);
								mp.setOnCompletionListener(new OnCompletionListener() {

									@Override
									public void onCompletion(MediaPlayer completePlayer) {
										Log.d("demo_kefu", "player completed");
										hasPlayCompleted = true;
										// The player is released and cleared before stopVoice
										// runs, so stopVoice finds null and does not stop or
										// release it a second time.
										mediaPlayer.release();
										mediaPlayer = null;
										stopVoice(message, holder);
									}
								});
							}
						});

				mediaPlayer.prepareAsync();
			} else {
				Log.d("demo_kefu", "\u6307\u5b9a\u64ad\u653evoice\u7684\u6587\u4ef6\u8def\u5f84\u4e3anull(voice path is nil)");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setPendingMessage(MqttMessage pendingMessage) {
		this.pendingMessage = pendingMessage;
	}

	/**
	 * Inserts the whole list at startIndex in its own order; index 0 puts a history page above the
	 * current rows.
	 */
	public void addMessages(List<MqttMessage> list, int startIndex) {
		if (messages == null) {
			messages = new ArrayList<MqttMessage>();
		}
		messages.addAll(startIndex, list);
	}

	public void setTimeVisible(boolean timeVisible) {
		this.timeVisible = timeVisible;
	}

	/**
	 * Returns while a load is running. Local pages of num rows come first; once local history is
	 * exhausted, the network is asked for num rows with an offset of 0.
	 */
	public void loadMore(final int num) {
		if (isLoading()) {
			return;
		}
		setLoading(true);
		if (hasMoreHistory) {
			loadHistory(num);
		} else {
			requestHistory(num, 0);
		}
	}

	public void scheduleTimeout(final MqttMessage message,
			final ViewHolder holder) {
		Log.d("MessageAdapter", "scheduleMessageTask");
		if (timer == null) {
			timer = new Timer(true);
		}

		// At most one timeout task per message. Sending the same message object again keeps the
		// entry already in taskMap while it is pending; a cancelled or run task leaves the map.
		TimerTask messageTask = taskMap.get(message);
		if (messageTask == null) {
			// Runs on the timer thread. It removes its own entry first, so a later send of the
			// same message can arm a new timeout, then marks the message failed. refreshStatus
			// moves the view work to the UI thread.
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					taskMap.remove(message);
					message.setStatus(Status.FAIL);
					refreshStatus(message, holder);
				}
			};
			timer.schedule(task, 30000);
			taskMap.put(message, task);
		}
	}

	/**
	 * Does nothing when the message has no pending timeout.
	 */
	public void cancelTimeout(MqttMessage msg) {
		TimerTask t = taskMap.remove(msg);
		if (t != null) {
			t.cancel();
		}
	}

	/**
	 * Same guard as loadMore, but the local page size is fixed at 20 and the network fallback asks
	 * for 10 recent messages.
	 */
	public void refreshHistory() {
		if (isLoading()) {
			return;
		}
		setLoading(true);
		if (hasMoreHistory) {
			loadLatest();
		} else {
			requestRecentHistory();
		}
	}

	/**
	 * Pages the local database exactly like loadHistory, with num fixed at 20. Unlike loadHistory,
	 * any non-empty page is handed to the activity even if short. Only an empty page switches to
	 * network history.
	 */
	public void loadLatest() {

		new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] args) {
				return loadMessages((Void[]) args);
			}

			protected List<MqttMessage> loadMessages(Void... args) {
				List<Message> list;
				int currentSize = messageIds.size();
				Log.d("MessageAdapter",
						"------------ loadHistoryMeassageFromDB nul currentUserIdentity="
								+ currentUserIdentity + ";currentSize="
								+ currentSize);
				int num = 20;// 刷新一次加载的历史条数为20条
				if (currentSize > 0 && hasMoreHistory) {
					int temp = currentSize - historyOffset - num;
					if (temp >= 0) {
						// loading from db
						list = messageDao
								.queryBuilder()
								.where(MessageDao.Properties.From
										.eq(currentUserIdentity))
								.limit(num)
								.offset(temp)
								.list();
						historyOffset += num;
					} else {
						// load remain from db
						list = messageDao
								.queryBuilder()
								.where(MessageDao.Properties.From
										.eq(currentUserIdentity))
								.limit(currentSize - historyOffset)
								.offset(0).list();
						hasMoreHistory = false;
						historyOffset = 0;
					}

				} else {
					list = new ArrayList<Message>();
				}

				return ChatMessageFactory.toMqttMessages(list,
						baseActivity);
			}

			@Override
			protected void onPostExecute(Object result) {
				onLoaded((List<MqttMessage>) result);
			}

			protected void onLoaded(List<MqttMessage> result) {
				Log.d("MessageAdapter",
						"------------ loadHistoryMeassageFromDB result=" + result);
				if (result != null && result.size() != 0) {
					// result not empty, add to messages
					baseActivity.addMessages(result, 0);
				} else {
					hasMoreHistory = false;
					requestRecentHistory();
				}
				loadingHistory = false;
			}
		}.execute(new Void[0]);

	}

	/**
	 * Does nothing on a null list.
	 */
	public void removeMessage(MqttMessage message) {
		if (messages == null) {
			return;
		}
		messages.remove(message);
	}

	/**
	 * Scans from index 0 for the first message that is neither ROBOT nor HINT. A sent message
	 * gives its send time and a received one its pull time; 12345 becomes "12345". No such
	 * message, or a time of 0, gives an empty string.
	 */
	public String getLastTime() {
		MqttMessage lastMessage = null;

		for (MqttMessage m : messages) {
			if (m.getType() != Type.ROBOT && m.getType() != Type.HINT) {
				lastMessage = m;
				break;
			}
		}

		String lastTime = "";
		if (lastMessage == null) {
			return lastTime;
		}

		long lastMillis = lastMessage.getDirect() == Direct.SEND ? lastMessage
				.getMsgTime() : lastMessage.getPullmsgTime();

		lastTime = String.valueOf(lastMillis == 0 ? "" : lastMillis);

		return lastTime;
	}

	/**
	 * Queues a refresh and then the selection, so the list has the new rows before it scrolls to
	 * position.
	 */
	public void scrollToPosition(int position) {
		handler.sendMessage(handler.obtainMessage(0));
		android.os.Message msg = handler.obtainMessage(2);
		msg.arg1 = position;
		handler.sendMessage(msg);
	}

	/**
	 * Skips ROBOT messages and storage mode "1". When the table holds DB_MESSAGE_MAX_NUM rows or
	 * more, one row, the first returned by the raw limit 0,1 clause, is deleted before inserting,
	 * so the count does not grow past the cap. The row is reloaded by row id to read its generated
	 * key, which is set on the message for later updates.
	 */
	public void saveToDb(MqttMessage message) {
		if (message.getType() != MqttMessage.Type.ROBOT
				&& !"1".equals(Conversation
						.getInstance(activity).getConfig().getStorageMode())) {
			// 先保存在数据库，然后保留主键，成功之后改变相关数据库记录
			long rowId;
			if (messageDao.count() >= Constant.DB_MESSAGE_MAX_NUM) {

				Message first = messageDao.queryRaw(
						"limit ?,?", "0", "1").get(0);

				messageDao.delete(first);
			}
			Message m = ChatMessageFactory.toEntity(message);
			rowId = messageDao.insert(m);
			m = messageDao.loadByRowId(rowId);
			Long key = m.getId();
			Log.d("MessageAdapter", "message rowID:" + rowId + ",key:" + key);
			message.setId(key);// set key
		}
	}

	/**
	 * Used for first sends: the message is saved, then sent.
	 */
	public void bindMessage(MqttMessage message, ViewHolder holder) {
		sendMessage(message, holder, true);
	}

	/**
	 * Used for resends: the existing database row is kept and only the send is repeated.
	 */
	public void bindSentMessage(MqttMessage message, ViewHolder holder) {
		sendMessage(message, holder, false);
	}

	public boolean isTimeVisible() {
		return timeVisible;
	}

	public boolean isLoading() {
		return loadingHistory;
	}

	public synchronized void setLoading(boolean loading) {
		this.loadingHistory = loading;
	}

	/**
	 * Queues a refresh, then a scroll to the last row; both run in that order on the handler's
	 * thread.
	 */
	public void notifyAndScroll() {
		handler.sendMessage(handler.obtainMessage(0));
		handler.sendMessage(handler.obtainMessage(1));
	}

	/**
	 * Decides whether a voice tap only stops playback. A tap on a different row resets the counter
	 * and reports false. A repeat tap increments the counter unless the last clip finished, and an
	 * odd count reports true. After a clip finishes, the counter keeps its value, so a count of 0
	 * means the next tap plays again.
	 */
	protected synchronized boolean isSameItemClicked(int position) {
		Log.d("demo_kefu", "adapter befor isCurrentFrame position=" + position
				+ ";preClickedPosition=" + preClickedPosition
				+ ";itemSameClickedCount=" + itemSameClickedCount
				+ ";isPlaying=" + isPlaying + ";isCompletedPlay="
				+ hasPlayCompleted);

		boolean isSameItem = preClickedPosition == position;
		if (isSameItem) {
			if (!hasPlayCompleted) {
				itemSameClickedCount++;
			}
			isSameItem = !(itemSameClickedCount % 2 == 0);
		} else {
			itemSameClickedCount = 0;
		}

		Log.d("demo_kefu", "adapter after isCurrentFrame position=" + position
				+ ";preClickedPosition=" + preClickedPosition
				+ ";itemSameClickedCount=" + itemSameClickedCount);
		preClickedPosition = position;
		return isSameItem;
	}

	/**
	 * Asks the network for 10 recent messages with an offset of 0.
	 */
	public void requestRecentHistory() {
		String cacheKey = getCacheKey();
		baseActivity.getImServiceApi().obtainNetworkHistory(cacheKey,
				10, null, 0);
	}

	@Override
	public int getCount() {
		if (messages == null) {
			return 0;
		}
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Codes 0 to 17 come in received/sent pairs: text 0/1, image 5/2, location 4/3, voice 7/6,
	 * video 9/8, file 11/10, voice call 13/12, video call 15/14, robot-menu text 17/16. Null and
	 * every other type give -1, which ListView treats as a type it does not recycle, so those rows
	 * always get a new view.
	 */
	public int getItemViewType(int position) {
		MqttMessage mqttMessage = getMessage(position);
		if (null == mqttMessage) {
			return -1;
		}
		if (mqttMessage.getType() == Type.TXT) {
			if (mqttMessage.getBooleanAttribute(
					"is_voice_call", false)) {
				return mqttMessage.direct == Direct.RECEIVE ? 13 : 12;
			} else if (mqttMessage.getBooleanAttribute(
					"is_video_call", false)) {
				return mqttMessage.direct == Direct.RECEIVE ? 15 : 14;
			} else if (mqttMessage.isRobotMenuMessage()) {
				return mqttMessage.direct == Direct.RECEIVE ? 17 : 16;
			} else {
				return mqttMessage.direct == Direct.RECEIVE ? 0 : 1;
			}
		} else if (mqttMessage.getType() == Type.IMAGE) {
			return mqttMessage.direct == Direct.RECEIVE ? 5 : 2;
		} else if (mqttMessage.getType() == Type.LOCATION) {
			return mqttMessage.direct == Direct.RECEIVE ? 4 : 3;
		} else if (mqttMessage.getType() == Type.VOICE) {
			return mqttMessage.direct == Direct.RECEIVE ? 7 : 6;
		} else if (mqttMessage.getType() == Type.VIDEO) {
			return mqttMessage.direct == Direct.RECEIVE ? 9 : 8;
		} else if (mqttMessage.getType() == Type.FILE) {
			return mqttMessage.direct == Direct.RECEIVE ? 11 : 10;
		} else {
			return -1;// invalid
		}
	}

	@Override
	public int getViewTypeCount() {
		// Must cover the highest code above: codes 0 to 17 make 18 types.
		return 18;
	}

	/**
	 * A new row gets a holder filled with the views its type uses. The try blocks leave fields
	 * null when a view is missing or of another class. A recycled row reuses the holder in its
	 * tag; ListView only offers a recycled row of the same view type. Common decoration then runs,
	 * the type-specific bind follows, and the timestamp is decided last.
	 */
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		MqttMessage mqttMessage = getMessage(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = createRowView(mqttMessage, position);
			if (mqttMessage.getType() == Type.TXT) {
				try {
					holder.sendingProgress = (ProgressBar) convertView
							.findViewById(R.id.pb_sending);
					holder.statusIcon = (ImageView) convertView
							.findViewById(R.id.msg_status);
					holder.userHead = (ImageView) convertView
							.findViewById(R.id.iv_userhead);
					// 这里是文字内容
					holder.content = (TextView) convertView
							.findViewById(R.id.tv_chatcontent);
					holder.userIdLabel = (TextView) convertView
							.findViewById(R.id.tv_userid);
					holder.title = (TextView) convertView
							.findViewById(R.id.tvTitle);
					holder.linksLayout = (LinearLayout) convertView
							.findViewById(R.id.ll_layout);

				} catch (Exception e) {
				}

				// 语音/视频通话
				if (mqttMessage.getBooleanAttribute(
						"is_voice_call", false)
						|| mqttMessage.getBooleanAttribute(
								"is_video_call", false)) {
					holder.picture = (ImageView) convertView
							.findViewById(R.id.iv_call_icon);
					holder.content = (TextView) convertView
							.findViewById(R.id.tv_chatcontent);
				}
			} else if (mqttMessage.getType() == Type.ROBOT) {
				try {
					holder.sendingProgress = (ProgressBar) convertView
							.findViewById(R.id.pb_sending);
					holder.statusIcon = (ImageView) convertView
							.findViewById(R.id.msg_status);
					holder.userHead = (ImageView) convertView
							.findViewById(R.id.iv_userhead);
					// 这里是文字内容
					holder.content = (TextView) convertView
							.findViewById(R.id.tv_chatcontent);
					holder.title = (TextView) convertView
							.findViewById(R.id.tvTitle);
					holder.linksLayout = (LinearLayout) convertView
							.findViewById(R.id.ll_layout);
					holder.chatContainer = (LinearLayout) convertView
							.findViewById(R.id.ll_chatcontent);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (mqttMessage.getType() == Type.VOICE) {
				try {
					holder.content = (RelativeLayout) convertView
							.findViewById(R.id.bubble);
					holder.picture = (ImageView) convertView
							.findViewById(R.id.iv_voice);
					holder.userHead = (ImageView) convertView
							.findViewById(R.id.iv_userhead);
					holder.lengthLabel = (TextView) convertView
							.findViewById(R.id.tv_length);
					holder.sendingProgress = (ProgressBar) convertView
							.findViewById(R.id.pb_sending);
					holder.statusIcon = (ImageView) convertView
							.findViewById(R.id.msg_status);
					holder.userIdLabel = (TextView) convertView
							.findViewById(R.id.tv_userid);
					// 语音未读图标
					holder.unreadIcon = (ImageView) convertView
							.findViewById(R.id.iv_unread_voice);
				} catch (Exception e) {
				}

			} else if (mqttMessage.getType() == Type.IMAGE) {

				try {
					holder.picture = (ImageView) convertView
							.findViewById(R.id.iv_sendPicture);
					holder.userHead = (ImageView) convertView
							.findViewById(R.id.iv_userhead);
					holder.lengthLabel = (TextView) convertView
							.findViewById(R.id.percentage);
					holder.sendingProgress = (ProgressBar) convertView
							.findViewById(R.id.progressBar);
					holder.statusIcon = (ImageView) convertView
							.findViewById(R.id.msg_status);
					holder.userIdLabel = (TextView) convertView
							.findViewById(R.id.tv_userid);
				} catch (Exception e) {
				}

			} else if (mqttMessage.getType() == Type.LOCATION) {
				try {
					holder.userHead = (ImageView) convertView
							.findViewById(R.id.iv_userhead);
					holder.content = (TextView) convertView
							.findViewById(R.id.tv_location);
					holder.sendingProgress = (ProgressBar) convertView
							.findViewById(R.id.pb_sending);
					holder.statusIcon = (ImageView) convertView
							.findViewById(R.id.msg_status);
					holder.userIdLabel = (TextView) convertView
							.findViewById(R.id.tv_userid);
				} catch (Exception e) {
				}

			} else if (mqttMessage.getType() == Type.VIDEO) {
				try {
					holder.picture = (ImageView) convertView
							.findViewById(R.id.chatting_content_iv);
					holder.userHead = (ImageView) convertView
							.findViewById(R.id.iv_userhead);
					holder.content = (TextView) convertView
							.findViewById(R.id.percentage);
					holder.sendingProgress = (ProgressBar) convertView
							.findViewById(R.id.progressBar);
					holder.statusIcon = (ImageView) convertView
							.findViewById(R.id.msg_status);
					holder.sizeLabel = (TextView) convertView
							.findViewById(R.id.chatting_size_iv);
					holder.lengthLabel = (TextView) convertView
							.findViewById(R.id.chatting_length_iv);
					holder.chatStatusButton = (ImageView) convertView
							.findViewById(R.id.chatting_status_btn);
					holder.statusContainer = (LinearLayout) convertView
							.findViewById(R.id.container_status_btn);
					holder.userIdLabel = (TextView) convertView
							.findViewById(R.id.tv_userid);
				} catch (Exception e) {
				}

			} else if (mqttMessage.getType() == Type.FILE) {
				try {
					holder.userHead = (ImageView) convertView
							.findViewById(R.id.iv_userhead);
					holder.fileName = (TextView) convertView
							.findViewById(R.id.tv_file_name);
					holder.fileSize = (TextView) convertView
							.findViewById(R.id.tv_file_size);
					holder.sendingProgress = (ProgressBar) convertView
							.findViewById(R.id.pb_sending);
					holder.statusIcon = (ImageView) convertView
							.findViewById(R.id.msg_status);
					holder.fileState = (TextView) convertView
							.findViewById(R.id.tv_file_state);

					holder.chatContainer = (LinearLayout) convertView
							.findViewById(R.id.ll_file_container);
					holder.content = (TextView) convertView
							.findViewById(R.id.percentage);
				} catch (Exception e1) {
				}

				try {
					holder.userIdLabel = (TextView) convertView
							.findViewById(R.id.tv_userid);
				} catch (Exception e) {

				}
			} else if (mqttMessage.getType() == Type.HINT) {
				try {
					holder.content = (TextView) convertView
							.findViewById(R.id.lanveria_kefu_hint_tips_val);
				} catch (Exception e) {
				}

			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// In the service role, sent bubbles other than images and hints get the VIP background.
		if (chatManager
				.isServiceRole()
				&& mqttMessage.getType() != Type.IMAGE
				&& mqttMessage.getType() != Type.HINT) {
			try {
				if (mqttMessage.direct == Direct.SEND) {
					holder.content
							.setBackgroundResource(R.drawable.lanveria_kefu_chatto_vip_bg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Hint and split rows have no avatar view, so they skip avatar binding.
		if (mqttMessage.getType() != Type.HINT
				&& mqttMessage.getType() != Type.SPLIT) {
			bindAvatar(mqttMessage, holder.userHead);
		}

		// LOCATION, VIDEO, FILE and SPLIT rows get only the shared decoration; no type-specific
		// bind runs for them.
		switch (mqttMessage.getType()) {
		// 根据消息type显示item
		case IMAGE: // 图片
			bindImageMessage(mqttMessage, holder, position, convertView);
			break;
		case VOICE:// 语音
			bindVoiceMessage(mqttMessage, holder, position, convertView);
			break;
		case HINT:
			bindHintMessage(mqttMessage, holder, position, convertView);
			break;
		case ROBOT:
			bindRobotMessage(mqttMessage, holder, position);
			break;
		case TXT: // 文字
			bindTextMessage(mqttMessage, holder, position);
			break;
		}
		// Every sent non-hint layout must contain msg_status, or findViewById returns null here.
		// Confirming the dialog sets RESEND and refreshes; the rebind then resends or re-uploads
		// through the bind methods.
		if (mqttMessage.direct == Direct.SEND
				&& mqttMessage.getType() != Type.HINT) {
			convertView.findViewById(R.id.msg_status).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							DialogUtils
									.showConfirmDialog(baseActivity,
											baseActivity.getResources().getString(
													R.string.lanveria_kefu_resend_msg),
											new OnClickListener() {
												@Override
												public void onClick(
														View dialog) {

														mqttMessage
																.setStatus(Status.RESEND);
														notifyDataSetChanged();

												}
											}, null);
						}
					});
		}

		if (mqttMessage.getType() != Type.SPLIT) {
			TextView timestamp = (TextView) convertView
					.findViewById(R.id.timestamp);

			// The first row shows its time in every case. A later row hides the time when
			// TimeUtils finds it close to the previous row's time.
			if (position == 0) {
				timestamp.setText(TimeUtils.formatTime(
						activity, new Date(mqttMessage.getMsgTime()),
						realtimeEnabled));
				timestamp.setVisibility(View.VISIBLE);
			}
			if (position > 0) {
				MqttMessage prevMessage = getMessage(position - 1);
				if (prevMessage != null
						&& TimeUtils
								.isCloseTime(mqttMessage.getMsgTime(),
										prevMessage.getMsgTime())) {
					timestamp.setVisibility(View.GONE);
				} else {
					timestamp.setText(TimeUtils
							.formatTime(activity, new Date(mqttMessage
									.getMsgTime()), realtimeEnabled));
					timestamp.setVisibility(View.VISIBLE);
				}
			}
		}

		return convertView;
	}

	/**
	 * Resets the shared player after an error. Returning false tells MediaPlayer the error was not
	 * handled, so its completion listener is also called.
	 */
	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		mediaPlayer.reset();
		return false;
	}

	/**
	 * Only the text view of text rows and the container of received robot rows carry a message in
	 * their tag. The popup is placed above the view, 50 pixels left of its center, and is skipped
	 * when the message has nothing to copy. Returning false leaves the event unconsumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (v.getId() == R.id.tv_chatcontent || v.getId() == R.id.ll_chatcontent) {
			dismissCopyMenu();
			longClickedMessage = (MqttMessage) v.getTag();
			if (!TextUtils
					.isEmpty(longClickedMessage.getCopyContent())) {
				copyMenu.showAsDropDown(v, v.getWidth() / 2 - 50,
						-(v.getHeight() + DensityUtils.dip2px(
								baseActivity, 30)));
			} else {
				Log.e("MessageAdapter", "copy text is null.");
			}

		}
		return false;
	}

	/**
	 * Safe to call when the popup is hidden; it only dismisses a showing popup.
	 */
	public void dismissCopyMenu() {
		if (copyMenu.isShowing()) {
			copyMenu.dismiss();
		}
	}

	/**
	 * Clickable part of an inline robot link. payload is the raw link JSON sent back and
	 * displayText is the shown label. A label containing the leave-message text opens that screen;
	 * any other label builds a ROBOT message, appends it and refreshes.
	 */
	class RobotLinkSpan extends ClickableSpan {
		private String payload;
		private String displayText;

		public RobotLinkSpan(String payload, String displayText) {
			this.payload = payload;
			this.displayText = displayText;
		}

		@Override
		public void onClick(View widget) {
			TextView textView = (TextView) widget;
			Log.d("MessageAdapter",
					"--------------NoLinearSpan click go in:"
							+ textView.getText() + ";content=" + displayText);
			if (chatManager.isTestMode()) {
				ToastHelper.showToast(baseActivity, baseActivity.getString(R.string.lanveria_kefy_self_service_not_available), Toast.LENGTH_SHORT);
				return;
			}
			if (this.displayText.contains(activity.getResources().getString(
					R.string.lanveria_kefu_leave_message))) {
				((BaseActivity) activity).showLeaveMessage();
			} else {
				textView.setTextColor(activity.getResources().getColor(
						R.color.lanveria_kefu_robot_msg_clicked));
				BoyimProto.ChatMessage protoMessage = BoyimProto.ChatMessage
						.newBuilder()
						.setHeader(chatManager.getHeaderOrCreate())
						.setSessionId(
								chatManager.getConfig()
										.getSessionId())
						.setSeqId(System.currentTimeMillis())
						.setType(Type.ROBOT.ordinal() + 1 + "")
						.setMsg(payload).build();
				// The message is not sent here. It is only added to the list. Sending happens when
				// its row is bound: bindRobotMessage calls bindMessage for statuses other than
				// SUCCESS, FAIL and INPROGRESS.
				MqttMessage msg = new MqttMessage(
						protoMessage.toByteArray());
				msg.setTextMessageBody(displayText);
				msg.setType(Type.ROBOT);
				msg.setMsgTime(System.currentTimeMillis());
				msg.direct = Direct.SEND;
				messages.add(msg);
				notifyDataSetChanged();

			}

		}

		/**
		 * Runs after super, so the normal link color replaces the default link color and the
		 * underline and shadow are removed.
		 */
		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setColor(baseActivity.getResources().getColor(
					R.color.lanveria_kefu_robot_msg_normal));
			ds.setUnderlineText(false);
			ds.clearShadowLayer();

		}
	}

	/**
	 * Tap target on the reconnect hint. When the network is down it only shows a toast. Otherwise
	 * it marks the hint acked, so linkifyHint draws it as inactive on the next bind, asks the
	 * activity to reconnect and refreshes the list.
	 */
	private class ReconnectSpan extends ClickableSpan {
		private MqttMessage message;

		public ReconnectSpan(MqttMessage m) {
			this.message = m;
		}

		@Override
		public void onClick(View widget) {
			Log.d("MessageAdapter",
					"--------------onClick go in networkstat:"
							+ AvatarUtils
									.isNetworkAvailable(baseActivity));
			if (!AvatarUtils.isNetworkAvailable(baseActivity)) {
				String netException = baseActivity.getResources().getString(
						R.string.lanveria_kefu_network_exception_tip);
				Toast.makeText(baseActivity, netException, Toast.LENGTH_LONG)
						.show();
			} else {
				message.setAcked(true);
				baseActivity.reconnect();
				notifyDataSetChanged();
			}

		}

		@Override
		public void updateDrawState(TextPaint ds) {
			Log.d("MessageAdapter", "--------------updateDrawState");
			super.updateDrawState(ds);
			ds.setColor(baseActivity.getResources().getColor(
					R.color.lanveria_kefu_robot_msg_normal));
			ds.setUnderlineText(false);
			ds.clearShadowLayer();

		}
	}
}
