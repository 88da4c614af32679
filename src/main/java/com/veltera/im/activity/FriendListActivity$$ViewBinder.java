/*
 * Copies views from the inflated FriendListActivity layout into the activity's bound fields and
 * detaches them again. bind looks each view up by id, fails when one is absent, casts it to the
 * field's type and wires the back arrow's click to the activity's onClick. unbind sets every field
 * back to null so the activity stops holding its views.
 */
package com.veltera.im.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.veltera.im.R;
import com.veltera.im.view.Sidebar;

public class FriendListActivity$$ViewBinder<T extends FriendListActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.back, "field 'back' and method 'onClick'");
    target.back = finder.castView(view, R.id.back, "field 'back'");
    // The debouncing listener drops a repeat tap that arrives before the previous one has been
    // handled, then forwards the click to onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.sidebar, "field 'sidebar'");
    target.sidebar = finder.castView(view, R.id.sidebar, "field 'sidebar'");
    view = finder.findRequiredView(source, R.id.list, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.list, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.rlview, "field 'rlView'");
    target.rlView = view;
  }

  @Override public void unbind(T target) {
    target.title = null;
    target.back = null;
    target.sidebar = null;
    target.mListView = null;
    target.rlView = null;
  }
}
