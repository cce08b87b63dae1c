/*
 * Backs an expandable list of customer comment records in which every group has exactly one child
 * panel, with the group header taken from parentItems and the panel from childItems at the same
 * index. getChildView fills the panel with either one plain reply text or a built list of reply
 * rows. It then uses the unread manager and expandedStates to choose what the feedback area shows.
 * The three click listeners read what getChildView stored in view tags and in the per-position
 * SparseArrays, so a group must be bound before its taps are handled. A submitted additional
 * comment with result code 0 reloads the fragment's history and clears that comment's unread mark.
 */
package com.lanveria.customer.service.adapter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.model.CommentAdditionDomain;
import com.lanveria.customer.service.activity.BaseActivity;
import com.lanveria.customer.service.activity.IMCommentRateActivity;
import com.lanveria.customer.service.model.CommentChild;
import com.lanveria.customer.service.model.CommentGroup;
import com.lanveria.customer.service.comments.LanveriaKefuCommentsActivity;
import com.lanveria.customer.service.comments.LanveriaKefuCommentsViewPagerFragment;
import com.lanveria.customer.service.main.Conversation;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.DensityUtils;
import com.lanveria.customer.service.utils.DialogUtils;
import com.lanveria.customer.service.utils.EmojiParser;
import com.lanveria.customer.service.utils.UnreadMenuManager;
import com.lanveria.customer.service.widget.BadgeView;
import com.lanveria.customer.service.widget.ExpandedParentLayout;
import com.lanveria.customer.service.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

public class CommentExpandableAdapter extends BaseExpandableListAdapter
{
    /**
     * Fixed at construction: when true, the contact row shows the phone number and its label is
     * set to the contact-information string; when false, it shows the email.
     */
    private boolean showContactInfo;

    private LayoutInflater inflater;

    private LanveriaKefuCommentsActivity activity;

    /**
     * Parallel to childItems: group i is drawn from parentItems[i] and its only panel from
     * childItems[i]. getGroupCount uses this list's size, so childItems must be at least as long
     * or getChildView throws IndexOutOfBoundsException.
     */
    private List<CommentGroup> parentItems;

    private List<CommentChild> childItems;

    private LanveriaKefuCommentsViewPagerFragment fragment = null;

    /**
     * Static, and reassigned by each constructor call, so it refers to the most recently built
     * adapter.
     */
    public static CommentExpandableAdapter instance;

    // 每一个group对应的子面板是否处于展开状态
    private SparseArray<Boolean> expandedStates = new SparseArray<Boolean>();

    /**
     * Additional-comment area last bound for each group position, rewritten on every getChildView
     * so expandClickListener can reach it by position.
     */
    private SparseArray<RelativeLayout> additionalCommentLayouts = new SparseArray<RelativeLayout>();

    /**
     * Describe area last bound for each group position, which expandClickListener hides when the
     * group is expanded.
     */
    private SparseArray<RelativeLayout> feedbackDescribeLayouts = new SparseArray<RelativeLayout>();

    /**
     * A null list is replaced by a new empty ArrayList; a non-null list is stored by reference, so
     * clearData and history-mode updateData also change the caller's list.
     */
    public CommentExpandableAdapter(LanveriaKefuCommentsViewPagerFragment fragment,List<CommentGroup> parentItems, List<CommentChild> childItems,
                                    LanveriaKefuCommentsActivity activity, boolean showContactInfo)
    {
        this.activity = activity;
        this.showContactInfo = showContactInfo;

        inflater = LayoutInflater.from(activity);

        if (null == parentItems)
        {
            this.parentItems = new ArrayList<CommentGroup>();
        } else
        {
            this.parentItems = parentItems;
        }
        if (null == childItems)
        {
            this.childItems = new ArrayList<CommentChild>();
        } else
        {
            this.childItems = childItems;
        }
        instance = this;
        this.fragment = fragment;
    }

    /**
     * Rebuilds dynamicLayout from scratch for the first itemCnt replies, so itemCnt must not
     * exceed replies.size(). removeAllViews first keeps rows from a recycled panel from piling up.
     * Each shown reply gets a row holding a title TextView and an emoji-parsed content TextView.
     */
    private void addReplyViews(LinearLayout dynamicLayout,int itemCnt,List<CommentAdditionDomain> replies){
        dynamicLayout.removeAllViews();
        for(int i=0;i<itemCnt;i++){
            CommentAdditionDomain item = replies.get(i);
            CommentAdditionDomain nextItem;
            // nextItem is null only for the last reply, so the last reply always passes the
            // filter. Example with types [0,0,1]: entry 0 is dropped because entry 1 is also type
            // 0, while entries 1 and 2 are shown.
            if ( i != (itemCnt - 1)) {
                nextItem = replies.get(i + 1);
            } else {
                nextItem = null;
            }
           // 连续两条类型为0的回复只显示后一条
           if (item.getType() != 0 || nextItem == null || nextItem.getType() != 0){
               /**add child**/
               LinearLayout itemLayout = new LinearLayout(activity);
               // A 15dp bottom padding separates consecutive reply rows; dip2px turns dp into
               // pixels for the screen density.
               itemLayout.setPadding(0,0,0, DensityUtils.dip2px(activity, 15));
               LinearLayout.LayoutParams childItemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
               dynamicLayout.addView(itemLayout,childItemParams);

               /**title**/
               TextView tvTitle = new TextView(activity);
               tvTitle.setTextColor(Color.parseColor("#9B9B9B"));
               tvTitle.setTextSize(15);
               tvTitle.setPadding(DensityUtils.dip2px(activity, 15),DensityUtils.dip2px(activity, 15),0,DensityUtils.dip2px(activity,5));
               // Type 0 replies get the history-callback title; every other type gets the
               // content-callback title.
               tvTitle.setText(item.getType() == 0 ? R.string.lanveria_kefu_comment_history_callback_title : R.string.lanveria_kefu_commemnt_content_callback);

               RelativeLayout.LayoutParams tvTitleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
               itemLayout.addView(tvTitle,tvTitleParams);

               /**content**/
               TextView tvContent = new TextView(activity);
               tvContent.setTextColor(Color.parseColor("#000000"));
               tvContent.setTextSize(15);
               // Emoji codes in the reply content become a Spannable, and BufferType.SPANNABLE
               // keeps those spans when the text is set.
               Spannable box = EmojiParser.parse(activity,item.getContent());
               tvContent.setText(box, TextView.BufferType.SPANNABLE);
               tvContent.setPadding(0,DensityUtils.dip2px(activity, 15),0,DensityUtils.dip2px(activity,5));
               RelativeLayout.LayoutParams tvContentLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
               itemLayout.addView(tvContent, tvContentLayoutParams);
           }
        }
    }

    /**
     * The tag of the tapped view is the newest reply, set in getChildView only when replies exist.
     * A zero advise id or reply id stops here with a log and no dialog. Otherwise an input dialog
     * opens, and its confirm listener passes the typed text on to submitAdditionalComment.
     */
    private View.OnClickListener submitCommentListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            final CommentAdditionDomain domain = (CommentAdditionDomain) v.getTag();
            if(domain.getAdviseId() == 0 || domain.getReplyId() == 0){
                Log.e("LanveriaKefuCommentExpandedAdapter","submit addtional comment params is null.");
                return ;
            }
            DialogUtils.showInputDialog(CommentExpandableAdapter.this.activity, CommentExpandableAdapter.this.activity
                            .getResources().getString(R.string.lanveria_kefu_comment_back_dialog_submit),
                    CommentExpandableAdapter.this.activity.getResources().getString(R.string.lanveria_kefu_comment_back_dialog_cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        // The entered text is read from the tag of the view passed to the dialog's
                        // confirm listener.
                        final String orderText = (String) v.getTag();
                        Log.d("LanveriaKefuCommentExpandedAdapter", "edit comment text: " + orderText);
                        submitAdditionalComment(domain,orderText);
                    }}, null);
        }
    };

    /**
     * Opens IMCommentRateActivity for the newest reply stored in the tag. It passes reply_id and
     * advise_id as extras, and only when both are non-zero.
     */
    private View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final CommentAdditionDomain domain = (CommentAdditionDomain) v.getTag();
            Log.d("LanveriaKefuCommentExpandedAdapter", "comment fix click: " + domain.toString());
            Bundle bundle = new Bundle();
            if(domain.getReplyId() == 0 || domain.getAdviseId() == 0){
                Log.e("LanveriaKefuCommentExpandedAdapter","submit comment rate params is null.");
                return ;
            }
            bundle.putInt("reply_id", domain.getReplyId());
            bundle.putInt("advise_id", domain.getAdviseId());
            Intent intent = new Intent(activity, IMCommentRateActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }
    };

    /**
     * The tag is the group position that getChildView put on unfixLayout, parsed through toString.
     * The listener shows that group's additional-comment area, hides its describe area and records
     * true in expandedStates, so later binds keep the expanded form even while the comment is
     * still unread.
     */
    private View.OnClickListener expandClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = Integer.valueOf(v.getTag().toString());
            additionalCommentLayouts.get(position).setVisibility(View.VISIBLE);
            feedbackDescribeLayouts.get(position).setVisibility(View.GONE);
            expandedStates.put(position,true);
        }
    };

    /**
     * Shows a progress dialog, then sends the text through the IM service API of the current
     * BaseActivity. The callback closes the dialog on both the response path and the error path. A
     * JSON body with code 0 reloads the fragment's history and clears the unread mark; any other
     * code, or a parse error, only logs.
     */
    private void  submitAdditionalComment(CommentAdditionDomain domain,String orderText) {
        // Turned into a string once so the clearUnread key has the same form as the key isUnread
        // checks in getChildView.
        final String adviseId = domain.getAdviseId() + "";
        // Indeterminate and not cancelable, so it stays up until the callback closes it.
        final ProgressDialog progressDialog = ProgressDialog.show(activity,
                "",
                activity.getResources().getString(R.string.lanveria_kefu_submiting),
                true,
                false
        );
        StringCallback callBack = new StringCallback() {
            public void handleResponse(String text) {
                String content = text;
                Log.d("LanveriaKefuCommentExpandedAdapter", "submitAddtionComment onResponse:" + content);
                progressDialog.cancel();
                try {
                    JSONObject jObj = new JSONObject(content);
                    // optInt gives -1 when "code" is missing or not numeric, which counts as a
                    // failure.
                    int code = jObj.optInt("code", -1);
                    Log.d("LanveriaKefuCommentExpandedAdapter", "submitAddtionComment onResponse desc:" + jObj.optString("desc"));
                    if (code == 0) {
                        Log.d("LanveriaKefuCommentExpandedAdapter", "submitAddtionComment success");
                        //刷新历史评论界面
                        fragment.loadHistory(true);
                        //更新未读数量
                        activity.getUnreadMenuManager().clearUnread(UnreadMenuManager.MenuType.COMMENT,adviseId);
                    }
                }catch (Exception e){
                    Log.d("LanveriaKefuCommentExpandedAdapter", "Exception:" + e.getMessage());
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                Log.d("LanveriaKefuCommentExpandedAdapter", "submitAddtionComment onError:" + e);
                progressDialog.dismiss();
            }

            @Override
            public void onResponse(Object o) {
                handleResponse((String) o);
            }
        };
        ((BaseActivity) BaseActivity.currentContext).getImServiceApi().submitAdditionalComment(domain,orderText,callBack);
    }

    /**
     * Each group has one child, so the child is looked up by group index alone and childPosition
     * is ignored.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return childItems.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    /**
     * The first pass inflates the panel and caches its views in a ViewHolder tag; recycled views
     * reuse that holder. Every pass rebinds the texts and listeners, the reply area, and the
     * feedback area state.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.lanveria_kefu_comment_expanded_view, null);
            holder.contactLayout = (LinearLayout) convertView
                    .findViewById(R.id.lanveria_kefu_contact_show);
            holder.titleView = (TextView) convertView
                    .findViewById(R.id.lanveria_kefu_comment_history_title_show);
            holder.typeView = (TextView) convertView
                    .findViewById(R.id.lanveria_kefu_comment_history_type_show);
            holder.unknownTitleView = (TextView) convertView
                    .findViewById(R.id.lanveria_kefu_comment_history_unknown_title_show);
            // The label is set only at inflation; that is enough because showContactInfo does not
            // change for this adapter.
            if(showContactInfo)
            {
                holder.unknownTitleView.setText(activity
                        .getString(R.string.lanveria_kefu_comment_contact_information)+":");
            }
            holder.unknownView = (TextView) convertView
                    .findViewById(R.id.lanveria_kefu_comment_history_unknown_show);
            holder.contextView = (TextView) convertView
                    .findViewById(R.id.lanveria_kefu_comment_history_context_show);
            holder.callbackView = (TextView) convertView
                    .findViewById(R.id.lanveria_kefu_comment_history_callback_show);
            holder.feedbackLayout = (LinearLayout)convertView.findViewById(R.id.lanveria_kefu_comment_history_feedback);
            holder.describeLayout = (RelativeLayout)convertView.findViewById(R.id.lanveria_kefu_comment_history_feedback_describe);
            holder.additionalCommentLayout = (RelativeLayout)convertView.findViewById(R.id.lanveria_kefu_comment_history_feedback_addtional_comment);
            holder.fixLayout = (LinearLayout)convertView.findViewById(R.id.lanveria_kefu_comment_history_feedback_fix_layout);
            holder.unfixLayout = (LinearLayout)convertView.findViewById(R.id.lanveria_kefu_comment_history_feedback_unfix_layout);
            holder.additionalCommentClick = (TextView)convertView.findViewById(R.id.lanveria_kefu_comment_history_feedback_addtional_comment_click);
            holder.callbackLayout = (LinearLayout)convertView.findViewById(R.id.lanveria_kefu_comment_history_callback_layout);
            holder.dynamicLayout = (LinearLayout)convertView.findViewById(R.id.lanveria_kefu_comment_history_dynamic_layout);
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // The title view shows the record's number and the type view shows its title.
        holder.titleView
                .setText(childItems.get(groupPosition).getNum());
        holder.typeView.setText(childItems.get(groupPosition).getTitle());
        // Hidden when the active conversation's config asks for no contact.
        if(!canShowContact()){
            holder.contactLayout.setVisibility(View.GONE);
        }
        if(showContactInfo)
        {
            holder.unknownView
                    .setText(childItems.get(groupPosition).getPhone());
        }else
        {
            holder.unknownView
                    .setText(childItems.get(groupPosition).getEmail());
        }
        holder.contextView
                .setText(childItems.get(groupPosition).getContent());

        // The group position tag is what expandClickListener parses to find this group's stored
        // layouts.
        holder.unfixLayout.setTag(groupPosition);
        holder.fixLayout.setOnClickListener(rateClickListener);
        holder.unfixLayout.setOnClickListener(expandClickListener);
        holder.additionalCommentClick.setOnClickListener(submitCommentListener);
        int itemCnt = 0;
        List<CommentAdditionDomain> replies = childItems.get(groupPosition).getReplies();
        // With no replies, the plain emoji-parsed callback text is shown instead of the dynamic
        // rows. itemCnt stays 0, so the feedback area is hidden further down.
        if (replies == null || replies.size() == 0) {
            Log.d("LanveriaKefuCommentExpandedAdapter", "The reply field callback is null: " + childItems.get(groupPosition).getCallback());
            holder.callbackLayout.setVisibility(View.VISIBLE);
            holder.dynamicLayout.setVisibility(View.GONE);
            Spannable contentSpannable = EmojiParser.parse(activity,childItems.get(groupPosition).getCallback());
            holder.callbackView.setText(contentSpannable, TextView.BufferType.SPANNABLE);

        }else{

            Log.d("LanveriaKefuCommentExpandedAdapter", "The reply field has callback: " + childItems.get(groupPosition).getCallback());
            if(replies != null && replies.size() > 0)
            {
                holder.callbackLayout.setVisibility(View.GONE);
                holder.dynamicLayout.setVisibility(View.VISIBLE);
                Log.d("LanveriaKefuCommentExpandedAdapter", "replies: " + replies.toString());
                itemCnt = replies.size();
                // The rate and submit views carry the last reply, so both listeners act on the
                // newest reply of this record.
                holder.fixLayout.setTag(replies.get(itemCnt - 1));
                holder.additionalCommentClick.setTag(replies.get(itemCnt - 1));
                addReplyViews(holder.dynamicLayout,itemCnt,replies);
            }
        }

        // Stored on every bind, so each position maps to the views it was most recently drawn
        // into.
        additionalCommentLayouts.put(groupPosition,holder.additionalCommentLayout);
        feedbackDescribeLayouts.put(groupPosition,holder.describeLayout);
        if(replies != null && itemCnt > 0){
            CommentAdditionDomain  addtionDomain = replies.get(itemCnt - 1);
            // Keyed by the advice id, as clearUnread marks it after a comment.
            String adviseid = addtionDomain.getAdviseId() + "";
            Log.d("LanveriaKefuCommentExpandedAdapter", "addtionDomain lastDomain:" + addtionDomain);
            // A finished comment hides the feedback area. An unfinished one shows the
            // additional-comment area if it is already read or was expanded earlier. It shows the
            // describe area if it is unread and never expanded. expandedStates.get returns null
            // until expandClickListener stores true for that position.
            if(!activity.getUnreadMenuManager().isFinished(addtionDomain)){
                if(!activity.getUnreadMenuManager().isUnread(UnreadMenuManager.MenuType.COMMENT,adviseid) || expandedStates.get(groupPosition) != null){
                    holder.feedbackLayout.setVisibility(View.VISIBLE);
                    holder.describeLayout.setVisibility(View.GONE);
                    holder.additionalCommentLayout.setVisibility(View.VISIBLE);
                }else{
                    holder.feedbackLayout.setVisibility(View.VISIBLE);
                    holder.describeLayout.setVisibility(View.VISIBLE);
                    holder.additionalCommentLayout.setVisibility(View.GONE);
                }
            }else{
                holder.feedbackLayout.setVisibility(View.GONE);
            }


        }else{
            holder.feedbackLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Exactly one panel per group, which getChild and getChildView rely on when they index
     * childItems by group.
     */
    @Override
    public int getChildrenCount(int groupPosition)
    {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return parentItems.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return parentItems.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    /**
     * With isHistory true, both lists are appended to in place. With false, the fields take the
     * given lists by reference. Callers should pass matching lengths so parentItems and childItems
     * stay parallel.
     */
    public void updateData(List<CommentGroup> commentList, List<CommentChild> contentList, boolean isHistory)
    {
        if (null != parentItems)
        {
            if (isHistory)
            {
                parentItems.addAll(commentList);
            } else
            {
                parentItems = commentList;
            }

        } else
        {
            commentList = new ArrayList<CommentGroup>();
        }
        if (null != childItems)
        {
            if (isHistory)
            {
                childItems.addAll(contentList);
            } else
            {
                childItems = contentList;
            }
        } else
        {
            contentList = new ArrayList<CommentChild>();
        }
        notifyDataSetChanged();
    }

    /**
     * A BadgeView is created and bound only when the header is first inflated; recycled headers
     * get theirs back through WidgetUtils.getBadge. Groups with new messages show the badge on the
     * left text, and others hide it if it is shown.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent)
    {
        BadgeView badgeView = null;

        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.lanveria_kefu_expanded_parent_items, null);
            //信息数量
            badgeView = new BadgeView(activity);
            //参数化控件
            WidgetUtils.bindBadge(convertView,badgeView);
        }

        if (badgeView == null)
        {
            //view已经有了，获取自身tag
            Object object = WidgetUtils.getBadge(convertView);
            if (object != null)
            {
                badgeView = (BadgeView) object;
            }
        }

        ExpandedParentLayout expandedParents = (ExpandedParentLayout) WidgetUtils.findView(convertView, R.id.lanveria_kefu_expanded_parent_items_id);

        CommentGroup parentItem = parentItems.get(groupPosition);
        expandedParents.setLeftText(parentItem.getLeftText());
        expandedParents.setRightText(parentItem.getRightText());
        // The up icon marks an expanded group and the down icon a collapsed one.
        expandedParents
                .setImg((isExpanded ? R.drawable.lanveria_kefu_up_icon : R.drawable.lanveria_kefu_down_icon));

        if (badgeView != null)
        {
            if (parentItem.hasNewMessage())
            {
                badgeView.setTargetView(expandedParents.getLeftTextView());
                // setBadgeCount returns the badge, so it is shown in the same chained call.
                badgeView.setBadgeCount(-1).setBadgeShown(true);
            } else
            {
                if (badgeView.isBadgeShown())
                {
                    badgeView.setBadgeShown(false);
                }
            }
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    /**
     * Empties the backing lists, which may be the caller's own, and notifies the list.
     */
    public void clearData()
    {
        if (parentItems != null)
        {
            parentItems.clear();
        }
        if (childItems != null)
        {
            childItems.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Holds the panel's looked-up views and is stored as the inflated view's tag, so findViewById
     * runs only once per inflated panel.
     */
    public static class ViewHolder
    {
        TextView titleView;

        TextView typeView;

        TextView unknownTitleView;

        TextView unknownView;

        TextView contextView;

        TextView callbackView;

        LinearLayout callbackLayout;

        LinearLayout dynamicLayout;

        LinearLayout contactLayout;

        LinearLayout feedbackLayout;

        RelativeLayout describeLayout;

        RelativeLayout additionalCommentLayout;

        LinearLayout unfixLayout;

        LinearLayout fixLayout;

        TextView additionalCommentClick;
    }

    /**
     * Reads the active conversation's config on each call, so getActiveInstance must return a
     * conversation whenever a panel is bound.
     */
    private boolean canShowContact() {
        return Conversation.getActiveInstance().getConfig().isContactEnabled();
    }
}
