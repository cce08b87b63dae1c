/*
 * Runs one page of a two-page ViewPager, chosen by its position argument: page 0 is a three-step
 * complaint form and page 1 is the list of past complaints. On the form, every edit goes through
 * onInputChanged, which copies the current step's valid fields into draftEntry. When an old
 * complaint is being resubmitted, it also requires each field the server flagged to differ from
 * the rejected value before the next button is enabled. Step 3 shows an agreement and submits
 * draftEntry through ImServiceApi. The history page fetches the status texts before it first
 * parses a history response, turns each record into an AppealDomain with its reply text and unread
 * flag, and shows them newest first. The two pages talk only through the hosting activity: the
 * entry to resubmit, a needs-refresh flag, the current page and the unread count.
 */
package com.lanveria.customer.service.complain;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.model.AppealDomain;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.ImServiceApi;
import com.lanveria.customer.service.utils.UnreadMenuManager;
import com.lanveria.customer.service.widget.LanveriaValiditedItemLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class serves both pages, so only the views of the page chosen by pageIndex are ever looked
 * up; on the history page the form fields stay null, and on the form page the history list does.
 */
public class LanveriaKefuComplainViewPagerFragment extends Fragment
    implements View.OnClickListener, View.OnTouchListener,
    CompoundButton.OnCheckedChangeListener, LanveriaValiditedItemLayout.InputListener {

    /**
     * Static, so each call to newInstance overwrites the value for every instance of this
     * fragment, unlike the position, which travels in the arguments bundle.
     */
    private static int complainType;
    /**
     * Read from the arguments in onCreate; 0 builds the complaint form and 1 builds the history
     * list in onCreateView.
     */
    private int pageIndex = 0;

    private View rootView;

    private View historyView;
    private View step1View;
    private View step2View;
    private View step3View;

    /**
     * Current form step, from 1 to 3; collectInput, validateCurrentStep, the radio listener and
     * onClick all branch on it, so it must be set before they run.
     */
    private int step = 1;
    private Button nextButton;

    private LanveriaValiditedItemLayout stolenIdLayout;
    private LanveriaValiditedItemLayout stolenDateLayout;
    private LanveriaValiditedItemLayout stolenAmountLayout;

    private LanveriaValiditedItemLayout commonIpLayout;
    private LanveriaValiditedItemLayout lastAmountLayout;
    private LanveriaValiditedItemLayout safeBoxAmountLayout;
    private LanveriaValiditedItemLayout firstLoginDateLayout;
    private LanveriaValiditedItemLayout lastLoginDateLayout;

    private TextView agreementText;
    private RadioButton agreeRadio;
    private RadioButton disagreeRadio;

    private ExpandableListView historyList;
    private ComplainHistoryAdapter historyAdapter;

    private ImServiceApi complainService;
    /**
     * The complaint being built from the form; collectInput creates it when it is null, and
     * fillFormFromEntry fills it from a copy of selectedEntry.
     */
    private AppealDomain draftEntry;
    /**
     * The past complaint being resubmitted, or null for a new one; while it is set, input must
     * also pass compareStep1 or compareStep2, and submitAppeal is called with true.
     */
    private AppealDomain selectedEntry;

    /**
     * The same minute-precision pattern parses typed dates in validateInput and formats picked
     * dates in onTouch, so a picked date always parses back.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm");
    private int errorColor = Color.parseColor("#ff0000");
    private int normalColor = Color.parseColor("#000000");

    /**
     * Cleared while fillFormFromEntry writes several fields at once, so that onInputChanged does
     * not collect and compare a half-filled form after each write.
     */
    private boolean handleInputChanges = true;

    /**
     * Status texts keyed as "status" plus the status code, for example "status5"; replaced as a
     * whole by StatusTextParser when the service answers.
     */
    private Map<String, String> statusTexts = new HashMap<String, String>();
    /**
     * Once true, loadHistory skips the status fetch; handleHistoryResponse sets it back to false
     * when a status has no text, so the next load fetches the texts again.
     */
    private boolean statusLoaded = false;

    /**
     * The position is stored in the arguments, which onCreate reads back, so instances must be
     * made here rather than with the bare constructor.
     */
    public static LanveriaKefuComplainViewPagerFragment newInstance(int position,
                                                                 int complainTypes) {
        LanveriaKefuComplainViewPagerFragment f = new LanveriaKefuComplainViewPagerFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        complainType = complainTypes;
        f.setArguments(args);
        return f;
    }

    /**
     * Sets up the history list with its adapter, registers this fragment for child clicks such as
     * the re-complain action, and starts the first history load.
     */
    private void initHistoryPage(View rootView) {
        historyList = (ExpandableListView) rootView.findViewById(R.id.exList_complain_history);
        historyList.setEmptyView(rootView.findViewById(R.id.layout_show_upfloor));
        historyList.setGroupIndicator(null);
        historyAdapter = new ComplainHistoryAdapter(getActivity(),
                R.layout.lanveria_kefu_complain_history_group_item,
                R.layout.lanveria_kefu_complain_history_child_item, null);
        historyList.setAdapter(historyAdapter);
        // Child clicks come back to onClick, where the tv_re_complain id carries the complaint to
        // resubmit in the view's tag.
        historyAdapter.setChildClickListener(LanveriaKefuComplainViewPagerFragment.this);

        ((LanveriaKefuComlainActivity)getActivity()).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position 1 is the history page: it reloads only when a submission has set the
                // flag, clears the flag so it reloads once, and resets the unread badge each time
                // the page is shown.
                if (position==1) {
                    if (((LanveriaKefuComlainActivity) getActivity()).needRefreshHistory()) {
                        loadHistory(true);
                        ((LanveriaKefuComlainActivity)getActivity()).setNeedRefreshHistory(false);
                    }
                    ((LanveriaKefuComlainActivity)getActivity()).setUnreadCount(0);
                }

            }});


        // The first load passes false, so the unread count it computes is pushed to the activity;
        // later refreshes on page selection pass true and leave the badge the page change just
        // zeroed.
        loadHistory(false);
        historyList
                .setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v,
                                                int groupPosition, long id) {
                        // Opening an unread group marks it read both in the model and in
                        // UnreadMenuManager, keyed by its id and reply text, then redraws so the
                        // unread mark disappears.
                        AppealDomain complain = (AppealDomain) historyAdapter
                                .getGroup(groupPosition);
                        if (complain.isUnread()) {
                            complain.setUnread(false);
                            ((LanveriaKefuComlainActivity)getActivity()).getUnreadMenuManager().markRead(UnreadMenuManager.MenuType.COMPLAIN,
                                    complain.getId()+"",
                                    complain.getReply(),0);
                            historyAdapter.notifyDataSetChanged();
                        }
                        // Returning false leaves the default expand and collapse behaviour to the
                        // list.
                        return false;
                    }
                });
    }
    /**
     * Acts only on a non-empty response with code 0 and a data array, and only while attached;
     * anything else leaves the list as it was, and malformed JSON is only logged.
     */
    private void handleHistoryResponse(String response, boolean isNotify) {
        try {
            if (!TextUtils.isEmpty(response)) {
                JSONObject result = new JSONObject(response);
                int code = result.optInt("code", -1);
                if (code == 0) {
                    JSONArray data = result.optJSONArray("data");
                    if (data != null && getActivity() != null) {
                        // The adapter is cleared before parsing, so an empty data array leaves the
                        // list empty and shows the empty view.
                        historyAdapter.clear();
                        Log.d("MenuFragment", "getComplainHistoryCount data.length()："+data.length());
                        int length = data.length();
                        if (length > 0) {
                            List<AppealDomain> appealList = new LinkedList<>();
                            List<Pair<Integer, String>> pairList = new ArrayList<>();
                            for (int i = 0; i < length; i++) {
                                try {
                                    // The name result is reused for each record; the outer object
                                    // is not needed after data was taken from it.
                                    result = data.optJSONObject(i);
                                    String playerid = result.optString("gid");
                                    String clientId = result.optString("client_id");
                                    String gm_replay_playerid = result.optString("gid");
                                    int appealId = result.optInt("id");
                                    int complain_operator_device = result.optInt("device_type");
                                    long complainDate = result.optLong("clock");
                                    String appealContent = result.optString("reply");
                                    long lostMid = result.optLong("lost_mid");
                                    String lost_time = result.optString("lost_time");
                                    long lost_chip = result.optLong("lost_chip");
                                    String ip = result.optString("ip");
                                    long last_chip = result.optLong("last_chip");
                                    String firstLoginTime = result.optString("first_login_time");
                                    String lastLoginTime = result.optString("last_login_time");
                                    long bank = result.optLong("bank");
                                    String errinfo = result.optString("err_info");
                                    // A record without a status is treated as status "0".
                                    String status = result.optString("status", "0");

                                    // status 6 keeps the reply as sent
                                    if (!status.equals("6")) {
                                        // Status 5 builds its text from the status template; for
                                        // example, a template "lost #0 chips, id #1" with
                                        // lost_chip 300 and lost_mid 12 becomes "lost 300 chips,
                                        // id 12". A missing template leaves the reply null.
                                        if (status.equals("5")) {
                                            // the status text holds #0 for the lost chips and #1 for the lost id
                                            appealContent = statusTexts.get("status" + status);
                                            if (!TextUtils.isEmpty(appealContent)) {
                                                appealContent = appealContent.replace("#0", lost_chip + "");
                                                appealContent = appealContent.replace("#1", lostMid + "");
                                            }
                                        } else if (TextUtils.isEmpty(appealContent) && status.equals("0")) {
                                            appealContent = getString(R.string.lanveria_kefy_mqtt_menu_replay_default);
                                        } else {
                                            appealContent = statusTexts.get("status" + status);
                                            // A status with no text gets the default and forces
                                            // the texts to be fetched again on the next load.
                                            if (TextUtils.isEmpty(appealContent)) {
                                                appealContent = getString(R.string.lanveria_kefy_mqtt_menu_replay_default);
                                                statusLoaded = false;
                                            }
                                        }
                                    }
                                    // Each item's id and final reply text are collected for
                                    // countUnread, whether or not the item is later shown.
                                    pairList.add(new Pair<>(
                                            appealId, appealContent));
                                    // The unread check is given the id together with the resolved
                                    // reply text, so the text shown is the same text that markRead
                                    // later records.
                                    boolean unread = ((LanveriaKefuComlainActivity)getActivity()).getUnreadMenuManager()
                                            .isUnread(UnreadMenuManager.MenuType.COMPLAIN, String.valueOf(appealId),appealContent,0);
                                    AppealDomain appealDomain = new AppealDomain();
                                    appealDomain.setGid(playerid);
                                    appealDomain.setClientId(clientId);
                                    appealDomain.setId(appealId);
                                    appealDomain.setGmReplyGid(gm_replay_playerid);
                                    appealDomain.setClock(complainDate);
                                    appealDomain.setDeviceType(complain_operator_device);
                                    appealDomain.setLostMid(lostMid);
                                    appealDomain.setLostTime(lost_time);
                                    appealDomain.setLostChip(lost_chip);
                                    appealDomain.setIp(ip);
                                    appealDomain.setFirstLoginTime(firstLoginTime);
                                    appealDomain.setLastLoginTime(lastLoginTime);
                                    appealDomain.setLastChip(last_chip);
                                    appealDomain.setBank(bank);
                                    appealDomain.setReply(appealContent);
                                    appealDomain.setUnread(unread);
                                    appealDomain.setErrInfo(errinfo);
                                    appealDomain.setStatus(status);

                                    appealList.add(appealDomain);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                            int unreadNums = ((LanveriaKefuComlainActivity)getActivity()).getUnreadMenuManager().countUnread(
                                    UnreadMenuManager.MenuType.COMPLAIN,pairList);
                            // newest complaint (highest id) first
                            Collections.sort(appealList, new Comparator<AppealDomain>() {
                                @Override
                                public int compare(final AppealDomain t1, final AppealDomain t2) {
                                    int id1 = t1.getId();
                                    int id2 = t2.getId();
                                    return Integer.valueOf(id2).compareTo(id1);
                                }
                            });
                            // The list can be empty here only when every record threw, since each
                            // record that parses is added.
                            if (appealList.size() == 0) {
                                Log.d("MenuFragment", "--------obtainComplain history size is zero");
                                return;
                            }
                            Log.d("MenuFragment", "obtainUserAppealHistroy  data.length()："+data.length()+";unreadadbleNums="+unreadNums);
                            // Only the first load sets the badge; a refresh on page selection
                            // would otherwise overwrite the zero set when the history page was
                            // opened.
                            if (!isNotify) {
                                ((LanveriaKefuComlainActivity)getActivity()).setUnreadCount(unreadNums);
                            }
                            historyAdapter.updateItems(appealList, false);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Status texts are fetched before the first response is parsed, so status codes can be turned
     * into text; if that fetch fails, the response is still parsed with the texts already held.
     */
    private void loadHistory(final boolean isNotify) {
        complainService.obtainUserAppealHistory(0, 50, new StringCallback() {

            @Override
            public void onResponse(final String response) {
                Log.d("MenuFragment", "obtainUserAppealHistroy success isNotify=" + isNotify + ";data="+response);
                // The answer can arrive after the fragment is detached; getActivity is then null,
                // and parsing would fail on the activity casts.
                if(getActivity() == null){
                    Log.d("MenuFragment", "------------requireData activity is null");
                    return;
                }
                if (!statusLoaded) {
                    complainService.obtainServiceComplainReply(new StringCallback() {
                        @Override
                        public void onResponse(String reply) {
                            Log.d("MenuFragment", "service reply : s: " + reply);
                            // Replaces the whole map, so texts from an earlier fetch that the new
                            // answer lacks are dropped.
                            statusTexts = StatusTextParser.parse(reply);
                            statusLoaded = true;
                            handleHistoryResponse(response, isNotify);
                        }

                        @Override
                        public void onError(Call call, Exception e) {
                            handleHistoryResponse(response, isNotify);
                        }
                    });
                } else {
                    handleHistoryResponse(response, isNotify);
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                Log.e("MenuFragment", "obtainUserAdviceHistroy failed.");
                e.printStackTrace();
            }
        });
    }

    /**
     * Looks up the three step panels and their fields, and listens for the form page being shown
     * so that a complaint picked on the history page can be loaded into the form.
     */
    private void initComplainPage(View rootView) {
        step1View = rootView.findViewById(R.id.complain_step1);
        step2View = rootView.findViewById(R.id.complain_step2);
        step3View = rootView.findViewById(R.id.complain_step3);
        nextButton = (Button) rootView.findViewById(R.id.btn_next);

        stolenIdLayout = (LanveriaValiditedItemLayout) step1View
                .findViewById(R.id.bvitem_stolen_id);
        stolenDateLayout = (LanveriaValiditedItemLayout) step1View
                .findViewById(R.id.bvitem_stolen_date);
        stolenAmountLayout = (LanveriaValiditedItemLayout) step1View
                .findViewById(R.id.bvitem_stolen_amount);

        commonIpLayout = (LanveriaValiditedItemLayout) step2View.findViewById(R.id.bvitem_common_ip);
        lastAmountLayout = (LanveriaValiditedItemLayout) step2View.findViewById(R.id.bvitem_last_amount);
        firstLoginDateLayout = (LanveriaValiditedItemLayout) step2View
                .findViewById(R.id.bvitem_first_login_date);
        lastLoginDateLayout = (LanveriaValiditedItemLayout) step2View
                .findViewById(R.id.bvitem_last_login_date);
        safeBoxAmountLayout = (LanveriaValiditedItemLayout) step2View
                .findViewById(R.id.bvitem_safe_box_amount);

        agreementText = (TextView) step3View.findViewById(R.id.tv_complain_agreements);
        agreeRadio = (RadioButton) step3View.findViewById(R.id.rb_agree);
        disagreeRadio = (RadioButton) step3View.findViewById(R.id.rb_disagree);

        agreeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking agreeRadio at other steps, as bindListeners and showStep3 do, must not
                // enable the button, which at those times follows the input checks.
                if (step != 3) {
                    return;
                }
                if (isChecked) {
                    nextButton.setEnabled(true);
                    nextButton.setBackgroundResource(R.drawable.lanveria_kefu_submit_click);
                } else {
                    nextButton.setEnabled(false);
                    nextButton
                            .setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
                }
            }
        });

        nextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);

        ((LanveriaKefuComlainActivity)getActivity()).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 is the form page: a complaint picked for resubmission is copied into
                // draftEntry, so edits never change selectedEntry, and the form is filled from it.
                if (position == 0) {
                    if (((LanveriaKefuComlainActivity) getActivity()).getReComplainEntry() != null) {
                        selectedEntry = ((LanveriaKefuComlainActivity) getActivity())
                                .getReComplainEntry();
                        if (selectedEntry != null) {
                            try {
                                draftEntry = selectedEntry.copy();
                                fillFormFromEntry();
                            } catch (CloneNotSupportedException e) {

                                e.printStackTrace();
                            }
                        }
                        ((LanveriaKefuComlainActivity) getActivity())
                                .setReComplainEntry(null);
                    }

                }
            }

        });
    }

    /**
     * The button starts disabled and is enabled only by onInputChanged; the date fields get touch
     * listeners that open the date picker.
     */
    private void bindListeners() {
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(this);

        stolenIdLayout.setInputListener(this);
        stolenAmountLayout.setInputListener(this);

        stolenDateLayout.setInputListener(this);
        stolenDateLayout.setInputListener(this);
        stolenDateLayout.getEidtText().setOnTouchListener(this);
        firstLoginDateLayout.getEidtText().setOnTouchListener(this);
        lastLoginDateLayout.getEidtText().setOnTouchListener(this);

        commonIpLayout.setInputListener(this);
        lastAmountLayout.setInputListener(this);

        firstLoginDateLayout.setInputListener(this);
        lastLoginDateLayout.setInputListener(this);
        safeBoxAmountLayout.setInputListener(this);

        // Runs while step is 1, so the radio listener ignores it and the next button stays
        // disabled.
        agreeRadio.setChecked(true);
    }

    /**
     * Clears every field and its error colour and disables the button; it ends with both entries
     * null, so the next collectInput starts a fresh draft and no comparison is made.
     */
    private void resetForm() {
        draftEntry = new AppealDomain();
        stolenIdLayout.setEditText("");
        stolenAmountLayout.setEditText("");
        stolenDateLayout.setEditText("");

        firstLoginDateLayout.setEditText("");
        lastLoginDateLayout.setEditText("");
        commonIpLayout.setEditText("");
        lastAmountLayout.setEditText("");
        firstLoginDateLayout.setEditText("");
        lastLoginDateLayout.setEditText("");
        safeBoxAmountLayout.setEditText("");
        for (LanveriaValiditedItemLayout layout : new LanveriaValiditedItemLayout[] {stolenIdLayout, stolenAmountLayout,
                stolenDateLayout, firstLoginDateLayout, lastLoginDateLayout, commonIpLayout, lastAmountLayout, safeBoxAmountLayout})
            layout.setItemColor(normalColor);

        nextButton.setEnabled(false);

        nextButton.setText(getString(R.string.lanveria_kefu_next));
        nextButton.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
        draftEntry = null;
        selectedEntry = null;

    }

    /**
     * Sends draftEntry. The boolean is true when resubmitting a selected complaint. The progress
     * dialog cannot be cancelled and is dismissed on every path of the callback; an answer that
     * comes after the fragment was detached is dropped.
     */
    private void submitComplain() {
        // Any exception while showing the dialog or starting the request is only logged; the user
        // then gets no toast.
        try {
            final ProgressDialog progressDialog = ProgressDialog.show(
                    getActivity(), "", getString(R.string.lanveria_kefu_submiting), true, false);
            // The second argument is true only while a complaint is being resubmitted.
            complainService.submitAppeal(draftEntry,
                    selectedEntry == null ? false : true, new StringCallback() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("MenuFragment", "submitUserAppeal onResponse:" + response);
                            if (getActivity() == null) {
                                return;
                            }
                            try {
                                JSONObject result = new JSONObject(response);
                                int code = result.optInt("code", -1);
                                if (code == 0) {
                                    Log.d("MenuFragment", "submitUserAppeal success");
                                    progressDialog.dismiss();
                                    // showStep1 runs before resetForm; resetForm then clears the
                                    // fields and both entries. The flag and page switch make the
                                    // history page reload when it is shown.
                                    LanveriaKefuComplainViewPagerFragment.this.showStep1();
                                    LanveriaKefuComplainViewPagerFragment.this.resetForm();
                                    ((LanveriaKefuComlainActivity) getActivity()).setNeedRefreshHistory(true);
                                    ((LanveriaKefuComlainActivity) getActivity()).setCurrentPage(1);
                                    return;
                                }
                                progressDialog.dismiss();
                                Toast.makeText(
                                        getActivity(),
                                        getString(R.string.lanveria_kefu_submit_complain_fail),
                                        Toast.LENGTH_SHORT).show();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                progressDialog.dismiss();
                                Toast.makeText(getActivity(),
                                        getString(R.string.lanveria_kefu_submit_complain_fail),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(Call call, Exception e) {
                            Log.d("MenuFragment", "submitUserAppeal onError:" + e);
                            if (getActivity() == null) {
                                return;
                            }
                            progressDialog.dismiss();
                            Toast.makeText(getActivity(),
                                    getString(R.string.lanveria_kefu_submit_complain_fail),
                                    Toast.LENGTH_SHORT).show();
                        }
                    },getActivity());
        } catch (Exception e) {
            Log.d("MenuFragment", "submitUserAppeal Exception:" + e.getMessage());
        }
    }

    /**
     * Builds part1 + "ID:" + id + part2 and colours the id in red, the span starting right after
     * part1. For example, with part1 of length 10 and the id "12345", the span runs from 10 to 18
     * and covers the three characters of "ID:" plus the five digits.
     */
    private void showAgreement() {
        agreementText.setText(getString(R.string.lanveria_kefu_complain_agreement_part1)
                + "ID:" + stolenIdLayout.getText()
                + getString(R.string.lanveria_kefu_complain_agreement_part2));
        SpannableStringBuilder builder = new SpannableStringBuilder(
                agreementText.getText().toString());
        ForegroundColorSpan redSpan = new ForegroundColorSpan(0xffff0000);
        builder.setSpan(
                redSpan,
                getString(R.string.lanveria_kefu_complain_agreement_part1).length(),
                getString(R.string.lanveria_kefu_complain_agreement_part1).length()
                        + stolenIdLayout.getText().length() + 3,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementText.setText(builder);
    }

    /**
     * Requires draftEntry and selectedEntry to be set, as the page listener does just before the
     * call. A bank of 0 is shown as an empty field, since that field is optional.
     */
    private void fillFormFromEntry() {
        handleInputChanges = false;
        stolenIdLayout.setEditText(draftEntry.getLostMid() + "");
        stolenDateLayout.setEditText(draftEntry.getLostTime());
        stolenAmountLayout.setEditText(draftEntry.getLostChip() + "");

        commonIpLayout.setEditText(draftEntry.getIp());
        lastAmountLayout.setEditText(draftEntry.getLastChip() + "");
        firstLoginDateLayout.setEditText(draftEntry.getFirstLoginTime());
        lastLoginDateLayout.setEditText(draftEntry.getLastLoginTime());
        if (selectedEntry.getBank() != 0) {
            safeBoxAmountLayout.setEditText(draftEntry.getBank() + "");
        } else {
            safeBoxAmountLayout.setEditText("");
        }
        handleInputChanges = true;
        // If the step-1 flagged fields already differ from the rejected values, the form opens at
        // step 2 with step-2 errors coloured; otherwise it opens at step 1.
        if (compareStep1()) {
            compareStep2();
            showStep2();
        } else {
            showStep1();
        }
    }

    /**
     * A field is checked only if the server flagged it, and fails while the draft still holds the
     * rejected value. For example, with "ip" flagged and both values equal, the IP row turns red
     * and the result is false. Login times that were empty, and a bank of 0, are not checked.
     */
    private boolean compareStep2() {
        boolean isOK = true;
        if (selectedEntry.isErrorField("ip")) {
            if (selectedEntry.getIp().equals(draftEntry.getIp())) {
                commonIpLayout.setItemColor(errorColor);
                isOK = false;
            } else {
                commonIpLayout.setItemColor(normalColor);
            }
        }
        if (selectedEntry.isErrorField("last_chip")) {
            if (selectedEntry.getLastChip() == draftEntry.getLastChip()) {
                lastAmountLayout.setItemColor(errorColor);
                isOK = false;
            } else {
                lastAmountLayout.setItemColor(normalColor);
            }
        }
        if (selectedEntry.isErrorField("first_login_time")) {
            if (!TextUtils.isEmpty(selectedEntry.getFirstLoginTime())) {
                if (selectedEntry.getFirstLoginTime().equals(draftEntry.getFirstLoginTime())) {
                    firstLoginDateLayout.setItemColor(errorColor);
                    isOK = false;
                } else {
                    firstLoginDateLayout.setItemColor(normalColor);
                }
            }
        }
        if (selectedEntry.isErrorField("last_login_time")) {
            if (!TextUtils.isEmpty(selectedEntry.getLastLoginTime())) {
                if (selectedEntry.getLastLoginTime().equals(draftEntry.getLastLoginTime())) {
                    lastLoginDateLayout.setItemColor(errorColor);
                    isOK = false;
                } else {
                    lastLoginDateLayout.setItemColor(normalColor);
                }
            }
        }
        if (selectedEntry.isErrorField("bank")) {
            if (selectedEntry.getBank() != 0) {
                if (selectedEntry.getBank() == draftEntry.getBank()) {
                    safeBoxAmountLayout.setItemColor(errorColor);
                    isOK = false;
                } else {
                    safeBoxAmountLayout.setItemColor(normalColor);
                }
            }
        }
        return isOK;
    }

    /**
     * The same rule for the step-1 fields: with lost_chip flagged at 500 and a draft of 500, the
     * amount row turns red; changing it to 600 turns it back to normal and lets this step pass.
     */
    private boolean compareStep1() {
        boolean isOK = true;
        if (selectedEntry.isErrorField("lost_mid")) {
            if (selectedEntry.getLostMid() == draftEntry.getLostMid()) {
                stolenIdLayout.setItemColor(errorColor);
                isOK = false;
            } else {
                stolenIdLayout.setItemColor(normalColor);
            }
        }
        if (selectedEntry.isErrorField("lost_time")) {
            if (selectedEntry.getLostTime().equals(draftEntry.getLostTime())) {
                stolenDateLayout.setItemColor(errorColor);
                isOK = false;
            } else {
                stolenDateLayout.setItemColor(normalColor);
            }
        }
        if (selectedEntry.isErrorField("lost_chip")) {
            if (selectedEntry.getLostChip() == draftEntry.getLostChip()) {
                stolenAmountLayout.setItemColor(errorColor);
                isOK = false;
            } else {
                stolenAmountLayout.setItemColor(normalColor);
            }
        }
        return isOK;
    }

    /**
     * Step 3, or any other value, has nothing to compare and passes.
     */
    private boolean validateCurrentStep() {
        boolean isOK = true;
        switch (step) {
            case 1:
                isOK = compareStep1();
                break;
            case 2:
                isOK = compareStep2();
                break;
        }
        return isOK;
    }

    /**
     * Copies each valid field of the current step into draftEntry and returns whether all required
     * ones were valid; an invalid field leaves its previous draft value in place.
     */
    private boolean collectInput() {
        if (draftEntry == null) {
            draftEntry = new AppealDomain();
        }
        boolean isOK = true;
        switch (step) {
            case 1:
                if (!stolenIdLayout.isValid()) {
                    isOK = false;
                } else {
                    // Parsing here follows isValid, which for these tags goes through
                    // validateInput's parseLong check.
                    draftEntry.setLostMid(Long.valueOf(stolenIdLayout.getText()));
                }
                if (!stolenDateLayout.isValid()) {
                    isOK = false;
                } else {
                    draftEntry.setLostTime(stolenDateLayout.getText());
                }
                if (!stolenAmountLayout.isValid()) {
                    isOK = false;
                } else {
                    draftEntry.setLostChip(Long.valueOf(stolenAmountLayout.getText()));
                }
                break;
            case 2:
                if (!commonIpLayout.isValid()) {
                    isOK = false;
                } else {
                    draftEntry.setIp(commonIpLayout.getText());
                }

                if (!lastAmountLayout.isValid()) {
                    isOK = false;
                } else {
                    // An empty last amount leaves the draft's previous value in place.
                    if (!TextUtils.isEmpty(lastAmountLayout.getText())) {
                        draftEntry.setLastChip(Long.valueOf(lastAmountLayout.getText()));
                    }
                }
                // the safe box amount is optional, but must be valid when given
                if (TextUtils.isEmpty(safeBoxAmountLayout.getText()) || safeBoxAmountLayout.isValid()) {
                    if (!TextUtils.isEmpty(safeBoxAmountLayout.getText())) {
                        draftEntry.setBank(Long.valueOf(safeBoxAmountLayout.getText()));
                    }
                } else {
                    isOK = false;
                }
                // Login times are copied as typed, including empty text, and do not affect the
                // result.
                draftEntry.setFirstLoginTime(firstLoginDateLayout.getText());
                draftEntry.setLastLoginTime(lastLoginDateLayout.getText());

                break;
        }

        return isOK;
    }

    public void showStep1() {
        step1View.setVisibility(View.VISIBLE);
        step2View.setVisibility(View.GONE);
        step3View.setVisibility(View.GONE);
        // The step is set before onInputChanged, so collectInput and the comparison read the step
        // 1 fields.
        step = 1;
        // Coming back from step 3, the button says next again and follows step 1's fields.
        nextButton.setText(getString(R.string.lanveria_kefu_next));
        onInputChanged(null);
    }

    /**
     * Called by the field layouts on each edit and by showStep1. Basic validity comes first; only
     * when it holds and a complaint is being resubmitted must the flagged fields also have
     * changed.
     */
    @Override
    public void onInputChanged(Editable editable) {
        if (!handleInputChanges) {
            return;
        }
        boolean isOK = collectInput();
        if (isOK && selectedEntry != null) {
            isOK = validateCurrentStep();
        }
        if (isOK) {
            nextButton.setEnabled(true);
            nextButton.setBackgroundResource(R.drawable.lanveria_kefu_submit_click);
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
        }
    }

    /**
     * Called by a layout with its own id as the tag. Numbers must parse as a long: "12a" and empty
     * text fail. Dates must match the pattern and not lie in the future: "2999-01-01 10:00" fails.
     * An unknown tag passes.
     */
    @Override
    public boolean validateInput(int tag, String input) {
        boolean isOK = true;
        if (tag == R.id.bvitem_stolen_id) {
            try {
                // The number checks read the layout's own text rather than the input argument.
                Long.parseLong(stolenIdLayout.getText());
            } catch (NumberFormatException e) {
                isOK = false;
            }
        } else if (tag == R.id.bvitem_stolen_date) {
            try {

                Date date = dateFormat.parse(input);
                Date now = new Date();
                if (now.before(date)) {
                    isOK = false;
                }
            } catch (ParseException e) {
                isOK = false;
            }

        } else if (tag == R.id.bvitem_stolen_amount) {
            try {
                Long.parseLong(stolenAmountLayout.getText());
            } catch (NumberFormatException e) {
                isOK = false;
            }
        } else if (tag == R.id.bvitem_first_login_date) {
            try {
                Date date = dateFormat.parse(input);
                Date now = new Date();
                if (now.before(date)) {
                    isOK = false;
                }
            } catch (ParseException e) {
                isOK = false;
            }

        } else if (tag == R.id.bvitem_last_login_date) {
            try {
                Date date = dateFormat.parse(input);
                Date now = new Date();
                if (now.before(date)) {
                    isOK = false;
                }
            } catch (ParseException e) {
                isOK = false;
            }

        } else if (tag == R.id.bvitem_last_amount) {
            try {
                Long.parseLong(lastAmountLayout.getText());
            } catch (NumberFormatException e) {
                isOK = false;
            }
        } else if (tag == R.id.bvitem_safe_box_amount) {
            try {
                Long.parseLong(safeBoxAmountLayout.getText());
            } catch (NumberFormatException e) {
                isOK = false;
            }
        }
        return isOK;
    }

    /**
     * The button is disabled until a step-2 edit runs onInputChanged; when coming from step 1,
     * onClick has already coloured the step-2 errors.
     */
    public void showStep2() {
        step1View.setVisibility(View.GONE);
        step2View.setVisibility(View.VISIBLE);
        step3View.setVisibility(View.GONE);
        step = 2;
        nextButton.setEnabled(false);
        nextButton.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
    }

    /**
     * setChecked runs while step is still 2, so the radio listener ignores it; the button keeps
     * the enabled state it had when step 2's next was pressed.
     */
    public void showStep3() {
        agreeRadio.setChecked(true);
        showAgreement();
        step1View.setVisibility(View.GONE);
        step2View.setVisibility(View.GONE);
        step3View.setVisibility(View.VISIBLE);
        step = 3;

        nextButton.setText(getString(R.string.lanveria_kefu_commit));
    }

    /**
     * Looks only at agreeRadio, whichever button changed, so the submit button always matches the
     * agree choice.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (agreeRadio.isChecked()) {
            nextButton.setEnabled(true);
            nextButton.setBackgroundResource(R.drawable.lanveria_kefu_submit_click);
        } else {
            nextButton.setEnabled(false);
            nextButton
                    .setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
        }
    }

    /**
     * The next button advances the step and submits at step 3. tv_re_complain comes from a history
     * child row; it stores that row's complaint in the activity and switches to page 0, whose page
     * listener loads it.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_next) {
            switch (step) {
                case 1:
                    // At step 1, the step-2 fields of a resubmission are coloured before they are
                    // shown; new complaints have nothing to compare.
                    if (selectedEntry != null) {
                        compareStep2();
                    }
                    showStep2();
                    break;
                case 2:
                    showStep3();
                    break;
                case 3:
                    submitComplain();
                    break;
            }
        } else if (id == R.id.tv_re_complain) {
            AppealDomain complain = (AppealDomain) v.getTag();
            ((LanveriaKefuComlainActivity) getActivity()).setReComplainEntry(complain);
            ((LanveriaKefuComlainActivity) getActivity()).setCurrentPage(0);
        }
    }

    /**
     * The position is read here, so the arguments from newInstance must be present before the view
     * is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        complainService = new ImServiceApi(getActivity());
        pageIndex = getArguments().getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Layouts are inflated with no parent; a position other than 0 or 1 gets rootView, which
        // was never set on such an instance.
        switch (pageIndex) {
            case 0:
                rootView = inflater.inflate(R.layout.lanveria_kefu_complain,
                        null);
                initComplainPage(rootView);
                bindListeners();
                return rootView;
            case 1:
                historyView = inflater.inflate(R.layout.lanveria_kefu_complain_history, null);
                initHistoryPage(historyView);
                return historyView;
            default:
                return rootView;
        }
    }

    /**
     * On ACTION_UP over one of the three date fields, opens a DateDialog that writes the picked
     * date back in dateFormat's pattern.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        DateDialog dialog;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int id = v.getId();
            if (id == R.id.et_stolen_date) {
                dialog = new DateDialog(getActivity(),
                        new DateDialog.DateSelectedListener() {

                            @Override
                            public void onDateSet(Date date) {
                                stolenDateLayout.setEditText(dateFormat
                                        .format(date));
                            }

                        });
                dialog.show();
            } else if (id == R.id.et_first_login_date) {
                dialog = new DateDialog(getActivity(),
                        new DateDialog.DateSelectedListener() {

                            @Override
                            public void onDateSet(Date date) {
                                firstLoginDateLayout.setEditText(dateFormat
                                        .format(date));
                            }

                        });
                dialog.show();
            } else if (id == R.id.et_last_login_date) {
                dialog = new DateDialog(getActivity(),
                        new DateDialog.DateSelectedListener() {

                            @Override
                            public void onDateSet(Date date) {
                                lastLoginDateLayout.setEditText(dateFormat
                                        .format(date));
                            }

                        });
                dialog.show();
            }
        }
        // Returning false lets the EditText handle the touch as usual.
        return false;
    }

}
