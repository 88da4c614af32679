/*
 * Sidebar subclass with no added behavior; both constructors forward, so it draws and scrolls
 * exactly like Sidebar.
 */
package com.veltera.im.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 选择联系人页的字母索引条。
 */
public class GroupSidebar extends Sidebar {

    public GroupSidebar(Context context) {
        super(context);
    }

    public GroupSidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
