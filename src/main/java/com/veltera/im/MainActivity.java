/*
 * Home screen with two tabs that switch between a contacts fragment and a personal-centre fragment
 * in one container. onCreate adds both fragments once and then calls showTab to reveal only the
 * contacts one; tab clicks call showTab again with the roles swapped. The fragments are only shown
 * or hidden, never replaced, so each keeps its state across switches, and showTab also recolours
 * the two labels by comparing the shown fragment with the fields.
 */
package com.veltera.im;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.veltera.im.activity.BaseActivity;
import com.veltera.im.fragment.CenterFragment;
import com.veltera.im.fragment.ContactsFragment;

/**
 * 主页：通讯录、我的
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    private TextView tabContacts;
    private TextView tabCenter;
    private Fragment contactsFragment;
    private Fragment centerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        addActivity(this);

        tabContacts = (TextView) findViewById(R.id.tab_contacts);
        tabCenter = (TextView) findViewById(R.id.tab_center);
        tabContacts.setOnClickListener(this);
        tabCenter.setOnClickListener(this);

        contactsFragment = new ContactsFragment();
        centerFragment = new CenterFragment();
        // Both fragments go into the same container in one transaction; from here on only their
        // visibility changes.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, contactsFragment)
                .add(R.id.container, centerFragment)
                .commit();
        // Without this call both freshly added fragments would be visible over each other.
        showTab(contactsFragment, centerFragment);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tab_contacts:
                showTab(contactsFragment, centerFragment);
                break;
            case R.id.tab_center:
                showTab(centerFragment, contactsFragment);
                break;
        }
    }

    private void showTab(Fragment show, Fragment hide) {
        getSupportFragmentManager().beginTransaction().show(show).hide(hide).commit();
        // Reference comparison picks the highlighted label: showing centerFragment gives tabCenter
        // R.color.green and tabContacts R.color.text_main.
        tabContacts.setTextColor(getResources().getColor(show == contactsFragment ? R.color.green : R.color.text_main));
        tabCenter.setTextColor(getResources().getColor(show == centerFragment ? R.color.green : R.color.text_main));
    }
}
