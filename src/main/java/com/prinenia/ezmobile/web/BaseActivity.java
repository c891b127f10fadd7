/*
 * Both fields are set at construction. getClass() is the runtime class, so a subclass MainActivity
 * gets the tag "MainActivity".
 */
package com.prinenia.ezmobile.web;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

/**
 * Parent of every screen: the activity itself as context, and its simple class name as log tag.
 */
public class BaseActivity extends FragmentActivity {

    protected Context context = this;
    protected String tag = getClass().getSimpleName();
}
