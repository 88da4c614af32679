/*
 * Binds each required view of the search screen by id onto the target activity and casts it to the
 * field's type. Clicks on back, search and invite go to target.onClick through debouncing
 * listeners, and unbind sets every bound field back to null.
 */
package com.veltera.im.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.veltera.im.R;

public class SearchResultActivity$$ViewBinder<T extends SearchResultActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // ButterKnife puts the description string into the error it raises when the required view
        // is missing from the source.
        view = finder.findRequiredView(source, R.id.title, "field 'title'");
        target.title = finder.castView(view, R.id.title, "field 'title'");
        view = finder.findRequiredView(source, R.id.menu, "field 'menu'");
        target.menu = finder.castView(view, R.id.menu, "field 'menu'");
        view = finder.findRequiredView(source, R.id.back, "field 'back' and method 'onClick'");
        target.back = finder.castView(view, R.id.back, "field 'back'");
        // The debouncing listener drops rapid repeat clicks and then passes p0 to onClick, which
        // tells the three views apart by id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.search, "field 'search' and method 'onClick'");
        target.search = finder.castView(view, R.id.search, "field 'search'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.friendId, "field 'friendId'");
        target.friendId = finder.castView(view, R.id.friendId, "field 'friendId'");
        view = finder.findRequiredView(source, R.id.invite, "field 'invite' and method 'onClick'");
        target.invite = finder.castView(view, R.id.invite, "field 'invite'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.center, "field 'center'");
        // center is declared as a plain View, so it is assigned without a cast.
        target.center = view;
        view = finder.findRequiredView(source, R.id.icon, "field 'icon'");
        target.icon = finder.castView(view, R.id.icon, "field 'icon'");
        view = finder.findRequiredView(source, R.id.name, "field 'name'");
        target.name = finder.castView(view, R.id.name, "field 'name'");
        view = finder.findRequiredView(source, R.id.uid, "field 'uid'");
        target.uid = finder.castView(view, R.id.uid, "field 'uid'");
    }

    @Override
    public void unbind(T target) {
        // Clears every field bound above so the activity no longer holds the views after
        // unbinding.
        target.title = null;
        target.menu = null;
        target.back = null;
        target.search = null;
        target.friendId = null;
        target.invite = null;
        target.center = null;
        target.icon = null;
        target.name = null;
        target.uid = null;
    }
}
