package compat;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

import android.view.View;

import android.view.ContentInfo;

/**
 * 将输入法提交的内容转交给目标处理
 */
public final class CommitContentHelper
{
    /**
     * 目标输入连接
     */
    public final View connection;

    /**
     * 构造提交助手
     *
     * @param inputConnection 输入连接
     */
    public CommitContentHelper(View inputConnection)
    {
        connection = inputConnection;
    }

    /**
     * 将输入法提交的内容交给目标
     *
     * @param request       内容请求信息
     * @param flags         提交标记
     * @param opts          附加参数
     * @return 如果提交被接受返回 {@code true}
     */
    public boolean commitContent(InputContentInfo request, int flags, Bundle opts)
    {
        // Permission is requested only on API 25+ when flags hold
        // INPUT_CONTENT_GRANT_READ_URI_PERMISSION. If the request throws, the commit is refused
        // and nothing reaches the target.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && (flags & InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0)
        {
            // 请求读取内容的权限
            try
            {
                request.requestPermission();
            }
            catch (Exception e)
            {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }

            if (opts == null)
            {
                opts = new Bundle();
            } /* 复制原 Bundle，避免污染调用者的对象 */
            else
            {
                opts = new Bundle(opts);
            }

            // The platform InputContentInfo goes into the extras under this key, so the receiver
            // can read it back from the committed content.
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", request);
        }

        // Build ClipData from the content description and URI.
        ClipData clip = new ClipData(request.getDescription(), new ClipData.Item(request.getContentUri()));
        ContentInfo.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            // Both branches build the platform ContentInfo from the same clip with source
            // SOURCE_INPUT_METHOD.
            builder = new ContentInfo.Builder(clip, ContentInfo.SOURCE_INPUT_METHOD);
        }
        else
        {
            builder = new ContentInfo.Builder(clip, ContentInfo.SOURCE_INPUT_METHOD);
        }

        builder.setLinkUri(request.getLinkUri());
        builder.setExtras(opts);

        // The commit counts as accepted only when the view's receive-content chain returns null.
        // Any non-null remainder is reported as a rejection.
        return connection.performReceiveContent(builder.build()) == null;
    }


}
