/*
 * AsyncTask base class that puts up a progress dialog before the background work and removes it
 * when the result arrives on the UI thread. Whether a dialog appears is decided once in
 * onPreExecute from showLoadingDialog and the kind of context.
 */
package com.veltera.im;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * 执行期间显示加载框的 AsyncTask；子类重写 onPostExecute 时须调用 super.onPostExecute 关闭加载框。
 */
public abstract class MyLoadingAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final Context context;
    private final String message;
    private boolean showLoadingDialog = true;
    private ProgressDialog dialog;

    public MyLoadingAsyncTask(Context context) {
        // Uses the str_loading_wait string as the message.
        this(context, context.getString(R.string.str_loading_wait));
    }

    public MyLoadingAsyncTask(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    /**
     * Has effect only when called before execute, because onPreExecute reads the flag.
     */
    public void setShowLoadingDialog(boolean showLoadingDialog) {
        this.showLoadingDialog = showLoadingDialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A non-Activity context skips the dialog and leaves it null, so onPostExecute has nothing
        // to dismiss.
        if (showLoadingDialog && context instanceof Activity) {
            // No title, indeterminate, and not cancelable, so the back key does not close it while
            // the task runs.
            dialog = ProgressDialog.show(context, null, message, true, false);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Dropping the reference lets the dialog, and the Activity it holds, be released once the
        // task is done.
        dialog = null;
    }
}
