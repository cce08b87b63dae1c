/*
 * Backs an expandable list in which each group header comes from parentItems and its single child
 * panel from childItems at the same index. contentType, fixed at construction, sets the panel's
 * mode. Types 1 and 2 show the title area with the inform or comment label, and 2 shows only the
 * type component. Any other value hides the title area and adds an action button. Email and phone
 * rows appear only when their values are non-empty, and updateData and clearData change the lists
 * and refresh the list.
 */
package com.lanveria.customer.service.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.model.CommentChild;
import com.lanveria.customer.service.model.CommentGroup;
import com.lanveria.customer.service.utils.EmojiParser;
import com.lanveria.customer.service.widget.BadgeView;
import com.lanveria.customer.service.widget.ExpandedChildLayout;
import com.lanveria.customer.service.widget.ExpandedParentLayout;
import com.lanveria.customer.service.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.List;

public class ExpandedInformAdapter extends BaseExpandableListAdapter
{
    private LayoutInflater inflater;

    private Context context;

    private List<CommentGroup> parentItems;

    private List<CommentChild> childItems;

    /**
     * Only 1 and 2 are treated specially by getChildView; 0 and every other value fall into the
     * action-button mode.
     */
    private int contentType=0;

    /**
     * Its body is empty, so taps on the action button it is attached to have no effect.
     */
    private View.OnClickListener  emptyClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {

        }
    };

    /**
     * A null list becomes a new empty ArrayList; a non-null list is stored by reference, so
     * appends and clears here also change the caller's list.
     */
    public ExpandedInformAdapter(Context context, List<CommentGroup> parentItems,
                                 List<CommentChild> childItems, int contentType)
    {
        this.context = context;

        inflater = LayoutInflater.from(context);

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
        this.contentType = contentType;
    }

    /**
     * Each group has one child, so the child is found by group index alone.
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
     * The child layout is inflated only when no recycled view is given. The mode is then set, and
     * every text is rebound from childItems[groupPosition] on every call, so recycled panels never
     * keep another group's values.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.lanveria_kefu_expanded_child_items, null);
        }

        ExpandedChildLayout expandedChildLayout = (ExpandedChildLayout) WidgetUtils.findView(convertView,
                R.id.lanveria_kefu_expanded_child_items_id);

        if(contentType == 1)
        {
            expandedChildLayout.setTitleComponentVisible(true);
            expandedChildLayout.setTypeLabel(true, context.getString(R.string.lanveria_kefu_inform_content));
            expandedChildLayout.setOnlyShowTypeComponent(false);
        }else if(contentType == 2)
        {
            expandedChildLayout.setTitleComponentVisible(true);
            expandedChildLayout.setTypeLabel(true, context.getString(R.string.lanveria_kefu_comment_content));
            expandedChildLayout.setOnlyShowTypeComponent(true);
        }else
        {
            expandedChildLayout.setTitleComponentVisible(false);
            expandedChildLayout.setTypeLabel(false, "");
            // Types other than 1 and 2 add the action button with the addition label and the empty
            // listener.
            expandedChildLayout.setActionButton(true,context.getString(R.string.lanveria_kefu_inform_additon),emptyClickListener);
        }
        expandedChildLayout.setNum(childItems.get(groupPosition).getNum());
        expandedChildLayout.setId(childItems.get(groupPosition).getId());
        expandedChildLayout.setTitle(childItems.get(groupPosition).getTitle());
        expandedChildLayout.setContent(childItems.get(groupPosition).getContent());
        String email = childItems.get(groupPosition).getEmail();
        String phone = childItems.get(groupPosition).getPhone();
        // TextUtils.isEmpty is true for both null and "", so either hides the email row.
        if (TextUtils.isEmpty(email))
        {
            expandedChildLayout.setEmailVisible(false);
        } else
        {
            expandedChildLayout.setEmailVisible(true);
            expandedChildLayout.setEmail(email);
        }
        // Null or empty phone hides the phone row; otherwise it is made visible and filled.
        if (TextUtils.isEmpty(phone))
        {
            expandedChildLayout.setPhoneVisible(false);
        } else
        {
            expandedChildLayout.setPhoneVisible(true);
            expandedChildLayout.setPhoneNum(phone);
        }
        // The callback text is emoji-parsed into a Spannable before being handed to the layout.
        expandedChildLayout.setCallBack(EmojiParser.parse(context, childItems
                .get(groupPosition).getCallback()));
        return convertView;
    }

    /**
     * Exactly one panel per group; getChild and getChildView index childItems by group.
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
     * When isHistory is true, both lists are appended in place for paging. When it is false, the
     * fields take the given lists by reference. Matching lengths keep header and panel indexes
     * aligned.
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
     * A badge is created and bound only on first inflation and fetched back from recycled headers.
     * It is shown on the left text when the group has a new message and hidden otherwise.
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
            badgeView = new BadgeView(context);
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
     * Empties both lists and notifies the list.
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
}
