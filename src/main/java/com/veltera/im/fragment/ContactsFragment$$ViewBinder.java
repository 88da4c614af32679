/*
 * Binds ContactsFragment's title and menu text views from the layout by id through Butter Knife,
 * casting each one to TextView. unbind sets both fields back to null.
 */
package com.veltera.im.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.veltera.im.R;

// Generated code from Butter Knife. Do not modify!
public class ContactsFragment$$ViewBinder<T extends ContactsFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    // menu is required too, so the layout must contain it even though no listener is attached
    // here.
    view = finder.findRequiredView(source, R.id.menu, "field 'menu'");
    target.menu = finder.castView(view, R.id.menu, "field 'menu'");
  }

  @Override
  public void unbind(T target) {
    target.title = null;
    target.menu = null;
  }
}
