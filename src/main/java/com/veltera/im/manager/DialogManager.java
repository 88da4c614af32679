package com.veltera.im.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogManager {

    /**
     * 显示“确定 / 取消”确认框；title 为 null 时不显示标题。
     */
    public static AlertDialog showDialog(Context context, String message,
                                         DialogInterface.OnClickListener ok,
                                         DialogInterface.OnClickListener cancel, String title) {
        return showDialog(context, message, "确定", ok, "取消", cancel, title);
    }

    /**
     * 显示确认框，按钮文字自定；listener 为 null 的按钮只关闭对话框。
     */
    public static AlertDialog showDialog(Context context, String message,
                                         String okText, DialogInterface.OnClickListener ok,
                                         String cancelText, DialogInterface.OnClickListener cancel,
                                         String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(okText, ok)
                .setNegativeButton(cancelText, cancel);
        if (title != null) {
            builder.setTitle(title);
        }
        return builder.show();
    }
}
