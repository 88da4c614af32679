package com.veltera.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.veltera.im.R;
import com.veltera.im.model.UserInfo;

import java.util.List;

/**
 * 可选择的联系人列表：check == 2 显示为选中。
 */
public class GroupContactsAdapter extends ContactsAdapter {

    public GroupContactsAdapter(Context context, List<UserInfo> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        CheckBox check = (CheckBox) view.findViewById(R.id.check);
        check.setVisibility(View.VISIBLE);
        check.setChecked(getItem(position).check == 2);
        return view;
    }
}
