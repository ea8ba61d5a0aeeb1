/*
 * A single Runnable that carries an untyped target and an integer selector. On run() it casts the
 * target to the type the selected case expects and hands it to one operation. Most cases forward
 * in one line to effects, sprites, fog of war, a window tab or a toolbar. Case 5 is the exception:
 * it performs a full emoji font metadata load for an EmojiCompat loader and reports the result
 * through that loader's callback, under the loader's lock.
 */
package app.render.tasks;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Trace;

import android.provider.FontsContract;
import android.provider.FontsContract.FontInfo;
import android.widget.Toolbar;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig.FontRequestMetadataLoader;
import androidx.emoji2.text.MetadataRepo;

import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.effects.skillfx.EivCrochetBuffFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.EivPhaseVectorFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SmoothSkillFx;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.FogOfWar;
import com.obletra.shatteredpixeldungeon.windows.hero.HeroPasteTab;

import graphics.FontFiles;
import metadata.MetadataReader;

import java.nio.MappedByteBuffer;

public final class DispatchRunnable implements Runnable
{
    public final int kind;

    public final Object target;

    public DispatchRunnable(Object target, int kind){
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run()
    {
        switch (kind){
            case 0:{
                // Cases 0 and 1 deactivate the enemy-side and hero-side fiber effects. Each case
                // expects its own nested fx type as the target.
                EivCrochetBuffFx.EnemyFiberFx.deactivate((EivCrochetBuffFx.EnemyFiberFx) target);
                return;
            }
            case 1:{
                EivCrochetBuffFx.HeroFiberFx.deactivate((EivCrochetBuffFx.HeroFiberFx) target);
                return;
            }
            case 2:{
                EivPhaseVectorFx.dismissFx((EivPhaseVectorFx) target);
                return;
            }
            case 3:{
                SmoothSkillFx.runPlayAction((SmoothSkillFx) target);
                return;
            }
            case 4:{
                CharSprite.runUpdate((CharSprite) target);
                return;
            }
            case 5:{
                // Load the emoji font metadata and notify the waiting callback.
                FontRequestMetadataLoader load = (FontRequestMetadataLoader) target;
                // If no callback is registered, loading is skipped entirely. The check holds
                // load.lock, the same lock used whenever the callback is read.
                synchronized (load.lock)
                {
                    if (load.callback == null){
                        return;
                    }
                }
                try{
                    // retrieveFontInfo runs outside the lock; only reads of the callback are
                    // synchronized. Anything it throws lands in the catch below and is reported
                    // through onFailed.
                    FontInfo fontFamily = load.retrieveFontInfo();
                    int resultCode = fontFamily.getResultCode();
                    if (resultCode == FontsContract.Columns.RESULT_CODE_FONT_UNAVAILABLE)
                    {
                        synchronized (load.lock)
                        {
                        }
                    }
                    // Any result code but RESULT_CODE_OK aborts. The exception is caught below and
                    // passed to the callback as a failure.
                    if (resultCode != FontsContract.Columns.RESULT_CODE_OK)
                    {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    // Font ready.
                    MetadataRepo metadataRepo;
                    // The nested try/finally blocks pair each trace section with an endSection,
                    // and the inner section closes first. This keeps the sections nested even when
                    // building the typeface or reading the metadata throws.
                    try
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        {
                            Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        }
                        // buildTypeface gets a null cancellation signal and a one-element array
                        // holding the fetched font.
                        Typeface typeface = FontsContract.buildTypeface(load.context, null, new FontInfo[]{fontFamily});
                        // The font file is memory-mapped from its content URI, and this mapped
                        // buffer is what MetadataReader parses.
                        MappedByteBuffer buffer = FontFiles.map(load.context, fontFamily.getUri());
                        // A null buffer or a null typeface aborts with an exception, which the
                        // outer catch turns into onFailed.
                        if (buffer == null || typeface == null)
                        {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                            {
                                Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            }
                            // Pairs the typeface with metadata parsed from the same mapped file,
                            // so both describe one font.
                            metadataRepo = new MetadataRepo(typeface, MetadataReader.read(buffer));
                        }
                        finally
                        {
                            Trace.endSection();
                        }
                    }
                    finally
                    {
                        Trace.endSection();
                    }
                    // The callback is read again under the lock instead of reusing the first
                    // check. A callback that was cleared in the meantime is therefore not
                    // notified.
                    synchronized (load.lock)
                    {
                        EmojiCompat.MetadataRepoLoaderCallback callback = load.callback;
                        if (callback != null)
                        {
                            callback.onLoaded(metadataRepo);
                        }
                    }
                    // load.cleanUp() runs after the callback is notified on both the success and
                    // the failure path.
                    load.cleanUp();
                }
                catch (Throwable t)
                {
                    // Any Throwable is delivered here through onFailed if a callback is still set,
                    // including the RuntimeExceptions thrown above. An exception thrown by
                    // onLoaded itself also ends up here, so the callback then receives onFailed as
                    // well.
                    synchronized (load.lock)
                    {
                        EmojiCompat.MetadataRepoLoaderCallback callback = load.callback;
                        if (callback != null)
                        {
                            callback.onFailed(t);
                        }
                    }
                    load.cleanUp();
                }return;
            }
            case 6:{
                FogOfWar.applyUpdate((FogOfWar) target);
                return;
            }
            case 7:{
                ((HeroPasteTab) target).layout();
                return;
            }
            case 8:{
                ((Toolbar) target).showOverflowMenu();
                return;
            }
            // Selectors above 8 and negatives all end here, and the target must be a MudAnaconda.
            default:((MudAnaconda)target).expelIfBelly();
        }
    }
}
