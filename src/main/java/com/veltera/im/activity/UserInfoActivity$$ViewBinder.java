/*
 * Wires the title, back and ivmenu fields of UserInfoActivity to the views with matching ids. bind
 * looks each one up as a required view and casts it to the field's type, and unbind clears the
 * same three fields.
 */
package com.veltera.im.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.veltera.im.R;

public class UserInfoActivity$$ViewBinder<T extends UserInfoActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.back, "field 'back'");
    target.back = finder.castView(view, R.id.back, "field 'back'");
    view = finder.findRequiredView(source, R.id.ivmenu, "field 'ivmenu'");
    target.ivmenu = finder.castView(view, R.id.ivmenu, "field 'ivmenu'");
  }

  /**
   * Nulling the fields leaves the target holding no view references after unbinding, so this must
   * mirror every assignment made in bind.
   */
  @Override
  public void unbind(T target) {
    target.title = null;
    target.back = null;
    target.ivmenu = null;
  }
}
