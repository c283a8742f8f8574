/*
 * Shows group search results as rows with a name, a description, an icon and one of two button
 * pairs, chosen by whether the user already belongs to the group. setData replaces the array and
 * notifies the list, and getView then reads from that array by position. Membership is looked up
 * in GroupsManager on each bind, so a row reflects it as of its last draw. Button presses pass the
 * whole Group to an optional Listener.
 */
package com.meldevo.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevo.android.R;
import com.meldevo.android.app.GroupsManager;
import com.meldevo.android.persistence.Group;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SearchGroupAdapter extends BaseAdapter {

    public final String TAG = getClass().getName();
    private Listener mListener;
    /**
     * Starts as an empty array so getCount is 0 before setData. setData expects a non-null array,
     * because getCount reads its length.
     */
    private Group[] mGroups = new Group[0];
    private GroupsManager mGroupsManager = GroupsManager.getInstance();

    private DisplayImageOptions mDisplayImageOptions;

    public void setData(Group[] groups) {
        mGroups = groups;
        // Notifying makes the list query the count and rows again from the new array.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mGroups.length;
    }

    @Override
    public Object getItem(int position) {
        return mGroups[position];
    }

    @Override
    public long getItemId(int position) {
        // IDs are plain positions, so they do not stay with a group across setData calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Holder holder;
        // There is only one layout here, so any recycled view's tag is taken to be a Holder.
        if (convertView == null) {
            holder = new Holder(parent);
            convertView = holder.content;
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }


        final Group item = (Group) getItem(position);

        // Mapping data
        holder.name.setText(item.name);
        holder.description.setText(item.description);

        // Displaying icon
        if (item.icon_url != null && item.icon_url.startsWith("http")) {
            ImageLoader.getInstance().displayImage(item.icon_url, holder.icon, mDisplayImageOptions);
        } else {
            holder.icon.setImageResource(R.drawable.ic_launcher);
        }

        // A null lookup by id means the user is not a member.
        if (mGroupsManager.get(item.id) == null) {
            // User is not a Member
            holder.member_buttons_wrapper.setVisibility(View.GONE);
            holder.not_member_buttons_wrapper.setVisibility(View.VISIBLE);

            // Set on click
            holder.join_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.joinOnClick(item);
                }
            });
            holder.preview_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.previewOnClick(item);
                }
            });
        } else {
            // User is a Member
            holder.not_member_buttons_wrapper.setVisibility(View.GONE);
            holder.member_buttons_wrapper.setVisibility(View.VISIBLE);

            // Set on click
            holder.invite_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.inviteOnClick(item);
                }
            });
            holder.delete_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.deleteOnClick(item);
                }
            });
        }

        return convertView;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Disk and memory caching let rows scroll back into view without downloading again. Resetting
     * the view before loading stops a recycled row from briefly showing the previous group's icon.
     * The launcher icon fills in while loading, on failure, or for an empty URI.
     */
    public SearchGroupAdapter() {
        // Downloading and caching image using Universal Image Loader
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher)
                .showStubImage(R.drawable.ic_launcher)
                .build();
    }

    private class Holder {
        View content;

        TextView name;
        TextView description;
        ImageView icon;
        View not_member_buttons_wrapper;
        View join_btn;
        View preview_btn;
        View member_buttons_wrapper;
        View invite_btn;
        View delete_btn;

        public Holder(ViewGroup parent) {
            // Inflating views
            content = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_group_details, null);
            name = (TextView) content.findViewById(R.id.name);
            description = (TextView) content.findViewById(R.id.description);
            icon = (ImageView) content.findViewById(R.id.icon);
            not_member_buttons_wrapper = content.findViewById(R.id.not_member_buttons_wrapper);
            join_btn = not_member_buttons_wrapper.findViewById(R.id.join_btn);
            preview_btn = not_member_buttons_wrapper.findViewById(R.id.preview_btn);
            member_buttons_wrapper = content.findViewById(R.id.member_buttons_wrapper);
            invite_btn = member_buttons_wrapper.findViewById(R.id.invite_btn);
            delete_btn = member_buttons_wrapper.findViewById(R.id.delete_btn);
        }
    }

    /**
     * Each callback receives the Group that was bound to that row when it was last drawn.
     */
    public interface Listener {
        void joinOnClick(Group group);

        void previewOnClick(Group group);

        void deleteOnClick(Group group);

        void inviteOnClick(Group group);
    }
}
