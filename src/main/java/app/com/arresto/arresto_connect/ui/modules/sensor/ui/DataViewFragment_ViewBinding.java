/*
 * ButterKnife binding for DataViewFragment. Its constructor looks up the summary text, the device
 * text and the battery view by id in the given root view and assigns them to the fragment's
 * fields, failing if any view is missing or of the wrong type. unbind nulls those fields and
 * detaches the target.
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

public class DataViewFragment_ViewBinding implements Unbinder {
  private DataViewFragment target;

  @UiThread
  public DataViewFragment_ViewBinding(DataViewFragment target, View source) {
    this.target = target;

    target.tv_summary = Utils.findRequiredViewAsType(source, R.id.tv_summary, "field 'tv_summary'", MaterialTextView.class);
    target.device_tv = Utils.findRequiredViewAsType(source, R.id.device_tv, "field 'device_tv'", MaterialTextView.class);
    target.battery_view = Utils.findRequiredViewAsType(source, R.id.battery_view, "field 'battery_view'", BatteryView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DataViewFragment target = this.target;
    // A second unbind finds target already null and throws, so each binding can be cleared only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_summary = null;
    target.device_tv = null;
    target.battery_view = null;
  }
}
