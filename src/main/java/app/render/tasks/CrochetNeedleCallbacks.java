/*
 * Static entry points that receive a crochet needle listener for registration and lifecycle
 * events. Every method body is empty, so each call returns at once and ignores its arguments,
 * including the progress and step counts.
 */
package app.render.tasks;

import com.obletra.shatteredpixeldungeon.effects.skillfx.CrochetNeedleFx;

public final class CrochetNeedleCallbacks
{
    public static void attachListener(CrochetNeedleFx.Listener listener)
    {
    }

    public static void detachListener(CrochetNeedleFx.Listener listener)
    {
    }

    public static void onStarted(CrochetNeedleFx.Listener listener)
    {
    }

    public static void onFinished(CrochetNeedleFx.Listener listener)
    {
    }

    public static void onProgress(CrochetNeedleFx.Listener listener, int done)
    {
    }

    public static void onUpdate(CrochetNeedleFx.Listener listener, int step)
    {
    }

}
