/*
 * Binds the views of a CreateGroupActivity's layout to its fields and sends clicks on the back and
 * menu views to its onClick. unbind clears those fields again. bind must run before any of these
 * fields is read. Each lookup uses findRequiredView, so a missing view id fails inside bind rather
 * than leaving the field null.
 */
package com.veltera.im.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.veltera.im.R;

public class CreateGroupActivity$$ViewBinder<T extends CreateGroupActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.back, "field 'back' and method 'onClick'");
    target.back = finder.castView(view, R.id.back, "field 'back'");
    // DebouncingOnClickListener drops rapid repeat clicks, so a double tap on back or menu reaches
    // onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.menu, "field 'menu' and method 'onClick'");
    target.menu = finder.castView(view, R.id.menu, "field 'menu'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.et_search, "field 'search'");
    target.search = finder.castView(view, R.id.et_search, "field 'search'");
    view = finder.findRequiredView(source, R.id.groupName, "field 'groupName'");
    target.groupName = finder.castView(view, R.id.groupName, "field 'groupName'");
    view = finder.findRequiredView(source, R.id.rlUser, "field 'rlUser'");
    // rlUser and emptyView are declared as plain View, so they are assigned without a cast.
    target.rlUser = view;
    view = finder.findRequiredView(source, R.id.emptyView, "field 'emptyView'");
    target.emptyView = view;
  }

  @Override public void unbind(T target) {
    // Nulling every bound field drops the activity's references to the views it bound earlier.
    target.title = null;
    target.back = null;
    target.menu = null;
    target.search = null;
    target.groupName = null;
    target.rlUser = null;
    target.emptyView = null;
  }
}
