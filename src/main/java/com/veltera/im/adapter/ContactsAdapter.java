package com.veltera.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.veltera.im.R;
import com.veltera.im.model.UserInfo;
import com.veltera.im.utils.CommonUtil;
import com.veltera.im.utils.GlideLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人列表：按首字母分段（"↑", "A"–"Z", "#"），每段第一行显示字母。
 */
public class ContactsAdapter extends BaseAdapter implements SectionIndexer {

    private static final String[] SECTIONS = {"↑", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private Context context;
    private List<UserInfo> list;

    public ContactsAdapter(Context context, List<UserInfo> list) {
        this.context = context;
        this.list = new ArrayList<>(list);
    }

    public void setData(List<UserInfo> list) {
        this.list = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public UserInfo getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false);
            holder = new ViewHolder();
            holder.letter = (TextView) convertView.findViewById(R.id.letter);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UserInfo user = getItem(position);
        String letter = user.getInitialLetter();
        if (!TextUtils.isEmpty(letter)
                && (position == 0 || !letter.equals(getItem(position - 1).getInitialLetter()))) {
            holder.letter.setVisibility(View.VISIBLE);
            holder.letter.setText(letter);
        } else {
            holder.letter.setVisibility(View.GONE);
        }
        holder.name.setText(CommonUtil.isBlank(user.getName()) ? user.getPhone() : user.getName());
        GlideLoader.LoadAvatar(context, user.getIcon(), holder.avatar);
        return convertView;
    }

    @Override
    public Object[] getSections() {
        return SECTIONS;
    }

    /**
     * 该段第一行的位置；该段没有联系人时为 -1。
     */
    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < list.size(); i++) {
            if (SECTIONS[section].equals(list.get(i).getInitialLetter())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        String letter = getItem(position).getInitialLetter();
        for (int i = 0; i < SECTIONS.length; i++) {
            if (SECTIONS[i].equals(letter)) {
                return i;
            }
        }
        return 0;
    }

    private static class ViewHolder {
        TextView letter;
        ImageView avatar;
        TextView name;
    }
}
