/*
 * Wires DfuUpdateFragment's three annotated view fields to views found by id in the inflated
 * layout, and clears them again on unbind.
 */
package app.com.arresto.arresto_connect.ui.modules.sensor.ui;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import app.com.arresto.arresto_connect.R;
import app.com.arresto.arresto_connect.custom_views.BatteryView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textview.MaterialTextView;

public class DfuUpdateFragment_ViewBinding implements Unbinder {
  private DfuUpdateFragment target;

  @UiThread
  public DfuUpdateFragment_ViewBinding(DfuUpdateFragment target, View source) {
    this.target = target;

    // Each lookup is required: a missing id or a view of another type throws, naming the field in
    // the message.
    target.tv_summary = Utils.findRequiredViewAsType(source, R.id.tv_summary, "field 'tv_summary'", MaterialTextView.class);
    target.device_tv = Utils.findRequiredViewAsType(source, R.id.device_tv, "field 'device_tv'", MaterialTextView.class);
    target.battery_view = Utils.findRequiredViewAsType(source, R.id.battery_view, "field 'battery_view'", BatteryView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DfuUpdateFragment target = this.target;
    // unbind works once; a second call throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_summary = null;
    target.device_tv = null;
    target.battery_view = null;
  }
}
