/*
 * Connects CenterFragment's layout views to its fields and click handler through Butter Knife.
 * bind looks up each required view in the source by id and stores it on the target, casting it
 * first when the field is narrower than View. The four clickable views also get a listener that
 * forwards to target.onClick. unbind clears the same six fields, so the fragment no longer holds
 * the views.
 */
package com.veltera.im.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.veltera.im.R;

// Generated code from Butter Knife. Do not modify!
public class CenterFragment$$ViewBinder<T extends CenterFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    // logout, wallet, center and block are stored as plain View, so they need no cast. Each
    // listener drops rapid repeat clicks before calling the shared onClick, which tells the views
    // apart by id.
    view = finder.findRequiredView(source, R.id.logout, "field 'logout' and method 'onClick'");
    target.logout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.avatar, "field 'avatar'");
    target.avatar = finder.castView(view, R.id.avatar, "field 'avatar'");
    view = finder.findRequiredView(source, R.id.wallet, "field 'wallet' and method 'onClick'");
    target.wallet = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.center, "field 'center' and method 'onClick'");
    target.center = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.block, "field 'block' and method 'onClick'");
    target.block = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.title = null;
    target.logout = null;
    target.avatar = null;
    target.wallet = null;
    target.center = null;
    target.block = null;
  }
}
