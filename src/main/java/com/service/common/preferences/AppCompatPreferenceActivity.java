/*
 * Lets a PreferenceActivity use AppCompat features such as a support action bar or Toolbar by
 * routing lifecycle, menu, title and content-view calls to an AppCompatDelegate. Subclasses call
 * setContentView and the action bar methods as usual; the overrides pass them to the delegate,
 * which builds the AppCompat window decor around the content. Lifecycle forwarding must follow the
 * order AppCompat expects.
 */
package com.service.common.preferences;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

/**
 * A {@link PreferenceActivity} which implements and proxies the necessary calls
 * to be used with AppCompat.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
  /**
   * Created on first use by getDelegate and kept for the life of the activity.
   */
  private AppCompatDelegate mDelegate;

  /**
   * Support library version of {@link android.app.Activity#getActionBar}.
   */
  public ActionBar getSupportActionBar() {
    return getDelegate().getSupportActionBar();
  }

  /**
   * Set a {@link Toolbar} to act as the {@link ActionBar} for this Activity
   * window.
   *
   * @param toolbar
   *           Toolbar to set as the Activity's action bar
   */
  public void setSupportActionBar(Toolbar toolbar) {
    getDelegate().setSupportActionBar(toolbar);
  }

  /**
   * @return The {@link MenuInflater} for this Activity.
   */
  @Override
  public MenuInflater getMenuInflater() {
    return getDelegate().getMenuInflater();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // installViewFactory and the delegate's onCreate must run before super.onCreate, so that views
    // inflated later become AppCompat versions.
    getDelegate().installViewFactory();
    getDelegate().onCreate(savedInstanceState);
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // The delegate's post-create step runs after the platform's.
    getDelegate().onPostCreate(savedInstanceState);
  }

  @Override
  public void onPostResume() {
    super.onPostResume();
    getDelegate().onPostResume();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    getDelegate().onDestroy();
  }

  @Override
  public void onStop() {
    super.onStop();
    getDelegate().onStop();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    getDelegate().onConfigurationChanged(newConfig);
  }

  @Override
  public void onTitleChanged(CharSequence title, int color) {
    super.onTitleChanged(title, color);
    // Mirrors the new title into the delegate so the support action bar shows it.
    getDelegate().setTitle(title);
  }

  @Override
  public void invalidateOptionsMenu() {
    // Super is not called; the delegate invalidates the support menu instead.
    getDelegate().invalidateOptionsMenu();
  }

  @Override
  public void addContentView(View view, ViewGroup.LayoutParams params) {
    // The content calls skip super so that views are placed inside the delegate's decor rather
    // than the plain window.
    getDelegate().addContentView(view, params);
  }

  @Override
  public void setContentView(View view) {
    getDelegate().setContentView(view);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    getDelegate().setContentView(view, params);
  }

  @Override
  public void setContentView(int resId) {
    getDelegate().setContentView(resId);
  }

  private AppCompatDelegate getDelegate() {
    if (mDelegate == null) {
      // Passed a null callback, so no AppCompatCallback receives action mode events.
      mDelegate = AppCompatDelegate.create(this, getWindow(), null);
    }
    return mDelegate;
  }
}
