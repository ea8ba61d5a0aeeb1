/*
 * Abstract base that adds view lookup, an activity check and result handling to HostCallbacks.
 */
package app.compat;

import android.content.Intent;
import android.view.View;

import host.HostCallbacks;

public abstract class ResultBridge implements HostCallbacks {

    public abstract View getView(int index);

    public abstract boolean isActive();

    public abstract Object  handleResult(int requestCode, Intent result);
}
