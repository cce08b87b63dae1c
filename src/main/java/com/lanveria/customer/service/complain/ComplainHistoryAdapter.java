/*
 * Expandable list adapter for appeal history in which each AppealDomain is one group with exactly
 * one child, and both the group and its child resolve to the item at groupPosition. Group rows
 * show the date, an up or down arrow for the expansion state, and a badge on the title when the
 * item has a new reply. Child rows show the number and reply and, only when a re-complaint text
 * exists, an underlined link tagged with the item whose clicks go to the listener given to
 * setChildClickListener. Data arrives through the constructor or updateItems, which appends or
 * replaces and then notifies the view.
 */
package com.lanveria.customer.service.complain;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Paint;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.model.AppealDomain;
import com.lanveria.customer.service.widget.BadgeView;
import com.lanveria.customer.service.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 申诉历史记录数据填充适配器
 * 
 */
public class ComplainHistoryAdapter extends BaseExpandableListAdapter {

    /**
     * 布局片中对应的组件ID
     *
     */
    public class ViewHolder {
        /**
         * Stored as the child row's tag so recycled rows skip findViewById.
         */
        TextView numberView;
        TextView reComplainView;
        TextView replyView;
    }

    private Context context;
    private LayoutInflater inflater;
    private List<AppealDomain> items;
    private int groupLayoutRes, childLayoutRes;
    /**
     * Read each time a child row is bound, so it should be set before rows appear; rows bound
     * earlier keep the old listener until rebound.
     */
    private OnClickListener childClickListener;

    public ComplainHistoryAdapter(Context context, int groupRes, int childRes, List<AppealDomain> items) {

        this.context = context;
        this.groupLayoutRes = groupRes;
        this.childLayoutRes = childRes;
        // A null list becomes an empty one, so getGroupCount starts at 0.
        this.items = (items == null ? new ArrayList<AppealDomain>() : items);

        inflater = LayoutInflater.from(context);
    }

    /**
     * 清空申诉记录
     */
    public void clear() {
        if (items != null)
            items.clear();
        notifyDataSetChanged();
    }

    /**
     * 设置子节点的点击响应器
     */
    public void setChildClickListener(OnClickListener listener) {
        this.childClickListener = listener;
    }

    /**
     * 更新该适配器中填充的数据记录
     * 
     * @param newItems
     *            待填充的数据
     * @param append
     *            是否追加
     */
    public void updateItems(List<AppealDomain> newItems, boolean append) {

        if (items == null)
            items = new ArrayList<AppealDomain>();

        if (append) {
            // newItems must be non-null in both branches; replacing keeps the caller's list object
            // itself, so a later clear() empties that list too.
            items.addAll(newItems);
        } else
            items = newItems;

        notifyDataSetChanged();
    }

    /**
     * 获取子节点的数据对象
     * 
     * @param groupPosition
     *            组节点位置
     * @param childPosition
     *            子节点位置
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition is ignored because getChildrenCount is always 1; the child is the group's
        // own item.
        return items.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Always 0, the only child index.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {

        ViewHolder holder = null;
        // Fresh rows get a new holder stored in the tag; recycled rows reuse it.
        if (convertView == null) {
            convertView = inflater.inflate(childLayoutRes, null);
            holder = new ViewHolder();

            holder.numberView = (TextView) convertView.findViewById(R.id.tv_number);
            holder.reComplainView = (TextView) convertView.findViewById(R.id.tv_re_complain);
            holder.replyView = (TextView) convertView.findViewById(R.id.tv_reply);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        final AppealDomain item = (AppealDomain) getChild(groupPosition, childPosition);

        // 设置单号
        holder.numberView.setText("" + item.getNumber());

        // 设置回复
        holder.replyView.setText(item.getReply());

        // Every branch sets visibility, so a recycled row never keeps a link from a previous item.
        if (!TextUtils.isEmpty(item.getReComplain())) {

            // 追加申诉
            holder.reComplainView.setVisibility(View.VISIBLE);

            holder.reComplainView.setText(Html.fromHtml(context.getString(R.string.lanveria_kefu_inform_additon)));

            // 设置下滑线
            holder.reComplainView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            // 设置抗锯齿
            holder.reComplainView.getPaint().setAntiAlias(true);
            // 设置颜色
            try {
                // The text color is a ColorStateList parsed from an XML drawable resource; if
                // parsing fails, the error is printed and the view keeps its current color.
                XmlResourceParser xrp = context.getResources().getXml(R.drawable.lanveria_kefu_menu_msg_text_color);
                holder.reComplainView.setTextColor(ColorStateList.createFromXml(context.getResources(), xrp));
                xrp.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The tag carries the appeal, so the shared click listener can tell which item was
            // tapped through v.getTag().
            holder.reComplainView.setTag(item);
            holder.reComplainView.setOnClickListener(childClickListener);
        } else
            holder.reComplainView.setVisibility(View.GONE);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids come from each item's getId, which hasStableIds relies on to keep expansion state
        // across data changes.
        return ((AppealDomain) getGroup(groupPosition)).getId();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // The badge is created and attached only for fresh rows; recycled rows find theirs through
        // getBadge.
        BadgeView badgeView = null;
        if (convertView == null) {

            convertView = inflater.inflate(groupLayoutRes, null);

            badgeView = new BadgeView(context);

            WidgetUtils.bindBadge(convertView, badgeView);
        }

        // Reached for recycled rows, whose badge was attached when the row was first inflated.
        if (badgeView == null)
            badgeView = (BadgeView) WidgetUtils.getBadge(convertView);

        final AppealDomain item = (AppealDomain) getGroup(groupPosition);

        TextView titleView = (TextView) WidgetUtils.findView(convertView, R.id.tv_title);
        TextView dateView = (TextView) WidgetUtils.findView(convertView, R.id.tv_date);
        ImageView arrowView = (ImageView) WidgetUtils.findView(convertView, R.id.iv_arrow);

        dateView.setText(item.getDate());
        // The arrow shows up when the group is expanded and down when collapsed.
        arrowView.setBackgroundResource(isExpanded ? R.drawable.lanveria_kefu_up_icon
                : R.drawable.lanveria_kefu_down_icon);

        if (badgeView != null) {
            // The badge is anchored to the title view each time it is shown.
            if (item.hasNewReply()) {

                badgeView.setTargetView(titleView);
                badgeView.setBadgeCount(-1).setBadgeShown(true);
            } else {
                // Hiding only a badge that is visible avoids a redundant update on rows without
                // new replies.
                if (badgeView.isBadgeShown())
                    badgeView.setBadgeShown(false);
            }
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Valid only while item ids are unique in the list.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
