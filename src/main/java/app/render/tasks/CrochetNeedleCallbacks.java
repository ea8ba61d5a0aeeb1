package app.render.tasks;

import com.obletra.shatteredpixeldungeon.effects.skillfx.CrochetNeedleFx;

/**
 * Every method here has an empty body, so attaching, detaching and progress notifications change
 * nothing and no listener is kept.
 */
public final class CrochetNeedleCallbacks
{
    public static void attachListener(CrochetNeedleFx.Listener l)
    {
    }

    public static void detachListener(CrochetNeedleFx.Listener player)
    {
    }

    public static void onStarted(CrochetNeedleFx.Listener l)
    {
    }

    public static void onFinished(CrochetNeedleFx.Listener l)
    {
    }

    public static void onProgress(CrochetNeedleFx.Listener l, int done)
    {
    }

    public static void onUpdate(CrochetNeedleFx.Listener l, int step)
    {
    }

}
