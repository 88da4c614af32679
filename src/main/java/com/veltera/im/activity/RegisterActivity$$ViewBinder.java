/*
 * Finds the required title view in the source, casts it and assigns it to the target's title
 * field; unbind sets that field back to null so the target drops its reference to the view.
 */
package com.veltera.im.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.veltera.im.R;

public class RegisterActivity$$ViewBinder<T extends RegisterActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.title, "field 'title'");
        target.title = finder.castView(view, R.id.title, "field 'title'");
    }

    @Override
    public void unbind(T target) {
        target.title = null;
    }
}
